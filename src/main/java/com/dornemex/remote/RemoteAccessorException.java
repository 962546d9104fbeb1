/*
 * Unchecked wrapper for remote call failures. The two-argument constructor marks the failure as
 * not a connection error, and isConnectError lets callers tell IO failures apart.
 */
package com.dornemex.remote;

/**
 * 远程访问异常
 */
public class RemoteAccessorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	// 是否为连接（IO）异常
	private final boolean connectError;

	public RemoteAccessorException(String message, Throwable cause) {
		this(message, cause, false);
	}

	public RemoteAccessorException(String message, Throwable cause, boolean connectError) {
		super(message, cause);
		this.connectError = connectError;
	}

	public boolean isConnectError() {
		return connectError;
	}
}
