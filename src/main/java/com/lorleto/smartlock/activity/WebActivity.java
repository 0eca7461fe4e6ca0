/*
 * Shows one of three web pages in a WebView inside the app, choosing both the page and the action
 * bar title by the same index into two parallel arrays.
 */
package com.lorleto.smartlock.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorleto.smartlock.R;

/**
 * A web page per "activity_type": 1 product centre, 2 service centre, 3 shop.
 */
public class WebActivity extends BaseActivity {
    private static final String HOST = "http://www.doorcloud.example/";
    private static final String[] PAGES = {"product.html", "service.html", "shop.html"};
    private static final int[] TITLES = {R.string.product_center, R.string.service_center, R.string.shop};
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // The extra is 1-based and turned into an array index. An absent extra means 1, so index
        // 0, and a value outside 1 to 3 throws on the lookups below.
        int index = getIntent().getIntExtra("activity_type", 1) - 1;
        setActionBarTitle(getString(TITLES[index]));
        webView = (WebView) findViewById(R.id.webView);
        // Links open inside this page, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(HOST + PAGES[index]);
    }
}
