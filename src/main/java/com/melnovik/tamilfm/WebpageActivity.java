/*
 * Shows the page named by the "url" intent extra in a JavaScript-enabled WebView, hidden behind a
 * progress bar until the page finishes or five seconds pass. Back steps through the page history
 * first. At the first page, leaving takes two presses within two seconds, and links containing
 * DEFAULT_BROWSER open outside the app.
 */
package com.melnovik.tamilfm;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

public class WebpageActivity extends android.support.v7.app.AppCompatActivity {

    private WebView webView;
    /**
     * Set by the first back press at the start of history and cleared by a timer 2000 ms later.
     */
    boolean exitPending = false;

    @Override
    public void onBackPressed() {
        // An index above 0 means there is an earlier page to return to.
        if (webView.copyBackForwardList().getCurrentIndex() > 0)
            webView.goBack();
        else if (exitPending)
            super.onBackPressed();
        else {
            exitPending = true;
            Toast.makeText(this, "Click Back again to return back to App.", Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2 * 1000);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webpage);

        String url = getIntent().getStringExtra("url");

        webView = (WebView) findViewById(R.id.webview);

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.loadingProgresbar);
        progressBar.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        // Reveals the page after 5000 ms even if onPageFinished has not fired; whichever comes
        // second repeats the same visibility changes harmlessly.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        }, 5 * 1000);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }

            // Returning true keeps the WebView from loading a DEFAULT_BROWSER link and hands it to
            // an outside app, with any failure to start that app swallowed. Returning false lets
            // the WebView load every other link itself.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.contains("DEFAULT_BROWSER")) {
                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                    }

                    return true;
                }

                return false;
            }
        });
    }
}
