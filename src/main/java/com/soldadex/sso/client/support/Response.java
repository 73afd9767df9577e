/*
 * Immutable status and body pair built by Request.execute; only the body has a getter, and the
 * status appears only in toString.
 */
package com.soldadex.sso.client.support;

public class Response {

	private final int status;

	private final String body;

	public Response(int status, String body) {
		this.status = status;
		this.body = body;
	}

	public String getBody() {
		return body;
	}

	@Override
	public String toString() {
		return "Response{status=" + status + ", body=" + body + "}";
	}
}
