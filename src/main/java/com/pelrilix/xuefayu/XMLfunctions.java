/*
 * Fetches XML from the app's API over HTTP and parses it into a DOM. Every request URL gets the
 * app id and version number appended. A failure in fetching or in parsing prints its stack trace
 * and returns null instead of throwing.
 */
package com.pelrilix.xuefayu;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLfunctions {
	//获取内容列表XML
	public static String getXML(String pageNo, String list_type) {
		// The path ends in "&" because get appends "appId=" directly, so page "2" gives
		// items?page=2&list_type=…&appId=….
		return get("items?page=" + pageNo + "&list_type=" + list_type + "&");
	}

	//获取app信息XML
	public static String getAppInfoXML() {
		return get("appinfo?");
	}

	private static String get(String path) {
		try (InputStream is = new URL(AppConst.apiHost + path + "appId=" + AppConst.appId
				+ "&version_num=" + AppConst.version_num).openStream()) {
			return new String(is.readAllBytes(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Document XMLfromString(String xml) {
		// A null xml, which is what get returns on failure, throws inside the try and so also
		// yields null here.
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getValue(Element item, String name) {
		NodeList nodes = item.getElementsByTagName(name);
		// A missing tag gives "" rather than null, and only the first match counts, including
		// matches in nested elements.
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
	}
}
