/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.soldadex.sso.client.support.exception;

public class AssertNotEmptyException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AssertNotEmptyException(String message) {
		super(message);
	}
}
