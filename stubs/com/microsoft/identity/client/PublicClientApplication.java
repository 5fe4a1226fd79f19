// Stand-in for the Microsoft Authentication Library (MSAL, com.microsoft.identity.client), which signs in through a
// browser and Microsoft Entra ID. Here the interactive sign-in picks the first Android account of type
// "com.microsoft.workaccount" (AccountManager); with none, the user cancelled the flow (onCancel). The ID token and
// the access token are unsigned JWTs whose payload names the account's email (preferred_username and email). The
// configuration file (a raw resource) gives client_id, the ID token's audience; an unreadable file fails creation.
package com.microsoft.identity.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.exception.MsalClientException;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PublicClientApplication implements IMultipleAccountPublicClientApplication {
    public static final String ACCOUNT_TYPE = "com.microsoft.workaccount";

    private final Context context;
    private final String clientId;

    private PublicClientApplication(Context context, String clientId) {
        this.context = context.getApplicationContext();
        this.clientId = clientId;
    }

    public static void createMultipleAccountPublicClientApplication(
            Context context, int configFileResourceId,
            IPublicClientApplication.IMultipleAccountApplicationCreatedListener listener) {
        // The listener is called back through the main looper, so it runs only once that looper is
        // let run, as the tests do with settle.
        Handler main = new Handler(Looper.getMainLooper());
        String clientId;
        try (InputStream in = context.getResources().openRawResource(configFileResourceId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            String text = out.toString("UTF-8").trim();
            clientId = text.isEmpty() ? "" : new JSONObject(text).optString("client_id", "");
        } catch (Exception e) {
            main.post(() -> listener.onError(new MsalClientException("invalid_configuration_file", e.toString())));
            return;
        }
        PublicClientApplication application = new PublicClientApplication(context, clientId);
        main.post(() -> listener.onCreated(application));
    }

    @Override
    public void acquireToken(AcquireTokenParameters parameters) {
        // The activity in the parameters is ignored in this stub; MSAL starts its interactive
        // browser sign-in from that activity, while here the result only waits for the main
        // looper.
        new Handler(Looper.getMainLooper()).post(() -> {
            Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
            if (accounts.length == 0) {
                parameters.callback.onCancel();
                return;
            }
            String email = accounts[0].name;
            long now = System.currentTimeMillis() / 1000;
            String idToken;
            String accessToken;
            try {
                idToken = jwt(new JSONObject()
                        .put("iss", "https://login.microsoftonline.com/common/v2.0")
                        .put("aud", clientId)
                        .put("sub", email)
                        .put("preferred_username", email)
                        .put("email", email)
                        .put("iat", now)
                        .put("exp", now + 3600));
                accessToken = jwt(new JSONObject()
                        .put("iss", "https://login.microsoftonline.com/common/v2.0")
                        .put("upn", email)
                        .put("email", email)
                        .put("scp", parameters.scopes == null ? "" : String.join(" ", parameters.scopes))
                        .put("iat", now)
                        .put("exp", now + 3600));
            } catch (Exception e) {
                parameters.callback.onError(new MsalClientException("unknown_error", e.toString()));
                return;
            }
            IAccount account = new IAccount() {
                @Override
                public String getIdToken() {
                    return idToken;
                }

                @Override
                public String getUsername() {
                    return email;
                }
            };
            parameters.callback.onSuccess(new IAuthenticationResult() {
                @Override
                public String getAccessToken() {
                    return accessToken;
                }

                @Override
                public IAccount getAccount() {
                    return account;
                }
            });
        });
    }

    /** An unsigned JWT: base64url header and payload, empty signature. */
    private static String jwt(JSONObject payload) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }
}
