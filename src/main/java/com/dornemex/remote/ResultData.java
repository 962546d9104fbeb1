/*
 * Plain holder for one HTTP call's outcome: the response text in html and the cookie store that
 * was used for that request.
 */
package com.dornemex.remote;

import org.apache.hc.client5.http.cookie.CookieStore;

/**
 * http请求结果数据
 */
public class ResultData {
	// 请求获取的cookies
	private CookieStore cookiestore;
	// 请求获取的结果数据
	private String html;

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public CookieStore getCookiestore() {
		return cookiestore;
	}

	public void setCookiestore(CookieStore cookiestore) {
		this.cookiestore = cookiestore;
	}

}
