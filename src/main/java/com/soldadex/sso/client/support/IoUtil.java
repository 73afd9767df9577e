/*
 * Copies the rest of one stream into another in 4096-byte chunks.
 */
package com.soldadex.sso.client.support;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtil {

	/**
	 * 将输入流的全部内容写入输出流
	 */
	public static void write(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		// read returns -1 at end of stream; only the n bytes actually read are written, and
		// neither stream is flushed or closed.
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
	}
}
