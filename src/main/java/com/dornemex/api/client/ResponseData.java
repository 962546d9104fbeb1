package com.dornemex.api.client;

/**
 * 请求执行成功后的回调，由调用方实现
 */
public interface ResponseData<T> {

	/**
	 * 把远程返回的文本转换为结果
	 * 
	 * @param data
	 *            远程返回的文本
	 * @return
	 */
	T computeResult(String data);
}
