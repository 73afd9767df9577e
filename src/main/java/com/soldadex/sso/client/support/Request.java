/*
 * Sends a map of fields as a form-encoded POST body and returns the status and body text as a
 * Response. Set url and fields before calling execute, and each call opens a new connection.
 */
package com.soldadex.sso.client.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 以表单方式(UTF-8)POST请求
 */
public class Request {

	private String url;

	private Map<String, Object> fields;

	public void setUrl(String url) {
		this.url = url;
	}

	public void setFields(Map<String, Object> fields) {
		this.fields = fields;
	}

	public Response execute() {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			// Closing the output stream completes the body before getResponseCode sends the
			// request and waits for the reply.
			try (OutputStream out = connection.getOutputStream()) {
				out.write(QueryStringUtil.mapToQueryString(fields).getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// Statuses of 400 and above read the error stream because getInputStream throws for
			// them, and a null error stream leaves the body empty.
			try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
				if (null != in) {
					IoUtil.write(in, body);
				}
			}
			return new Response(status, new String(body.toByteArray(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			// Any IO failure in connecting, writing or reading becomes an unchecked exception
			// naming the URL.
			throw new RuntimeException("request " + url + " failed: " + e, e);
		}
	}
}
