/*
 * Sends synchronous HTTP requests for RemoteSyncTask and returns the response body as text, or
 * null when nothing usable comes back. Each requestForData variant first picks a client: the
 * shared one from HttpUtils, or, once doubleTrust is set, a two-way-trust client created on first
 * use and cached for later calls. A request with no form map and no JSON text becomes a GET;
 * otherwise its body carries URL-encoded form pairs or the JSON text, encrypted when a content
 * coder is set. A 200 body is un-gzipped by getInputStream, decrypted, then decoded as a string.
 */
package com.dornemex.remote.support;

import com.dornemex.infrastructure.utils.FileCopyUtils;
import com.dornemex.infrastructure.utils.JsonUtils;
import com.dornemex.infrastructure.utils.StringUtils;
import com.dornemex.remote.DoubleTrust;
import com.dornemex.remote.RemoteAccessor;
import com.dornemex.remote.RemoteAccessorException;
import com.dornemex.remote.RemoteSyncTask;
import com.dornemex.remote.ResultData;
import com.dornemex.remote.util.HttpUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.hc.client5.http.ClientProtocolException;
import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.util.Timeout;

/**
 * Http同步调用访问
 * 
 */
public class HttpRemoteTask<T> extends RemoteSyncTask<T> {

	/**
	 * Created lazily by whichever request method runs first with doubleTrust set, then reused by
	 * all three; calling setDoubleTrust again afterwards does not replace this cached client.
	 */
	private CloseableHttpClient httpDoubleClient = null;

	/** 读取超时，默认60秒 */
	private Timeout httpReadTimeout = Timeout.ofSeconds(60);

	private DoubleTrust doubleTrust;

	/**
	 * Built from the initial 60-second read timeout at construction; the other two limits are 1
	 * second to lease a pooled connection and 30 seconds to connect.
	 */
	private RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(Timeout.ofSeconds(1))
			.setConnectTimeout(Timeout.ofSeconds(30)).setResponseTimeout(httpReadTimeout).build();

	private final Charset UTF8_CHAR_SET = Charset.forName("UTF-8");

	public Timeout getHttpReadTimeout() {
		return httpReadTimeout;
	}

	public void setHttpReadTimeout(Timeout httpReadTimeout) {
		this.httpReadTimeout = httpReadTimeout;
		// The config is rebuilt from a copy so the lease and connect timeouts are kept and only
		// the response timeout changes; assigning the field alone would leave requests on the old
		// timeout.
		this.requestConfig = RequestConfig.copy(requestConfig).setResponseTimeout(httpReadTimeout).build();
	}

	public void setDoubleTrust(DoubleTrust doubleTrust) {
		this.doubleTrust = doubleTrust;
	}

	@Override
	protected String requestForData(Map<String, String> simpleData, String url, String jsonParams, String methodType,
			String contentType, Map<String, String> header) throws RemoteAccessorException {
		boolean methodOfPost = true;
		CloseableHttpResponse response = null;

		// 请求工厂
		CloseableHttpClient httpClient = null;
		if (doubleTrust == null) {
			httpClient = (CloseableHttpClient) HttpUtils.getInstance().getHttpClient();
		} else {
			if (httpDoubleClient == null) {
				httpDoubleClient = (CloseableHttpClient) HttpUtils.getInstance().getHttpDoubleTrustClient(doubleTrust,
						null);
				logger.debug(".............创建了一个https连接：" + doubleTrust);
			}
			httpClient = httpDoubleClient;
		}
		HttpGet reqGet = null;
		HttpUriRequestBase request = null;
		try {
			// GET is chosen either on request or when there is nothing to send, so a "PUT" call
			// with a null form map and empty JSON still goes out as a GET.
			if ((methodType != null && methodType.equals("GET"))
					|| (simpleData == null && (jsonParams == null || jsonParams.equals("")))) {
				methodOfPost = false;
				reqGet = new HttpGet(url);
				reqGet.setConfig(requestConfig);
				if (StringUtils.isNotEmpty(contentType)) {
					reqGet.setHeader("Content-Type", contentType);
				}
				addHeader(header, reqGet);
				response = httpClient.execute(reqGet);
			} else {
				if (methodType != null) {
					if (methodType.equals("POST")) {
						request = new HttpPost(url);
					} else if (methodType.equals("PUT")) {
						request = new HttpPut(url);
					} else if (methodType.equals("DELETE")) {
						request = new HttpDelete(url);
					} else {
						// Thrown inside the try, so the catch-all below wraps it in a
						// RemoteAccessorException.
						throw new IllegalArgumentException("不支持的请求方法：" + methodType);
					}
				} else {// 未指定方法时默认POST
					request = new HttpPost(url);
				}
				request.setConfig(requestConfig);
				if (StringUtils.isNotEmpty(contentType)) {
					request.setHeader("Content-Type", contentType);
				}
				addHeader(header, request);

				if (simpleData != null) {
					request.setEntity(new UrlEncodedFormEntity(HttpUtils.doTranslatePairs(simpleData), UTF8_CHAR_SET));
				}
				// Runs after the form entity is set, so when both a form map and JSON text are
				// given the JSON body replaces the form body.
				if (StringUtils.isNotEmpty(jsonParams)) {
					if (getContentCoder() != null) {// 对json内容加密
						byte[] byteParams = jsonParams.getBytes("UTF-8");
						// The encrypted bytes are turned into a String with the platform default
						// charset, then sent as a UTF-8 string entity.
						String enString = new String(getContentCoder().encrypt(byteParams));
						logger.debug("---reuqest-----" + enString);
						request.setEntity(new StringEntity(enString, UTF8_CHAR_SET));
					} else {
						request.setEntity(new StringEntity(jsonParams, UTF8_CHAR_SET));
					}
				}
				response = httpClient.execute(request);
			}
			// Only 200 counts as success; any other code, 201 and 204 included, aborts the request
			// and yields null.
			int statusCode = response.getCode();
			if (statusCode == 200) {

				HttpEntity entity = response.getEntity();
				if (entity == null) {//如果远程返回空时
					return null;
				}
				// The whole body is gathered into one byte array because the coder encrypts and
				// decrypts complete arrays, not streams.
				byte[] result = FileCopyUtils.copyToByteArray(getInputStream(response, entity));
				if (getContentCoder() == null) {
					return new String(result, "UTF-8");
				} else {// 对内容进行解密
					byte[] descrypt = getContentCoder().decrypt(result);
					return new String(descrypt, "UTF-8");
				}
			} else {
				if (methodOfPost) {
					if (request != null) {
						request.abort();
					}
				} else {
					if (reqGet != null) {
						reqGet.abort();
					}
				}

				return null;
			}

		} catch (ClientProtocolException ce) {
			// This catch must come before the IOException one, since ClientProtocolException is a
			// subclass of IOException.
			throw new RemoteAccessorException("httpClient协议错误", ce);
		} catch (IOException ioe) {
			// remote异常，需要上抛
			throw new RemoteAccessorException("httpClient连接异常IO", ioe, true);
		} catch (Exception ex) {
			// Also wraps the unsupported-method error and any failure raised by the content coder.
			throw new RemoteAccessorException("httpClient请求转换结果错误：computeResult()", ex);
		}
	}

	/**
	 * setHeader replaces any earlier value of the same name, so a Content-Type in the map
	 * overrides the contentType argument.
	 */
	private void addHeader(Map<String, String> header, HttpUriRequestBase request) {
		if (header != null) {
			for (Map.Entry<String, String> entry : header.entrySet()) {
				request.setHeader(entry.getKey(), entry.getValue());
			}
		}

	}

	@Override
	protected String requestForData(Map<String, String> simpleData, String url, String jsonParams)
			throws RemoteAccessorException {
		boolean methodOfPost = true;
		CloseableHttpResponse response = null;

		// 请求工厂
		CloseableHttpClient httpClient = null;
		if (doubleTrust == null) {
			httpClient = (CloseableHttpClient) HttpUtils.getInstance().getHttpClient();
		} else {
			if (httpDoubleClient == null) {
				httpDoubleClient = (CloseableHttpClient) HttpUtils.getInstance().getHttpDoubleTrustClient(doubleTrust,
						null);
				logger.debug(".............创建了一个https连接：" + doubleTrust);
			}
			httpClient = httpDoubleClient;
		}
		try {
			HttpGet reqGet = null;
			HttpPost request = null;
			// Same GET-or-POST rule as above without a methodType: no form map and empty JSON
			// means GET, anything else is always POST.
			if (simpleData == null && (jsonParams == null || jsonParams.equals(""))) {
				methodOfPost = false;
				reqGet = new HttpGet(url);
				reqGet.setConfig(requestConfig);
				response = httpClient.execute(reqGet);
			} else {
				request = new HttpPost(url);
				request.setConfig(requestConfig);
				// A form map wins here and the JSON text is ignored, unlike the seven-argument
				// variant where JSON replaces the form.
				if (simpleData != null) {
					request.setEntity(new UrlEncodedFormEntity(HttpUtils.doTranslatePairs(simpleData), UTF8_CHAR_SET));
				} else {
					if (getContentCoder() != null) {// 对json内容加密
						byte[] byteParams = jsonParams.getBytes("UTF-8");
						String enString = new String(getContentCoder().encrypt(byteParams));
						logger.debug("---reuqest-----" + enString);
						request.setEntity(new StringEntity(enString, UTF8_CHAR_SET));
					} else {
						request.setEntity(new StringEntity(jsonParams, UTF8_CHAR_SET));
					}
				}

				response = httpClient.execute(request);
			}
			int statusCode = response.getCode();
			if (statusCode == 200) {

				HttpEntity entity = response.getEntity();
				if (entity != null) {
					byte[] result = FileCopyUtils.copyToByteArray(getInputStream(response, entity));
					if (getContentCoder() == null) {
						// Decodes with the platform default charset, whereas the seven-argument
						// variant decodes as UTF-8.
						return new String(result);
					} else {// 对内容进行解密
						byte[] descrypt = getContentCoder().decrypt(result);
						return new String(descrypt);
					}
				} else {
					return null;
				}
			} else if (statusCode > 200 && statusCode <= 507) {
				Map<String, Object> extendData = new HashMap<String, Object>();
				extendData.put("code", statusCode);
				// Stores the Header object itself, which is null when the response has no Location
				// header.
				extendData.put("location", response.getFirstHeader("Location"));
				// 读完响应体，释放连接回连接池
				EntityUtils.consume(response.getEntity());

				// The RESPONSE_EXT_ID prefix marks the result as extended data; for a 302 the
				// string is that prefix followed by JSON holding code 302 and the Location header.
				return RemoteAccessor.RESPONSE_EXT_ID + JsonUtils.objectToJsonString(extendData);
			} else {
				if (methodOfPost) {
					request.abort();
					logger.error("服务调用完成，但返回错误代码：" + statusCode);
				} else {
					reqGet.abort();
					logger.error("服务调用完成，但返回错误代码：" + statusCode);
				}

				return null;
			}

		} catch (ClientProtocolException ce) {
			throw new RemoteAccessorException("httpClient协议错误", ce);
		} catch (IOException ioe) {
			// remote异常，需要上抛
			throw new RemoteAccessorException("httpClient连接异常IO", ioe, true);
		} catch (Exception ex) {
			throw new RemoteAccessorException("httpClient请求转换结果错误：computeResult()", ex);
		}
	}

	@Override
	protected ResultData requestForDataAndCookie(Map<String, String> simpleData, String url, String jsonParams,
			CookieStore cookieStore) throws RemoteAccessorException {
		boolean methodOfPost = true;
		CloseableHttpResponse response = null;
		ResultData resultData = new ResultData();
		// 请求工厂
		CloseableHttpClient httpClient = null;
		if (doubleTrust == null) {
			// Without two-way trust the cookie store is handed to HttpUtils on every call; with
			// it, the cached client keeps the store passed when it was first created.
			httpClient = (CloseableHttpClient) HttpUtils.getInstance().getHttpClientWithCookie(cookieStore);
		} else {
			if (httpDoubleClient == null) {
				httpDoubleClient = (CloseableHttpClient) HttpUtils.getInstance().getHttpDoubleTrustClient(doubleTrust,
						cookieStore);
				logger.debug(".............创建了一个https连接：" + doubleTrust);
			}
			httpClient = httpDoubleClient;
		}
		try {
			HttpGet reqGet = null;
			HttpPost request = null;
			if (simpleData == null && (jsonParams == null || jsonParams.equals(""))) {
				methodOfPost = false;
				reqGet = new HttpGet(url);
				reqGet.setConfig(requestConfig);
				response = httpClient.execute(reqGet);
			} else {
				request = new HttpPost(url);
				request.setConfig(requestConfig);
				if (simpleData != null) {
					request.setEntity(new UrlEncodedFormEntity(HttpUtils.doTranslatePairs(simpleData), UTF8_CHAR_SET));
				} else {
					if (getContentCoder() != null) {// 对json内容加密
						byte[] byteParams = jsonParams.getBytes("UTF-8");
						String enString = new String(getContentCoder().encrypt(byteParams));
						logger.debug("---reuqest-----" + enString);
						request.setEntity(new StringEntity(enString, UTF8_CHAR_SET));
					} else {
						request.setEntity(new StringEntity(jsonParams, UTF8_CHAR_SET));
					}
				}

				response = httpClient.execute(request);
			}
			int statusCode = response.getCode();
			if (statusCode == 200) {
				// The cookie store is attached only on a 200; every other outcome returns null
				// instead of a ResultData.
				resultData.setCookiestore(cookieStore);

				HttpEntity entity = response.getEntity();
				if (entity != null) {
					byte[] result = FileCopyUtils.copyToByteArray(getInputStream(response, entity));
					if (getContentCoder() == null) {
						resultData.setHtml(new String(result));
						return resultData;
					} else {// 对内容进行解密
						byte[] descrypt = getContentCoder().decrypt(result);
						resultData.setHtml(new String(descrypt));
						return resultData;
					}
				} else {
					return null;
				}

			} else {
				if (methodOfPost) {
					request.abort();
					logger.error("服务调用完成，但返回错误代码：" + statusCode);
				} else {
					reqGet.abort();
					logger.error("服务调用完成，但返回错误代码：" + statusCode);
				}

				return null;
			}

		} catch (ClientProtocolException ce) {
			throw new RemoteAccessorException("httpClient协议错误", ce);
		} catch (IOException ioe) {
			// remote异常，需要上抛
			throw new RemoteAccessorException("httpClient连接异常IO", ioe, true);
		} catch (Exception ex) {
			throw new RemoteAccessorException("httpClient请求转换结果错误：computeResult()", ex);
		}
	}

	@Override
	protected void responseEmpty() {
		logger.debug(".......同步http调用返回空数");

	}

	/**
	 * Only the first Content-Encoding header is checked, and it must equal "gzip" exactly. The
	 * magic-number test keeps a body that is labelled gzip but not actually compressed from
	 * failing in GZIPInputStream.
	 */
	private InputStream getInputStream(HttpResponse response, HttpEntity entity) throws Exception {
		InputStream is = entity.getContent();
		boolean gzip = false;
		if (response.containsHeader("Content-Encoding")) {
			String gzipStr = response.getHeaders("Content-Encoding")[0].getValue();
			gzip = gzipStr.equals("gzip");
		}
		if (gzip) {
			BufferedInputStream bis = new BufferedInputStream(is);
			// The mark of 2 bytes lets reset rewind past the two peeked bytes, so the stream is
			// read from its start afterwards.
			bis.mark(2);
			// 取前两个字节，得到gzip文件的魔术数
			byte[] header = new byte[2];
			int result = bis.read(header);
			// reset整个流，保证GZIPInputStream获取到完整数据
			bis.reset();
			int headerData = getShort(header);
			// A body shorter than two bytes leaves the unread slots at 0, so the value cannot
			// match and the stream is returned uncompressed.
			if (result != -1 && headerData == 0x1f8b) {
				is = new GZIPInputStream(bis);
			} else {
				is = bis;
			}
		}
		return is;
	}

	private int getShort(byte[] data) {
		// Bytes 0x1f and 0x8b give (0x1f << 8) | 0x8b = 0x1f8b; the mask is needed because 0x8b is
		// the negative byte -117, whose sign extension would otherwise set the high bits.
		return (data[0] << 8) | (data[1] & 0xFF);
	}
}
