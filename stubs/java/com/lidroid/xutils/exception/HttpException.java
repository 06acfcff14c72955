// Stand-in for xUtils 2's HttpException (no reachable registry serves xUtils).
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
	public HttpException(Throwable cause) {
		super(cause);
	}
}
