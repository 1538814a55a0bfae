/*
 * Checked exception that carries an int errcode alongside its message. HttpHelper raises it with
 * -2 for timeouts and -100 for other failures.
 */
package com.talnolia.client.android.seller.https;

/**
 * 网络访问异常: -2 超时, -4 返回码不是200, -100 其它网络异常
 */
public class HttpHelperException extends Exception {

	private static final long serialVersionUID = 1L;

	private int errcode;

	public HttpHelperException(int errcode, String msg) {
		super(msg);
		this.errcode = errcode;
	}

	public int getErrcode() {
		return errcode;
	}
}
