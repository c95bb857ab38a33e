/*
 * Shows the animated splash view at launch, then starts the main game activity when the view calls
 * redirect, and closes itself once that activity returns.
 */
package com.valterix.android.blackjack.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.valterix.trace.ExceptionHandler;

public class SplashActivity extends Activity {

	/**
	 * Activity that redirect starts.
	 */
	private static final Class<BlackJackView> MAIN_ACTIVITY = BlackJackView.class;

	//====================================================
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	// On displays under 480 pixels high the title bar is hidden and full screen requested,
    	// before setContentView as requestWindowFeature requires.
    	int h = getWindow().getWindowManager().getDefaultDisplay().getHeight();
    	if ( h < 480)
    	{
    	    requestWindowFeature(Window.FEATURE_NO_TITLE);
     	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
 	    setContentView(new SplashView(this));

    }

	//====================================================
    /**
     * This method is called by splash view when it wants to redirect
     */
    public void redirect()
    {
    	Intent gameIntent = new Intent();
        gameIntent.setClass(this, MAIN_ACTIVITY);
        // Started for a result so that onActivityResult runs when the game activity finishes.
        startActivityForResult(gameIntent, 1);

    }

	//====================================================
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	// Finishes on any request or result code, so returning from the game closes the splash
    	// instead of showing it again.
    	finish();

    }

    //====================================================
	@Override
	protected void onResume() {
		ExceptionHandler.register(this);
		super.onResume();
	}
}
