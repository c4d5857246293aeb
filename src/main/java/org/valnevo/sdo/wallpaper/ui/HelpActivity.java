package org.valnevo.sdo.wallpaper.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import org.valnevo.sdo.wallpaper.R;

public class HelpActivity extends AppCompatActivity {
    /*
     * An identifier string used as the log tag and to identify
     * the site of log messages
     */
    static final private String TAG =HelpActivity.class.getSimpleName();
    /*
     * String used for consistent logging  TAG.
     */
    static final private String LOG_TAG = "SDO:"+TAG;
    private WebView webView;
    private Button okButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help);

        setTitle(R.string.help_title);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.drawable.ic_launcher_4_text2);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        webView = (WebView) findViewById (R.id.help_webView);
        // Clearing the cache and the WebView database files makes the help page load fresh each
        // time the activity is created.
        webView.clearCache(true);
        getApplicationContext().deleteDatabase("webview.db");
        getApplicationContext().deleteDatabase("webviewCache.db");
        webView.setBackgroundColor(Color.parseColor("#000000"));
        WebViewClient client = new WebViewClient();
        webView.setWebViewClient(client);
        // After recreation the page comes back through onRestoreInstanceState, so the URL is
        // loaded only on first creation and the user's place is kept.
        if(savedInstanceState==null) {
            webView.loadUrl(this.getString(R.string.help_url));
        }
        okButton = (Button) findViewById(R.id.help_okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Back first steps through the page history. The activity handles it only when there is no
     * earlier page.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        /*
         * This makes the back button work as expected with the embedded webView
         */
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Restores the web view from a previously saved state. */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        webView.restoreState(savedInstanceState);
    }

    /** Saves the web view state and stops any loading. */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The web view state is saved into the same bundle that onRestoreInstanceState gives back
        // to restoreState.
        webView.saveState(outState);
        webView.stopLoading();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        webView.destroy();
    }
}
