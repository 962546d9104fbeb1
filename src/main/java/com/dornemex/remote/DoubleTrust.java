/*
 * Plain holder for a client certificate file and its password; the default accessor passes it
 * unchanged to each HTTP task it creates.
 */
package com.dornemex.remote;

/**
 * 双向安全连接（客户端证书）参数
 */
public class DoubleTrust {
	// classpath下的PKCS12证书文件路径
	private String cerFilepath;
	// 证书密码
	private String password;

	public String getCerFilepath() {
		return cerFilepath;
	}

	public void setCerFilepath(String cerFilepath) {
		this.cerFilepath = cerFilepath;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
