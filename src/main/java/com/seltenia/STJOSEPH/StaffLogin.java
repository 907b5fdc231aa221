/*
 * Opens the portal's login page at Common.Url plus "login" and keeps every later link inside the
 * same WebView. A progress bar shows while each page loads.
 */
package com.seltenia.STJOSEPH;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * The school portal's staff sign-in page in a WebView; FeeDueList was made from this screen.
 */
public class StaffLogin extends Common {

    WebView webView;
    public ProgressBar pbar;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the fee due list layout, which supplies the WebView and progress bar ids.
        setContentView(R.layout.activity_fee_due_list);

        webView = (WebView) findViewById(R.id.webview01);
        pbar = (ProgressBar) findViewById(R.id.progressBar1);

        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // With no cache, each load fetches the page fresh from the server.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new Callback());
        webView.loadUrl(Url + "login");
    }

    public class Callback extends WebViewClient {
        /**
         * This only shows a toast, so the progress bar stays as it was.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(getApplicationContext(), "Failed loading app!", Toast.LENGTH_SHORT).show();
        }

        /**
         * Returning true after loadUrl keeps navigation in this WebView rather than handing the
         * link elsewhere. It also shows the bar that onPageFinished hides.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            pbar.setVisibility(ProgressBar.VISIBLE);
            view.loadUrl(url);
            return true;
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            pbar.setVisibility(ProgressBar.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        String url = webView.getUrl();
        if (url.replaceAll("/", "").equals(Url.replaceAll("/", "") + "home")) {
            return false;
        }
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
