/*
 * Opens input streams from Spring InputStreamSource objects, including classpath resources,
 * turning the checked IOException into a RuntimeException so callers need no try block.
 */
package com.soldadex.sso.client.support;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.InputStreamSource;

public class InputStreamSourceUtil {
	
	/**
	 * 根据{@link InputStreamSource}获取{@link InputStream},如果转换异常，将抛出RuntimeException
	 * @param inputStreamSource
	 * @return
	 */
	public static InputStream getInputStream(InputStreamSource inputStreamSource){
		try {
			return inputStreamSource.getInputStream();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
	}
	
	/**
	 * 获取classpath下指定路径的资源
	 * @param path
	 * @return
	 */
	public static InputStream getClassPathInputStream(String path){
		// The path is resolved by ClassPathResource; a missing resource surfaces as a
		// RuntimeException wrapping the IOException.
		ClassPathResource inputStreamSource = new ClassPathResource(path);
		return getInputStream(inputStreamSource);
	}

}
