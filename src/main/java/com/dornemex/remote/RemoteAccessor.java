package com.dornemex.remote;

import com.dornemex.api.client.ResponseData;

import java.util.Map;

import org.apache.hc.client5.http.cookie.CookieStore;

/**
 * 远程访问接口
 * 
 */
public interface RemoteAccessor {

	/**
	 * 如果返回数据是扩展数据格式，前缀 RemoteAccessor.RESPONSE_EXT_ID，否则返回正常数据
	 */
	public static final String RESPONSE_EXT_ID = "ext//";

	/**
	 * 即json包装的post表单名称
	 */
	public static final String DEFALUT_FORM_DATA_NAME = "datas";

	/**
	 * 同步调用接口
	 * 
	 * @param url
	 *            完整url Rest服务的url
	 * @param simpleData
	 *            post表单数据
	 * @param jsonParams
	 *            json参数
	 * @param executeSuccess
	 *            执行成功后的回调
	 * @param <T>
	 */
	<T> T requestTextSync(String url, Map<String, String> simpleData, String jsonParams,
			ResponseData<T> executeSuccess);

	/**
	 * 同步调用接口，携带cookie <br/>
	 * 
	 * @param
	 * 
	 *            1)如果simpleData不为空，则表示普通的表单应用，若jsonParams有值，则也当作一个string简单处理。 2)
	 *            如果simpleData为空时，而jsonParams有值，则表示纯json传输
	 *            <p/>
	 *            <p/>
	 * @param url
	 *            完整url Rest服务的url
	 * @param simpleData
	 *            post表单数据
	 * @param jsonParams
	 *            json参数
	 * @param executeSuccess
	 *            执行成功后的回调
	 * @param <T>
	 * @param cookieStore
	 *            cookie存储
	 */
	<T> T requestTextSyncWithCookie(String url, Map<String, String> simpleData, String jsonParams,
			ResponseData<T> executeSuccess, CookieStore cookieStore);

	/**
	 * 同步delete请求
	 * 
	 * 
	 * @param url
	 * @param jsonParams
	 * @param header
	 * @param executeSuccess
	 * @param <T>
	 */
	<T> T requestSyncDelete(String url, String jsonParams, Map<String, String> header, ResponseData<T> executeSuccess);

	/**
	 * 同步put请求
	 * 
	 * @param url
	 * @param jsonParams
	 * @param header
	 * @param executeSuccess
	 * @param <T>
	 */
	<T> T requestSyncPut(String url, String jsonParams, Map<String, String> header, ResponseData<T> executeSuccess);

	/**
	 * 同步post请求
	 * 
	 * @param url
	 * @param jsonParams
	 * @param header
	 * @param executeSuccess
	 * @param <T>
	 */
	<T> T requestSyncPost(String url, String jsonParams, Map<String, String> header, ResponseData<T> executeSuccess);

	/**
	 * 同步调用接口 <br/>
	 * (非get的request请求)
	 * 
	 * @param url
	 *            完整url Rest服务的url
	 * @param jsonParams
	 *            json参数
	 * @param methodType
	 *            POST,PUT,DELETE等
	 * @param contentType
	 *            如：text/html;charset=UTF-8，text/html 普通文本；application/octet-stream 二进制流数据，
	 *            application/json json格式参数，application/xml xml格式参数
	 * @param header
	 *            header头
	 * @param executeSuccess
	 *            执行成功后的回调
	 */
	<T> T requestSyncWithoutGet(String url, String jsonParams, String methodType, String contentType,
			Map<String, String> header, ResponseData<T> executeSuccess);

	/**
	 * 同步调用接口
	 * 
	 * @param
	 * 
	 *            1)如果simpleData不为空，则表示普通的表单应用，若jsonParams有值，则也当作一个string简单处理。 2)
	 *            如果simpleData为空时，而jsonParams有值，则表示纯json传输
	 *            <p/>
	 *            <p/>
	 * @param url
	 *            完整url Rest服务的url
	 * @param simpleData
	 *            表单数据
	 * @param jsonParams
	 *            json参数
	 * @param methodType
	 *            POST,PUT,DELETE等
	 * @param contentType
	 *            如：text/html;charset=UTF-8，text/html 普通文本；application/octet-stream 二进制流数据，
	 *            application/json json格式参数，application/xml xml格式参数
	 * @param header
	 *            header头
	 * @param executeSuccess
	 *            执行成功后的回调
	 */
	<T> T requestSync(String url, Map<String, String> simpleData, String jsonParams, String methodType,
			String contentType, Map<String, String> header, ResponseData<T> executeSuccess);

	/**
	 * 设置内容加密
	 * 
	 * @param contentCoder
	 */
	void setContentEncoder(AbstractByteCoder contentCoder);

	/**
	 * 设置Base路径
	 * 
	 * @param url
	 */
	void setBaseUrl(String url);

	/**
	 * 双向安全连接
	 * 
	 * @param doubleTrust
	 */
	void setDoubleTrust(DoubleTrust doubleTrust);

}
