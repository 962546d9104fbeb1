/*
 * Builds Apache HttpClient 5 clients over a pooled TLS connection manager, optionally presenting a
 * PKCS12 client certificate read from the classpath and attaching a cookie store. A lazily created
 * singleton holds one shared client with neither of these, while the other getters build a fresh
 * client and pool on each call. Static helpers turn a map or a JSON string into form pairs, and
 * getNewRemoteAccessor sets up a DefaultRemoteAccessor with a URL, content coder and DoubleTrust.
 */
package com.dornemex.remote.util;

import com.dornemex.remote.AbstractByteCoder;
import com.dornemex.remote.DoubleTrust;
import com.dornemex.remote.RemoteAccessor;
import com.dornemex.remote.RemoteAccessorException;
import com.dornemex.remote.support.DefaultRemoteAccessor;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;

import org.apache.hc.client5.http.ssl.HttpsSupport;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.Timeout;
import org.springframework.core.io.ClassPathResource;

public class HttpUtils {

	/**
	 * Shared client built once in the constructor with no certificate and no cookie store; clients
	 * from the other getters are separate objects.
	 */
	private HttpClient httpClient = null;
	
	private static HttpUtils httpUtils;

	private HttpUtils() {
		httpClient = doCreateSafeHttpClient(null, null);
	}

	/**
	 * Synchronized so that concurrent first calls cannot create two instances; every later call
	 * returns the same object.
	 */
	public static synchronized HttpUtils getInstance() {
		if (httpUtils == null) {
			httpUtils = new HttpUtils();
		}
		return httpUtils;
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}


	/**
	 * Each call creates a new client with its own connection pool, so callers should keep and
	 * reuse the result.
	 */
	public HttpClient getHttpClientWithCookie(CookieStore cookieStore) {
		return doCreateSafeHttpClient(null, cookieStore);
	}

	public HttpClient getHttpDoubleTrustClient(DoubleTrust doubleTrust, CookieStore cookieStore) {
		return doCreateSafeHttpClient(doubleTrust, cookieStore);
	}

	
	/**
	 * Steps run in a fixed order: load the key store, then build the SSL context and pool, then
	 * the client. Failures in certificate loading or SSL setup are rethrown as
	 * RemoteAccessorException.
	 */
	private HttpClient doCreateSafeHttpClient(DoubleTrust clientTrust, CookieStore cookieStore) {
		CloseableHttpClient httpclient = null;
		InputStream instream = null;
		KeyStore keyStore = null;
		PoolingHttpClientConnectionManager cm = null;
		// 仅在提供客户端证书时加载
		if (clientTrust != null) {
			try {
				instream = new ClassPathResource(clientTrust.getCerFilepath()).getInputStream();
				keyStore = KeyStore.getInstance("PKCS12");
				// The same password opens the PKCS12 file here and the private key inside it
				// below.
				keyStore.load(instream, clientTrust.getPassword().toCharArray());
			} catch(Exception ex) {
				throw new RemoteAccessorException("加载证书错误: " + clientTrust.getCerFilepath(), ex);
			}
		}
		try {
			// Without a DoubleTrust the context carries no client key material.
			SSLContext sslcontext = clientTrust != null
					? SSLContexts.custom()
							.loadKeyMaterial(keyStore, clientTrust.getPassword().toCharArray())
							.build()
					: SSLContexts.custom().build();
			 // 创建SSL套接字工厂
	        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
	                sslcontext, new String[] { "TLSv1", "TLSv1.1", "TLSv1.2" }, null,
	                HttpsSupport.getDefaultHostnameVerifier());
	        // 创建SocketConfig
	        SocketConfig socketConfig = SocketConfig.custom()
	                .setSoTimeout(Timeout.ofSeconds(10))
	                .build();
	        // 创建连接管理器
	        cm = PoolingHttpClientConnectionManagerBuilder.create()
	                .setDefaultSocketConfig(socketConfig)
	                .setSSLSocketFactory(sslsf)
	                .build();
	        // Up to 128 connections per route and 512 in total across the pool.
	        cm.setDefaultMaxPerRoute(128);
			cm.setMaxTotal(512);
		} catch (Exception ex) {
			throw new RemoteAccessorException("SSLContext 异常: " + ex.getMessage(), ex);
		}
		if (clientTrust != null) {
			try {
				httpclient = HttpClients
						.custom()
						.setConnectionManager(cm)
						.setDefaultCookieStore(cookieStore)
						.build();
						
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			} finally {
				try {
					// instream is non-null here because the certificate branch above either opened
					// it or threw.
					instream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			// With no DoubleTrust, a cookie store is attached only when one is given.
			if (cookieStore != null) {
				httpclient = HttpClients
						.custom()
						.setConnectionManager(cm)
						.setDefaultCookieStore(cookieStore)
						.build();
			} else {
				httpclient = HttpClients
						.custom()
						.setConnectionManager(cm)
						.build();
			}
		}
		return httpclient;
	}
	/**
	 * Adds one pair per map entry, in the map's iteration order; a null map throws
	 * NullPointerException.
	 */
	public static List<NameValuePair> doTranslatePairs(Map<String, String> simpleData) {
		List<NameValuePair> pair = new ArrayList<>();
		for (Map.Entry<String, String> entry : simpleData.entrySet()) {
			pair.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		return pair;
	}


	/**
	 * Sends the whole JSON text as the value of a single form field named by
	 * RemoteAccessor.DEFALUT_FORM_DATA_NAME.
	 */
	public static List<NameValuePair> doTranslatePairs(String json) {
		List<NameValuePair> pair = new ArrayList<>();
		pair.add(new BasicNameValuePair(RemoteAccessor.DEFALUT_FORM_DATA_NAME, json));
		return pair;
	}


	/**
	 * Does not pass this instance's client along; the accessor only receives the URL, coder and
	 * trust settings.
	 */
	public RemoteAccessor getNewRemoteAccessor(String remoteURL, AbstractByteCoder contentCoder, DoubleTrust doubleTrust) {
		RemoteAccessor remoteAccessor = new DefaultRemoteAccessor();
		remoteAccessor.setBaseUrl(remoteURL);
		remoteAccessor.setContentEncoder(contentCoder);
		remoteAccessor.setDoubleTrust(doubleTrust);
		return remoteAccessor;
	}
}
