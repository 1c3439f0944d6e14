/* Stand-in for the MobclickAgent analytics SDK, which no registry serves: it logs each event. */
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	/**
	 * Only logs here, while the real SDK records sessions for upload.
	 */
	public static void onResume(Context context) {
		Log.i("MobclickAgent", "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.i("MobclickAgent", "onPause " + context.getClass().getSimpleName());
	}
}
