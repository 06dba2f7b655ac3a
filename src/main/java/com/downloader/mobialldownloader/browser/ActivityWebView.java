package com.downloader.mobialldownloader.browser;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.downloader.mobialldownloader.R;

/**
 * The in-app browser, opened on a web search for the "searchquery" extra.
 */
public class ActivityWebView extends AppCompatActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        webView = findViewById(R.id.webView);
        // Pages opened from the results stay in this browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("https://www.google.com/search?q=" + Uri.encode(getIntent().getStringExtra("searchquery")));
    }
}
