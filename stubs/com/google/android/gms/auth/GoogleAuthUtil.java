// Stand-in for Google sign-in's GoogleAuthUtil: issues a bearer token for an account that Android's
// AccountManager holds, as the device's sign-in service would; the Drive stand-in accepts these tokens.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleAuthUtil {
	private static final Map<String, String> TOKENS = new HashMap<>();

	public static synchronized String getToken(Context context, String accountName, String scope)
			throws GoogleAuthException {
		for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
			if (account.name.equals(accountName)) {
				String token = TOKENS.get(accountName);
				if (token == null) {
					token = UUID.randomUUID().toString();
					TOKENS.put(accountName, token);
				}
				return token;
			}
		}
		throw new GoogleAuthException("Unknown account " + accountName);
	}

	public static synchronized void clearToken(Context context, String token) {
		TOKENS.values().remove(token);
	}
}
