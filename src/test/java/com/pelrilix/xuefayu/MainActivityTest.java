/*
 * Robolectric tests run MainActivity against a local HTTP server. The server reads a temporary
 * copy of the stubs/data folder, so each test can rewrite appinfo.xml freely. A server is started
 * before every test and stopped after it. Expected titles come from the lines of items.txt, and
 * each test's app settings come from the appinfo XML that the test itself writes.
 */
package com.pelrilix.xuefayu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Path dir;
	private HttpServer server;

	@Before
	public void serve() throws IOException {
		// A fresh temporary directory keeps each test's appinfo rewrites out of the shared data
		// and apart from other tests.
		dir = Files.createTempDirectory("api");
		for (File file : new File("stubs/data").listFiles()) {
			Files.copy(file.toPath(), dir.resolve(file.getName()));
		}
		server = Start.serve(dir.toFile());
	}

	@After
	public void stop() {
		// A delay of 0 closes the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	private void appInfo(String ret) throws IOException {
		// The given elements are wrapped in a ret root, replacing the appinfo.xml file that the
		// app fetches.
		Files.writeString(dir.resolve("appinfo.xml"), "<ret>" + ret + "</ret>");
	}

	private List<String> served(int count) throws IOException {
		List<String> titles = new ArrayList<>();
		// Takes the second tab-separated field of each of the first count lines; for example,
		// count 12 gives the titles of lines one to twelve.
		for (String line : Files.readAllLines(dir.resolve("items.txt")).subList(0, count)) {
			titles.add(line.split("\t")[1]);
		}
		return titles;
	}

	@Test
	public void opensWithTitleAndFirstPage() throws IOException {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		assertEquals("天天学法语", main.getTitle());
		// Exactly ten titles are expected, which is one page.
		assertEquals(served(10), Start.titles(main));
	}

	@Test
	public void stoppingAtLastRowAppendsNextPageUntilThePagesEnd() throws IOException {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ListView list = main.findViewById(R.id.itemsListView);
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		for (int page = 2; page <= 3; page++) {
			// Reports the last row as visible (first visible 0, visible count equal to total) and
			// then reports idle, which is the signal expected to fetch another page.
			scroll.onScroll(list, 0, list.getCount(), list.getCount());
			scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			// Drains the main looper so the work the scroll handling posted runs before the check.
			shadowOf(Looper.getMainLooper()).idle();
			// Twelve titles are expected after both passes, so page two adds rows and page three
			// adds none.
			assertEquals(served(12), Start.titles(main));
		}
	}

	@Test
	public void reportsResumeAndPauseToAnalytics() {
		// setup runs create, start and resume, and pause then adds the second event.
		Robolectric.buildActivity(MainActivity.class).setup().pause();
		List<String> events = new ArrayList<>();
		// The MobclickAgent on the test classpath logs each call under this tag, so the log serves
		// as the event record.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
			events.add(item.msg);
		}
		assertEquals(List.of("onResume MainActivity", "onPause MainActivity"), events);
	}

	@Test
	public void rowTapOpensLessonPageWithBannerUnlessAppInfoHidesAds() throws IOException {
		// Each pass writes appinfo.xml before the activity starts, so the app's fetch sees that
		// pass's hide_ad value.
		for (String hideAd : new String[] {"0", "1"}) {
			appInfo("<version>1001</version><hide_ad>" + hideAd + "</hide_ad><alert_notice/>");
			MainActivity main = Robolectric.setupActivity(MainActivity.class);
			// Position 1 is the second row, whose id the data gives as "2".
			shadowOf((ListView) main.findViewById(R.id.itemsListView)).performItemClick(1);
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals("2", intent.getStringExtra("itemId"));
			// The detail screen is built from the captured Intent, exactly as the app would have
			// started it.
			ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
			assertEquals(AppConst.apiHost + "item?id=2", shadowOf((WebView) detail.findViewById(R.id.wv)).getLastLoadedUrl());
			// With hide_ad 0, the banner is the one child; with hide_ad 1, there are no children.
			assertEquals(hideAd.equals("0") ? 1 : 0, ((ViewGroup) detail.findViewById(R.id.adContainer)).getChildCount());
		}
	}

	@Test
	public void noticeShowsOnceWithinItsIntervalAndNoDialogWithoutHideAd() throws IOException {
		// Without a hide_ad element, no dialog is expected, neither the notice nor an update
		// prompt, even though version 1002 counts as newer in the update test.
		appInfo("<version>1002</version><alert_notice>新课</alert_notice>");
		Robolectric.setupActivity(MainActivity.class);
		assertNull(Start.dialog());
		appInfo("<version>1001</version><hide_ad>0</hide_ad><alert_notice>新课</alert_notice>");
		Robolectric.setupActivity(MainActivity.class);
		// With hide_ad present and version 1001, the notice is expected on this launch.
		assertEquals("新课", Start.dialog());
		Robolectric.setupActivity(MainActivity.class);
		// A second launch right after is expected to stay silent, because the notice is shown once
		// within its interval.
		assertNull(Start.dialog());
	}

	@Test
	public void updateDownloadsServedVersionAndOpensInstaller() throws IOException {
		// The update_url points at the local server's /files/ path, which serves the named file
		// from the data folder.
		appInfo("<version>1002</version><hide_ad>0</hide_ad><alert_notice/><update_url>" + AppConst.apiHost + "files/xuefayu.apk</update_url>");
		// Deleting the file first means the byte comparison proves this run's download rather than
		// an old file.
		Files.deleteIfExists(Paths.get("/sdcard/new.apk"));
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// Presses the positive button of the newest dialog, which the test takes to be the update
		// prompt.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Drains the main looper so the download's follow-up work runs before the file is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(Files.readAllBytes(dir.resolve("xuefayu.apk")), Files.readAllBytes(Paths.get("/sdcard/new.apk")));
		// Then a VIEW intent is expected for the saved file, typed as an Android package so that
		// the installer handles it.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("file:///sdcard/new.apk", intent.getDataString());
		assertEquals("application/vnd.android.package-archive", intent.getType());
	}
}
