/*
 * Draws the launch animation: a background fills the view, a wide top image grows from the center
 * to full width, then a square bottom image grows the same way, and after a short pause the owning
 * SplashActivity is told to redirect. Each onDraw advances one frame by decrementing the static
 * count and calls invalidate to schedule the next. A touch sets count to zero, which jumps both
 * images to full size and starts the pause.
 */
package com.valterix.android.blackjack.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.valterix.trace.ExceptionHandler;

public class SplashView extends View
{

  	private SplashActivity myActivity;
  	private static Bitmap background;
	/**
	 * Frame counter, static like countTop and countBott; the constructor resets all three.
	 */
	static private long count;
	static private long countTop;
	static private long countBott;
	/**
	 * Number of frames drawn after both images are full before redirect is called.
	 */
	public final static int PAUSE = 20;
	int pause = 0;
	boolean stopAnimation = false;
	int topX0;	// Coordinates
	int bottX0;	// Coordinates
	int topY0;	// Coordinates
	int bottY0;	// Coordinates
	int width;	//
	int height;	//
	int wTop;	// Top bitmap width
	int hTop;	// Top bitmap height
	int wBott;	// Bottom bitmap width
	int hBott;	// Bottom bitmap height
	/**
	 * Pixels trimmed from each side per frame; width/countBott is integer division, converted to
	 * double afterwards.
	 */
	double step;	// Size decrement at every step
	Bitmap imageTop;	// Top splash image
	Bitmap imageBott;	// Bottom splash image
	Bitmap it;	// Scaled top image
	Bitmap ib;	// Scaled bottom image


  	public SplashView(Context c)
  	{
		super( c );
		myActivity = (SplashActivity) c;


		background = BitmapFactory.decodeResource(getResources(), R.drawable.backgr_main);
		height = myActivity.getWindow().getWindowManager().getDefaultDisplay().getHeight();
		width = myActivity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
		int K = 0;
      	if(height >= 480)
      	{
      		K = 32;
		}

		topX0 = 0;
		bottX0 = 0;

		// The bottom image is drawn as a width-by-width square ending K pixels above the bottom
		// edge; K is 32 only on displays at least 480 high.
		bottY0 = height - width - K;

		// Centers the top image, whose height is 0.375 of its width, in the space above the bottom
		// one, e.g. height 480 and width 320 give bottY0 128 and topY0 64 - 60 = 4.
		topY0 = (int) ((bottY0/2) - (width * 0.375/2)) ;

		imageTop = BitmapFactory.decodeResource(getResources(), R.drawable.splash2);
		imageBott = BitmapFactory.decodeResource(getResources(), R.drawable.splash1);
		it = BitmapFactory.decodeResource(getResources(), R.drawable.splash2);
		ib = BitmapFactory.decodeResource(getResources(), R.drawable.splash1);
		// One eighth of the width in frames per image, e.g. width 320 gives countBott 40, step 8
		// and count 80, so each image takes 40 frames.
		countBott = width/2/4;
		step = width/countBott;

		count = countTop = countBott * 2;
		stopAnimation = false;
  	}



    @Override
    protected void onDraw(Canvas canvas)
    {

      	RectF rf = new RectF(0, 0, this.getWidth(), this.getHeight());
        canvas.drawBitmap(background, null, rf, null);    // Draw background

        int dBott = 0;
        int dTop = 0;

        // See correct size of both images
        count--;
        // First half: dBott = countBott * step keeps wB negative, so the bottom image is not
        // drawn, while the top margin shrinks by step per frame; at width 320, count 79 gives dTop
        // 312 and a negative width, and the top image appears as count nears 40.
        if(count >= countBott)
        {

            dBott = (int)(countBott * step);
            dTop = (int)((count - countBott) * step);
        }
        else
        {
        	// Second half: the top image stays full and the bottom margin shrinks; from count 0
        	// on, both margins are 0 and each frame only counts toward PAUSE.
        	if(count > 0)
        	{
        		dBott = (int)(count * step);

        	}
        	else
        	{
        		pause++;
        	}
        }

      	int w = width - dTop * 2;
      	int wB = width - dBott * 2;

    	// The top image is scaled to an 8:3 shape; drawing it at x offset dTop keeps it
    	// horizontally centered, since its width lost dTop on each side.
    	int newH = (int)(w * 0.375);

    	try
    	{
	      	if(newH > 0)
	      	{
            		it = Bitmap.createScaledBitmap(imageTop, w, newH, false);
            	    canvas.drawBitmap(it, topX0 + dTop, topY0 + dTop, null);

    	      	}
    	      	if(wB > 0)
    	      	{
            		ib = Bitmap.createScaledBitmap(imageBott, wB, wB, false);

            	    canvas.drawBitmap(ib, bottX0 + dBott, bottY0 + dBott, null);
    	      	}
    	      }
           catch (Throwable exc)
           {
        	   // No matter what to do. Could be out of memory or something like that
        	   // Let's just skip this update and proceed
        	   // Also set Pause to its maximum
        		count = 0;
            	pause = SplashView.PAUSE;
          		ExceptionHandler.submitInternalErrorReport(exc);
           }


          // Redirects when the pause reaches PAUSE frames, or at once after the catch block sets
          // it there.
          if(pause == SplashView.PAUSE)
          {
              myActivity.redirect();
           }


          // Schedules the next frame; the animation is driven only by these repeated redraws.
          invalidate();

    }



    //---------------------------------------------------
    @Override
    public boolean onTouchEvent(MotionEvent event)
	{
    	// Skips the growth: the next frame decrements count to -1, draws both images at full size
    	// and begins the pause.
    	count = 0;
    	return super.onTouchEvent(event);

	}

  }
