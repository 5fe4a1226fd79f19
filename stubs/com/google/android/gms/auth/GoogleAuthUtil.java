// Stand-in for com.google.android.gms.auth.GoogleAuthUtil (play-services-auth), which asks Google Play services
// for an OAuth token. Here: the account must be an Android account of type "com.google" (AccountManager); the
// access token is an unsigned JWT naming the account's email and the scope.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                long now = System.currentTimeMillis() / 1000;
                try {
                    String payload = new JSONObject()
                            .put("iss", "https://accounts.google.com")
                            .put("sub", accountName)
                            .put("email", accountName)
                            .put("scope", scope)
                            .put("iat", now)
                            .put("exp", now + 3600)
                            .toString();
                    Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
                    return encoder.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                            + encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".";
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        }
        throw new IOException("Unknown account: " + accountName);
    }
}
