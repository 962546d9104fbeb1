/*
 * Implements RemoteAccessor by building a fresh HttpRemoteTask for every call, handing it the
 * current coder and client certificate settings, and prefixing the base URL. The POST, PUT and
 * DELETE shortcuts funnel through requestSyncWithoutGet into requestSync, with no form data and
 * the application/json content type. The setters affect only tasks created after they are called,
 * and no task outlives its call.
 */
package com.dornemex.remote.support;

import com.dornemex.api.client.ResponseData;
import com.dornemex.remote.AbstractByteCoder;
import com.dornemex.remote.DoubleTrust;
import com.dornemex.remote.RemoteAccessor;

import java.util.Map;

import org.apache.hc.client5.http.cookie.CookieStore;

/**
 * 默认远程访问：每次调用交给一个携带加密器和双向证书的 HttpRemoteTask
 */
public class DefaultRemoteAccessor implements RemoteAccessor {

	/**
	 * When this is null, URLs are used exactly as given, which lets a caller pass full addresses.
	 */
	private String baseUrl;

	private AbstractByteCoder contentCoder;

	private DoubleTrust doubleTrust;

	@Override
	public <T> T requestTextSync(String url, Map<String, String> simpleData, String jsonParams,
			ResponseData<T> executeSuccess) {
		// The explicit type witness is needed because newTask has no argument to infer T from;
		// without it T would become Object and the callback would not match.
		return this.<T>newTask().requestTextSync(fullUrl(url), simpleData, jsonParams, executeSuccess);
	}

	@Override
	public <T> T requestTextSyncWithCookie(String url, Map<String, String> simpleData, String jsonParams,
			ResponseData<T> executeSuccess, CookieStore cookieStore) {
		return this.<T>newTask().requestTextSyncWithCookie(fullUrl(url), simpleData, jsonParams, executeSuccess,
				cookieStore);
	}

	@Override
	public <T> T requestSyncDelete(String url, String jsonParams, Map<String, String> header,
			ResponseData<T> executeSuccess) {
		return requestSyncWithoutGet(url, jsonParams, "DELETE", "application/json", header, executeSuccess);
	}

	@Override
	public <T> T requestSyncPut(String url, String jsonParams, Map<String, String> header,
			ResponseData<T> executeSuccess) {
		return requestSyncWithoutGet(url, jsonParams, "PUT", "application/json", header, executeSuccess);
	}

	@Override
	public <T> T requestSyncPost(String url, String jsonParams, Map<String, String> header,
			ResponseData<T> executeSuccess) {
		return requestSyncWithoutGet(url, jsonParams, "POST", "application/json", header, executeSuccess);
	}

	@Override
	public <T> T requestSyncWithoutGet(String url, String jsonParams, String methodType, String contentType,
			Map<String, String> header, ResponseData<T> executeSuccess) {
		// Form data is always null here, so the body comes only from jsonParams.
		return requestSync(url, null, jsonParams, methodType, contentType, header, executeSuccess);
	}

	@Override
	public <T> T requestSync(String url, Map<String, String> simpleData, String jsonParams, String methodType,
			String contentType, Map<String, String> header, ResponseData<T> executeSuccess) {
		return this.<T>newTask().requestSync(fullUrl(url), simpleData, jsonParams, methodType, contentType, header,
				executeSuccess);
	}

	@Override
	public void setContentEncoder(AbstractByteCoder contentCoder) {
		this.contentCoder = contentCoder;
	}

	@Override
	public void setBaseUrl(String url) {
		this.baseUrl = url;
	}

	@Override
	public void setDoubleTrust(DoubleTrust doubleTrust) {
		this.doubleTrust = doubleTrust;
	}

	/**
	 * Each call gets its own task, so no task state is shared between calls; only the coder and
	 * DoubleTrust objects themselves are handed to every task.
	 */
	private <T> HttpRemoteTask<T> newTask() {
		HttpRemoteTask<T> task = new HttpRemoteTask<T>();
		task.setContentCoder(contentCoder);
		task.setDoubleTrust(doubleTrust);
		return task;
	}

	private String fullUrl(String url) {
		return baseUrl == null ? url : baseUrl + url;
	}
}
