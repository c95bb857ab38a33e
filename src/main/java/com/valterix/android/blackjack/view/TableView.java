/*
 * Shows an HTML page, passed as a string in the starting intent, in a WebView with JavaScript
 * enabled and caching off.
 */
package com.valterix.android.blackjack.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

public final class TableView extends Activity {
    WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On displays under 480 pixels high the title bar is hidden and full screen requested,
        // before setContentView as requestWindowFeature requires.
        int h = getWindow().getWindowManager().getDefaultDisplay().getHeight();
        if (h < 480) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.table);

        webview = (WebView) findViewById(R.id.tab_View);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        String str;

        Bundle extras = getIntent().getExtras();
        // Callers must put the page text under this extra key.
        str = extras.getString("com.valterix.bj.tablestring");
        // Renders the string directly as UTF-8 HTML, with no base URL.
        webview.loadData(str, "text/html", "utf-8");
    }
}
