/*
 * Holds only an error message, which stays null after the empty constructor.
 */
package com.bradevel.tisane.util;

public class ResponseForm {
	public String error;
	public ResponseForm() {
	}
}
