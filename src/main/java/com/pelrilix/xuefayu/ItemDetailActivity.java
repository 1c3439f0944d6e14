/*
 * Shows one lesson: the WebView loads the API host's item page for the starting Intent's itemId
 * extra, and a banner is added after it unless ads are hidden.
 */
package com.pelrilix.xuefayu;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.google.ads.AdView;

public class ItemDetailActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail);

		WebView wv = findViewById(R.id.wv);
		wv.loadUrl(AppConst.apiHost + "item?id=" + getIntent().getStringExtra("itemId"));

		//广告
		if (!"1".equals(AppVars.getInstance().hideAd)) {
			// Reached when hideAd is null or any value other than "1", because equals is called on
			// the literal and so tolerates null.
			AdView adView = new AdView(this, AppConst.admobId);
			((LinearLayout) findViewById(R.id.adContainer)).addView(adView);
			adView.loadAd();
		}
	}
}
