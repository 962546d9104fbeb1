/*
 * Template for one synchronous remote call. Each public entry point asks a subclass, through one
 * of the abstract requestForData variants, for the response text, then hands that text to
 * computeResult. computeResult passes non-null text to the caller's ResponseData callback; for
 * null it calls the responseEmpty hook and returns null. The content coder is only stored here,
 * for subclasses to read through the getter.
 */
package com.dornemex.remote;

import com.dornemex.api.client.ResponseData;

import java.util.Map;

import org.apache.hc.client5.http.cookie.CookieStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 同步远程调用任务：取得远程文本后交给回调转换
 */
public abstract class RemoteSyncTask<T> {

	/**
	 * getClass() is the runtime class, so log lines carry the concrete subclass name.
	 */
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	// 内容加密，为空时不加密
	private AbstractByteCoder contentCoder;

	public AbstractByteCoder getContentCoder() {
		return contentCoder;
	}

	public void setContentCoder(AbstractByteCoder contentCoder) {
		this.contentCoder = contentCoder;
	}

	/**
	 * 同步调用：无数据时GET，否则POST表单或json
	 */
	public T requestTextSync(String url, Map<String, String> simpleData, String jsonParams,
			ResponseData<T> executeSuccess) {
		return computeResult(requestForData(simpleData, url, jsonParams), executeSuccess);
	}

	/**
	 * 同步调用，携带cookie
	 */
	public T requestTextSyncWithCookie(String url, Map<String, String> simpleData, String jsonParams,
			ResponseData<T> executeSuccess, CookieStore cookieStore) {
		ResultData resultData = requestForDataAndCookie(simpleData, url, jsonParams, cookieStore);
		// The cookie variant may return no ResultData at all; that case is treated like null text.
		return computeResult(resultData == null ? null : resultData.getHtml(), executeSuccess);
	}

	/**
	 * 同步调用，指定请求方法、内容类型和header
	 */
	public T requestSync(String url, Map<String, String> simpleData, String jsonParams, String methodType,
			String contentType, Map<String, String> header, ResponseData<T> executeSuccess) {
		return computeResult(requestForData(simpleData, url, jsonParams, methodType, contentType, header),
				executeSuccess);
	}

	/**
	 * The callback is never called with null, so callback implementations need no null check. For
	 * example, null data calls responseEmpty and returns null, while "ok" returns whatever
	 * computeResult("ok") returns.
	 */
	private T computeResult(String data, ResponseData<T> executeSuccess) {
		if (data == null) {
			responseEmpty();
			return null;
		}
		return executeSuccess.computeResult(data);
	}

	protected abstract String requestForData(Map<String, String> simpleData, String url, String jsonParams,
			String methodType, String contentType, Map<String, String> header) throws RemoteAccessorException;

	protected abstract String requestForData(Map<String, String> simpleData, String url, String jsonParams)
			throws RemoteAccessorException;

	/**
	 * Returns a ResultData rather than plain text; only its getHtml body is used by the caller
	 * above.
	 */
	protected abstract ResultData requestForDataAndCookie(Map<String, String> simpleData, String url,
			String jsonParams, CookieStore cookieStore) throws RemoteAccessorException;

	/**
	 * 远程返回空时
	 */
	protected abstract void responseEmpty();
}
