// Stand-in for Google sign-in's GoogleAuthException: no Google sign-in service exists on this host.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
	public GoogleAuthException(String message) {
		super(message);
	}
}
