/*
 * Shows an online fee payment page in a WebView. The page is loaded from a login address that
 * carries the stored username and password as encoded query values. A WebViewClient loads every
 * link in the same WebView and toggles the progress bar. A WebChromeClient answers the page's file
 * inputs by opening a system file chooser. onActivityResult returns the chosen file to whichever
 * callback was saved, and the back key walks WebView history except on the home address.
 */
package com.seltenia.STJOSEPH;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FeeDueList extends Common {

    /**
     * Request code that both chooser launches pass to startActivityForResult and that
     * onActivityResult checks.
     */
    private static final int FCR = 1;
    WebView webView;
    public ProgressBar pbar;
    /**
     * Pending single-URI callback; it is set to null after being answered so it is never called
     * twice.
     */
    private ValueCallback<Uri> mUM;
    /**
     * Pending multi-URI callback, answered and set to null in onActivityResult.
     */
    private ValueCallback<Uri[]> mUMA;
    /**
     * Used as the result URI when the chooser returns no data.
     */
    private String mCM;
    private static final String TAG = StaffLogin.class.getSimpleName();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fee_due_list);

        sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);

        webView = (WebView) findViewById(R.id.webview01);
        pbar = (ProgressBar) findViewById(R.id.progressBar1);

        final WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Every load fetches the page from the network rather than from the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        settings.setDomStorageEnabled(true);
        settings.setEnableSmoothTransition(true);
        //Only used of API 19 or above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.setWebViewClient(new Callback());
        try {
            // Each credential is encoded on its own, so characters such as '&' or spaces cannot
            // break the query. UTF-8 is supported on every Java platform, so the catch is not
            // expected to run.
            webView.loadUrl(Url + "login/PayOnlineFee?&username=" + URLEncoder.encode(sh.getString("Username", ""), "UTF-8") + "&pwd=" + URLEncoder.encode(sh.getString("pwd", ""), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        webView.setWebChromeClient(new WebChromeClient() {
            // Stores the single-URI callback that onActivityResult answers on versions below
            // Android 5.0.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUM = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FCR);
            }

            // Android 5.0 and later call this one instead; onActivityResult answers mUMA.
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                mUMA = filePathCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FCR);
                // Returning true tells WebView that filePathCallback will be answered later, from
                // onActivityResult.
                return true;
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri[] results = null;
            //Check if response is positive
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == FCR) {
                    if (null == mUMA) {
                        return;
                    }
                    // If no data comes back, results is built from mCM when it is set; otherwise
                    // results stays null.
                    if (intent == null || intent.getData() == null) {
                        if (mCM != null) {
                            results = new Uri[]{Uri.parse(mCM)};
                        }
                    } else {
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
            }
            // Called even when the user cancels, with null. Without that answer the page's file
            // input would not open the chooser again.
            mUMA.onReceiveValue(results);
            mUMA = null;
        } else {
            if (requestCode == FCR) {
                if (null == mUM)
                    return;
                // A cancelled or empty result hands null to the page.
                Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                mUM.onReceiveValue(result);
                mUM = null;
            }
        }

    }

    public class Callback extends WebViewClient {
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(getApplicationContext(), "Failed loading app!", Toast.LENGTH_SHORT).show();
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Shows the progress bar for each link; onPageFinished hides it again.
            pbar.setVisibility(ProgressBar.VISIBLE);
            view.loadUrl(url);
            Toast.makeText(getApplicationContext(), "Data is loading.Please Wait..", Toast.LENGTH_SHORT).show();
            // Returning true after loadUrl keeps every navigation inside this WebView instead of
            // passing it to another app.
            return true;
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            pbar.setVisibility(ProgressBar.GONE);
        }
    }

    //View Previous page when Back button is pressed
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        String url = webView.getUrl();
        // Both sides are compared with every '/' removed. For example, with a base address "a/b/",
        // the page "a/b/home/" reduces to "abhome" and matches. On that page any key press is left
        // unhandled.
        if (url.replaceAll("/", "").equals(Url.replaceAll("/", "") + "home")) {
            return false;
        }
        // Otherwise the back key steps back through WebView history. Once no history is left it
        // falls through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
