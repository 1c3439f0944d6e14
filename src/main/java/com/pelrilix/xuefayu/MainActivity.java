/*
 * Shows a paged list of items fetched as XML and acts on server-sent settings: notices and version
 * updates. onCreate builds the list, then starts TaskItems for page 1 and TaskAppInfo side by
 * side; each parses XML off the main thread and reports back in onPostExecute. mItems and pageNo
 * are shared by the scroll listener, the background load and the adapter refresh: a load builds a
 * new list and swaps it in, and pageNo advances only after a successful load. Once app info
 * arrives, checkAppConf shows either a throttled notice or an update prompt. Either prompt's
 * button can start TaskDownload, which saves an APK and opens it for install.
 */
package com.pelrilix.xuefayu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MainActivity extends Activity {
	private ItemsBaseAdapter adapter;
	
	/**
	 * Index of the last visible row, set on every scroll and compared with the adapter's last
	 * index to detect reaching the bottom.
	 */
	private int lastItem;
	/**
	 * Next page to request; it starts at 1 and only TaskItems.onPostExecute advances it, so a
	 * failed load asks for the same page again.
	 */
	private int pageNo;
	/**
	 * Created in onCreate and then reused through hide and show for later page loads, so the
	 * scroll listener depends on it already existing.
	 */
	private ProgressDialog progressDialog = null;
	ArrayList<HashMap<String, String>> mItems = new ArrayList<HashMap<String, String>>();
	/**
	 * Filled by getAppInfo on a worker thread and read by checkAppConf afterwards on the UI
	 * thread.
	 */
	private HashMap<String, String> appInfo = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		setTitle(AppConst.appTitle);

		pageNo=1;
		appInfo = new HashMap<String, String>();

		//读取listview并显示
		initListView();

		//加载第一页内容
		progressDialog = ProgressDialog.show(MainActivity.this, null, "正在获取数据,请稍候...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// AsyncTask parameters are strings, so the page number is passed as text along with the
		// list type.
		new TaskItems().execute(String.valueOf(pageNo),"latest");
		//加载软件配置信息
		new TaskAppInfo().execute();
	}

	public void onResume() {
		super.onResume();
		// Paired with the onPause call so the analytics agent sees each foreground session.
		MobclickAgent.onResume(this);
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}	

	
	
	//加载页面内容
	private void loadItems(String pageNo,String list_type) {
		// Runs on the TaskItems worker thread; any network or parse exception propagates to
		// doInBackground, which then reports failure.
		String xml = XMLfunctions.getXML(pageNo,list_type);
		Document doc = XMLfunctions.XMLfromString(xml);
		NodeList nodes = doc.getElementsByTagName("item");
		// Appends to a copy, so the list held by mItems is never changed from this thread; e.g. 20
		// existing plus 20 parsed items gives a new 40-item list.
		ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>(mItems);
		for (int i = 0; i < nodes.getLength(); i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			Element e = (Element) nodes.item(i);
			map.put("id", XMLfunctions.getValue(e, "id"));
			map.put("title", XMLfunctions.getValue(e, "title"));
			map.put("thumb", XMLfunctions.getValue(e, "thumb"));
			items.add(map);
		}
		// The swap happens only after every node is parsed, so a failure part-way leaves mItems
		// unchanged.
		mItems = items;
	}
	
	//获取app信息
	private void getAppInfo() {
		// Exceptions here are swallowed by TaskAppInfo, so appInfo can stay empty when
		// checkAppConf runs.
		String xml = XMLfunctions.getAppInfoXML();
		Document doc = XMLfunctions.XMLfromString(xml);
		NodeList nodes = doc.getElementsByTagName("ret");
		if (nodes!=null) {
			// Only the first ret element is read; with none, item(0) returns null and appInfo
			// stays empty.
			Element e = (Element) nodes.item(0);
			if (e!=null) {
				appInfo.put("version", XMLfunctions.getValue(e, "version"));
				appInfo.put("update_url", XMLfunctions.getValue(e, "update_url"));
				appInfo.put("force_new_version", XMLfunctions.getValue(e, "force_new_version"));
				appInfo.put("hide_ad", XMLfunctions.getValue(e, "hide_ad"));
				appInfo.put("alert_go_url", XMLfunctions.getValue(e, "alert_go_url"));
				appInfo.put("alert_notice", XMLfunctions.getValue(e, "alert_notice"));
				appInfo.put("alert_url_schema", XMLfunctions.getValue(e, "alert_url_schema"));
				appInfo.put("alert_expire_interval", XMLfunctions.getValue(e, "alert_expire_interval"));
				// Copies hide_ad into the process-wide AppVars instance, where code outside this
				// activity can read it.
				AppVars.getInstance().hideAd = XMLfunctions.getValue(e, "hide_ad");
			}
		}
	}
	
	
	//初始化列表
	private void initListView() {
		ListView listView = findViewById(R.id.itemsListView);
		// The adapter starts with the empty list; rows appear once updateListView passes it loaded
		// data.
		adapter = new ItemsBaseAdapter(MainActivity.this,mItems);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent intent = new Intent();
				intent.setClass(MainActivity.this, ItemDetailActivity.class);
				intent.putExtra("itemId", mItems.get(position).get("id"));
				startActivity(intent);

			}
		});
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// For example, first visible row 10 with 8 rows visible gives lastItem 10 + 8 - 1
				// = 17.
				lastItem = firstVisibleItem + visibleItemCount - 1; 
			}
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A page loads only when scrolling stops with the final row visible; e.g. with 20
				// rows, lastItem 19 equals getCount() - 1 and triggers the load.
				if (lastItem == adapter.getCount() - 1 && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					//此处显示缓冲条
					progressDialog.show();
					// A new task is created each time because an AsyncTask instance can run only
					// once.
					new TaskItems().execute(String.valueOf(pageNo),"latest");
				}
			}
		});
	}
	//更新listview数据
	private void updateListView() {
		adapter.setItems(mItems);
		adapter.notifyDataSetChanged();
	}
	//加载内容类
	class TaskItems extends AsyncTask<String, String, String> {
		/**
		 * Returns null on failure and an empty string on success; onPostExecute uses this to
		 * decide whether to advance pageNo.
		 */
		protected String doInBackground(String... params) {
			try {
				loadItems(params[0],params[1]);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return "";
		}
		protected void onProgressUpdate(Integer... item) {
		}
		protected void onPostExecute(String result) {
			// The dialog is hidden rather than dismissed, so the scroll listener can show it
			// again.
			progressDialog.hide();
			// For example, after page 1 loads, pageNo becomes 2 and the next bottom-of-list load
			// asks for page 2.
			if (result != null) pageNo = pageNo + 1;
			// Runs after a failure too, which only redisplays the unchanged list.
			updateListView();
		}
	}	
	
	//app信息类
	class TaskAppInfo extends AsyncTask<String, String, String> {
		protected String doInBackground(String... params) {
			try {
				// Success and failure both return an empty string, so checkAppConf always runs and
				// must cope with missing values.
				getAppInfo();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}
		protected void onProgressUpdate(Integer... item) {
		}
		protected void onPostExecute(String result) {
			checkAppConf();
		}
	}
	
	//下载类
	class TaskDownload extends AsyncTask<String, String, File> {
		protected File doInBackground(String... url) {
			// Downloads on the worker thread; onPostExecute then opens the result on the UI
			// thread.
			return downLoadFile(url[0]);
		}
		protected void onPostExecute(File file) {
			// Runs whatever downLoadFile produced, because it always returns the target file
			// object.
			openFile(file);
		}
	}

	//下载新版本
	public static File downLoadFile(String httpUrl) {
		File tmpFile = new File("//sdcard");
		if (!tmpFile.exists()) {
			tmpFile.mkdir();
		}
		// The target path is always the same, so each download overwrites the previous new.apk.
		final File file = new File("//sdcard//new.apk");
		try {
			URL url = new URL(httpUrl);
			try {
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				InputStream is = conn.getInputStream();

				FileOutputStream fos = new FileOutputStream(file);
				byte[] buf = new byte[256];
				conn.connect();
				double count = 0;
				if (conn.getResponseCode() >= 400) {
					Log.i("time", "time exceed");
				} else {
					// The loop ends only through the breaks, when read returns 0 or -1 at end of
					// stream or the stream is null.
					while (count <= 100) {
						if (is != null) {
							int numRead = is.read(buf);
							if (numRead <= 0) {
								break;
							} else {
								fos.write(buf, 0, numRead);
							}
						} else {
							break;
						}
					}
				}
				conn.disconnect();
				fos.close();
				is.close();
			} catch (IOException e) {
				// After an IOException the method still returns the file, which may be partial or
				// missing.
				e.printStackTrace();
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return file;
	}   
	
	//打开新版本
	private void openFile(File file) {
		Log.e("OpenFile", file.getName());
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		// The package-archive MIME type makes the system hand the file to the package installer.
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(intent);
	}
	
	
	//根据配置更新
	private void checkAppConf() {
		getSharedPreferences("AppInfo",
				Context.MODE_PRIVATE);
		// A missing or empty hide_ad is taken to mean no configuration arrived, so nothing is
		// shown.
		if (appInfo==null || appInfo.get("hide_ad") == null || appInfo.get("hide_ad").equals("")) {
			return;
		}
		
		String interval = appInfo.get("alert_expire_interval");
		// The server value is in seconds and an empty value means 0; non-numeric text throws
		// NumberFormatException.
		Long alert_expire_interval = interval.equals("") ? 0 : Long.parseLong(interval); // 过期时间间隔，秒
		if(alert_expire_interval <= 0) {
			// Zero or negative falls back to one week: 7 * 24 * 60 * 60 = 604800 seconds, or
			// 604,800,000 ms; otherwise e.g. 3600 s becomes 3,600,000 ms.
			alert_expire_interval = (long) (7 * 24 * 60 * 60) * 1000;
		} else {
			alert_expire_interval = alert_expire_interval * 1000;
		}
		
		SharedPreferences preference = getSharedPreferences("AppInfo",
				Context.MODE_PRIVATE);
		Long lastAlertTime = preference.getLong("lastAlertTime", 0);
		Long nowTime = System.currentTimeMillis();
		// 0 means never shown. E.g. last shown at 1,000,000 ms, now 2,000,000 ms, interval
		// 3,600,000 ms: the gap of 1,000,000 is below the interval, so no notice.
		Boolean shouldNotAlert =  lastAlertTime != 0 && (nowTime - lastAlertTime) < alert_expire_interval;
		
		// The notice takes priority; only when it is suppressed or empty does the code go on to
		// the version check.
		if(!shouldNotAlert && appInfo != null && !appInfo.get("alert_notice").equals("")) {
			new AlertDialog.Builder(MainActivity.this).setMessage(appInfo.get("alert_notice"))
			.setPositiveButton("去看看", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The notice's button sends alert_go_url through the same download-and-install
					// path as updates.
					new TaskDownload().execute(appInfo.get("alert_go_url"));
				}
			})
			.setNegativeButton("下次再看",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			}).show();
			
			// Write the preference.
			SharedPreferences.Editor edit = preference.edit();
			// Records when the notice was shown, whichever button is chosen, which starts a new
			// quiet interval.
			edit.putLong("lastAlertTime", nowTime);
			edit.commit();
		
		} else if (Integer.parseInt(appInfo.get("version")) > Integer.parseInt(AppConst.version_num)) {

			// Reached only when no notice was shown; the update is offered if the server version
			// is greater as an integer, e.g. 1002 > 1001.
			new AlertDialog.Builder(MainActivity.this).setTitle("哇塞，发现新版本了")
			.setMessage("现在更新吧?")
			.setPositiveButton("好的", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The downloaded update_url file is handed to the installer by
					// TaskDownload.onPostExecute.
					new TaskDownload().execute(appInfo.get("update_url"));
				}
			})
			.setNegativeButton("晚点再说",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).show();
		}
	}
}
