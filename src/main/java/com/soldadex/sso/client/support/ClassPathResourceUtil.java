/*
 * Loads a classpath resource through Spring's ClassPathResource and returns its whole content as a
 * string.
 */
package com.soldadex.sso.client.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

public class ClassPathResourceUtil {

	
	private static final Logger log = LoggerFactory.getLogger(ClassPathResourceUtil.class);
	
	/**
	 * 读取classpath下指定名称路径的资源内容
	 * @param path
	 * @return
	 */
	public static String readClassPathResource(String path){
		try {
			ClassPathResource classPathResource = new ClassPathResource(path);
			InputStream inputStream = getInputStream(classPathResource);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			IoUtil.write(inputStream, outputStream);
			// The bytes are decoded with the platform default charset, since no charset is given.
			return new String(outputStream.toByteArray());
		} catch (Throwable e) {
			// Any failure, including a missing resource wrapped by getInputStream, is logged and
			// turned into the literal string "[null]" rather than a thrown exception or null.
			log.error("readCodeVersion, path=" + path + ", error " + e + ", return  null");
			return "[null]";
		}
	}

	
	public static InputStream getInputStream(ClassPathResource classPathResource){
		try {
			return classPathResource.getInputStream();
		}catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
