/*
 * Shows a fixed help page titled 镖师说明 in a WebView, under a title bar whose back icon returns to
 * the previous screen. The HTML is built inline and loaded without a base URL. Links followed from
 * it open in the same WebView.
 */
package com.drareren.net.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.drareren.net.R;

/**
 * 镖师说明页面
 *
 */
public class ExplanationActivity extends Activity implements View.OnClickListener{
    private ImageView iv_title_leftimg, iv_title_rightimg_two;
    private TextView tv_title_name;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //去除标题
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // setContentView must come after requestWindowFeature; requesting a window feature once
        // content is set throws an exception.
        setContentView(R.layout.activity_explanation);
        initView();
        init();
    }

    private void initView() {
        iv_title_leftimg = (ImageView) findViewById(R.id.iv_title_leftimg);
        iv_title_rightimg_two = (ImageView) findViewById(R.id.iv_title_rightimg_two);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        mWebView= (WebView) findViewById(R.id.web_explanation);
    }

    private void init() {
        iv_title_leftimg.setVisibility(View.VISIBLE);
        iv_title_rightimg_two.setVisibility(View.VISIBLE);
        tv_title_name.setText("镖师说明");
        iv_title_leftimg.setOnClickListener(this);
        iv_title_rightimg_two.setOnClickListener(this);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Cached resources are used whenever present, even if expired, and the network only when
        // nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        String htmlStr = "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                "<head><title>镖师说明</title></head>\n" +
                "<body>\n" +
                "<h1>镖师说明</h1>\n" +
                "</body>\n" +
                "</html>";
        // With a null base URL the page loads under about:blank, and utf-8 is given so the Chinese
        // text decodes correctly.
        mWebView.loadDataWithBaseURL(null, htmlStr, "text/html", "utf-8", null);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps navigation inside this WebView
                // instead of handing links to another app.
                view.loadUrl(url);
                return true;
            }
        });

    }

    @Override
    public void onClick(View v)
    {
        // Only the back icon acts, and the right icon's clicks reach default.
        switch (v.getId())
        {
            //返回按钮
            case R.id.iv_title_leftimg:
                onBackPressed();
                break;
            default:
                break;
        }
    }
}
