/*
 * Holds helpers shared by the Robolectric tests, plus a test that prints what MainActivity shows.
 * serve starts the local server and routes the app's plain-HTTP traffic to it through the JVM
 * proxy properties. Because of this, the app's own host URLs reach the server unchanged. titles
 * and dialog read back what the screen holds.
 */
package com.pelrilix.xuefayu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import api.ApiServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The start: runs MainActivity in Robolectric, its host here, on the API stand-in and stubs/data. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/** Serves dir and points the app's HTTP at it; the app's tasks run as they are started. */
	static HttpServer serve(File dir) throws IOException {
		HttpServer server = ApiServer.start(dir);
		// Through the proxy, a request to any http host arrives here with its path intact. These
		// properties do not cover https URLs.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// Each AsyncTask's background work runs inline on the thread that started it, so no worker
		// thread is left pending.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return server;
	}

	static List<String> titles(Activity activity) {
		ListView list = activity.findViewById(R.id.itemsListView);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is built fresh from the adapter rather than read from on-screen children,
			// so rows beyond the visible area are counted too.
			TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.item_title);
			titles.add(title.getText().toString());
		}
		return titles;
	}

	/** The message of the dialog that is open, or null. */
	static String dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only a dialog that is still showing counts, so a dismissed one gives null.
		return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
	}

	@Test
	public void run() throws IOException {
		HttpServer server = serve(new File("stubs/data"));
		Activity activity = Robolectric.setupActivity(MainActivity.class);
		System.out.println(activity.getTitle());
		for (String title : titles(activity)) {
			System.out.println(title);
		}
		String message = dialog();
		if (message != null) {
			System.out.println("dialog: " + message);
		}
		server.stop(0);
	}
}
