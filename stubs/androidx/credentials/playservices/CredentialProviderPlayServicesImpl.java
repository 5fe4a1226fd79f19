// Stand-in for the Google Play services credential provider (androidx.credentials:credentials-play-services-auth),
// which needs Google Play services on the device. androidx.credentials finds this class through the manifest
// meta-data androidx.credentials.CREDENTIAL_PROVIDER_KEY of CredentialProviderMetadataHolder.
// "Sign in with Google": the account is the first Android account of type "com.google" (AccountManager); the
// credential's ID token is an unsigned JWT whose payload names that account's email. No account: the user
// cancelled the account chooser (GetCredentialCancellationException).
package androidx.credentials.playservices;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

public class CredentialProviderPlayServicesImpl implements CredentialProvider {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private final Context context;

    public CredentialProviderPlayServicesImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean isAvailableOnDevice() {
        // Always true in this stub; the library's provider reports availability only when Google
        // Play services is usable on the device.
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                Executor executor,
                                CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        String serverClientId = null;
        for (CredentialOption option : request.getCredentialOptions()) {
            if (option instanceof GetSignInWithGoogleOption) {
                serverClientId = ((GetSignInWithGoogleOption) option).getServerClientId();
            } else if (option instanceof GetGoogleIdOption) {
                serverClientId = ((GetGoogleIdOption) option).getServerClientId();
            }
        }
        if (serverClientId == null) {
            executor.execute(() -> callback.onError(new NoCredentialException("No Google sign-in option in the request")));
            return;
        }
        // The account is taken from AccountManager with no chooser; the library shows Google's
        // account selection UI instead.
        Account[] accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        if (accounts.length == 0) {
            executor.execute(() -> callback.onError(new GetCredentialCancellationException("The user cancelled the selector")));
            return;
        }
        String email = accounts[0].name;
        long now = System.currentTimeMillis() / 1000;
        String idToken;
        try {
            idToken = jwt(new JSONObject()
                    .put("iss", "https://accounts.google.com")
                    .put("aud", serverClientId)
                    .put("sub", email)
                    .put("email", email)
                    .put("email_verified", true)
                    .put("iat", now)
                    .put("exp", now + 3600));
        } catch (Exception e) {
            executor.execute(() -> callback.onError(new NoCredentialException(e.toString())));
            return;
        }
        GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                .setId(email)
                .setIdToken(idToken)
                .build();
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
    }

    /** An unsigned JWT: base64url header and payload, empty signature. */
    static String jwt(JSONObject payload) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor,
                                   CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        // This stub rejects every create request; the library's provider can save passwords and
        // passkeys.
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Not supported by this provider")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
                                  Executor executor,
                                  CredentialManagerCallback<Void, ClearCredentialException> callback) {
        // Succeeds without clearing anything in this stub; the library's provider clears the
        // stored sign-in state.
        executor.execute(() -> callback.onResult(null));
    }
}
