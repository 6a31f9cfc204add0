/*
 * Shows the lobby as a WebView built in code and set as the whole content view, loading the
 * address in the lobby_url string resource.
 */
package com.tencent.tmgp.pkbroswer;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * The lobby that PermissionActivity.startLobby opens: a WebView that loads the lobby page.
 */
public class PKWebviewActivity extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getString(R.string.lobby_url));
    }
}
