/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.soldadex.sso.client.support.exception;

public class AssertNotNullException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AssertNotNullException(String message) {
		super(message);
	}
}
