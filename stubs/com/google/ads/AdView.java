/* Stand-in for the ad SDK's banner, which no registry serves: a solid placeholder with a word on it. */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;

public class AdView extends TextView {
	private final String adUnitId;

	public AdView(Activity activity, String adUnitId) {
		super(activity);
		this.adUnitId = adUnitId;
	}

	/**
	 * Only paints local placeholder text; the real SDK banner requests an ad over the network.
	 */
	public void loadAd() {
		setText("AD " + adUnitId);
		setBackgroundColor(Color.rgb(255, 204, 0));
		setTextColor(Color.BLACK);
	}
}
