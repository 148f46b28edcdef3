package de.braranex.avril.ui.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.charset.StandardCharsets;

/**
 * Shows the report preview of a questionnaire: the "JSON_DATA" extra is posted to the "URL" extra
 * and the answer is shown.
 */
public class WebViewActivity extends AppCompatActivity {

    private static final String KEY_URL = "URL";
    private static final String KEY_JSON_DATA = "JSON_DATA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        // Links and redirects of the page open in this view, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        String url = getIntent().getStringExtra(KEY_URL);
        String jsonData = getIntent().getStringExtra(KEY_JSON_DATA);
        webView.postUrl(url, jsonData.getBytes(StandardCharsets.UTF_8));
    }
}
