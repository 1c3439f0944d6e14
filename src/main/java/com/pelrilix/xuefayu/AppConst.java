/*
 * Holds the fixed app settings: display title, app id, this build's version number (compared with
 * the server's), ad id and API host.
 */
package com.pelrilix.xuefayu;

public class AppConst {
    // 天天学法语 app 配置
	public final static String appTitle = "天天学法语";
	public final static String appId = "xuefayu_android";
	public final static String version_num = "1001";
	public final static String admobId = "YOUR_ADMOB_ID";

	public final static String apiHost = "http://api.example/";
}
