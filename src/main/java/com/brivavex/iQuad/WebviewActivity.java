/*
 * Shows the web page named by the launching intent's "URL" extra in a WebView with JavaScript
 * turned on; a missing or empty extra loads nothing and leaves the view blank.
 */
package com.brivavex.iQuad;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

public class WebviewActivity extends QuadActivity
{
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {	        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);
        
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        
        Intent i = getIntent();
        String url = i.getStringExtra("URL");
        if (url != null && !url.isEmpty()) {
            webView.loadUrl(url);
        }
    }    
}
