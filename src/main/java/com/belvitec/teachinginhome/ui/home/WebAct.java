/*
 * Shows a web page in a back-enabled screen. The title comes from the "title" extra and the URL
 * from the "content" extra. JavaScript is turned on, and links stay inside the same WebView.
 */
package com.belvitec.teachinginhome.ui.home;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseBackActivity;

/**
 * 网页显示：标题取 "title"，网址取 "content"
 */
public class WebAct extends BaseBackActivity {

	private WebView wv_web;
	private String title, content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_web);
		Bundle mBundle = getIntent().getExtras();
		// The starting Intent must carry extras, and "content" must be non-null, since it is
		// trimmed below.
		title = mBundle.getString("title");
		content = mBundle.getString("content");
		setTitle(title);
		initView();
	}

	@Override
	public void initView() {
		super.initView();
		wv_web = (WebView) findView(R.id.wv_web);
		WebSettings webSettings = wv_web.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// 链接在本页内打开
		wv_web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps the navigation in this WebView
				// instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}
		});
		// 网址前带有空格
		wv_web.loadUrl(content.trim());
	}
}
