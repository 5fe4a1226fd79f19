/*
 * Runs an interactive sign-in through the MSAL library and reports the outcome to a
 * caller-supplied MSALAuthenticationCallback. A single shared instance is used. On the first call,
 * the multiple-account client application is created asynchronously from the raw msal_config
 * resource and kept in a static field. The same method is then called again, and this time it
 * starts the token request with Constants.SCOPES from the given activity. Creation failures and
 * sign-in outcomes all reach the caller through the same callback interface.
 */
package org.linphone.setup;

import android.app.Activity;
import android.util.Log;

import com.microsoft.identity.client.AcquireTokenParameters;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;
import com.belribex.R;

import java.util.Arrays;

public class AuthenticationManager {
    private static final String TAG = "AuthenticationManager";

    private static AuthenticationManager INSTANCE = null;
    /**
     * Stays null until the asynchronous creation succeeds, then is reused by every later call on
     * any instance.
     */
    private static IMultipleAccountPublicClientApplication mMultipleAccountApp;

    private AuthenticationManager(){
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized AuthenticationManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AuthenticationManager();
        }
        return INSTANCE;
    }

    /**
     * Takes one of two paths: if the client application already exists it requests a token at
     * once; otherwise it creates the application first, and the request starts from the creation
     * callback.
     */
    public void callAcquireToken(final Activity activity, final MSALAuthenticationCallback authenticationCallback) {
        if (mMultipleAccountApp != null) {
            AcquireTokenParameters parameters = new AcquireTokenParameters.Builder()
                    .withCallback(getAuthInteractiveCallback(authenticationCallback))
                    .startAuthorizationFromActivity(activity)
                    .withScopes(Arrays.asList(Constants.SCOPES))
                    .build();


            // Returns before sign-in completes; the outcome arrives later through the callback
            // built by getAuthInteractiveCallback.
            mMultipleAccountApp.acquireToken(parameters);
        } else {
            // Creates a MultipleAccountPublicClientApplication object with the R.raw.msal_config configuration file
            PublicClientApplication.createMultipleAccountPublicClientApplication(activity,
                    R.raw.msal_config,
                    new IPublicClientApplication.IMultipleAccountApplicationCreatedListener() {
                        @Override
                        public void onCreated(IMultipleAccountPublicClientApplication application) {
                            // The application is stored before the recursive call, so that call
                            // takes the token-request branch instead of creating another
                            // application.
                            mMultipleAccountApp = application;
                            callAcquireToken(activity, authenticationCallback);
                        }

                        @Override
                        public void onError(MsalException exception) {
                            // A creation failure is reported through the same onError as a sign-in
                            // failure, and no token request is made.
                            authenticationCallback.onError(exception);
                        }
                    });
        }

    }

    /**
     * Callback used for interactive request.
     */
    private AuthenticationCallback getAuthInteractiveCallback(final MSALAuthenticationCallback callback) {
        // Logs each of the three outcomes and passes the result, exception or cancellation on to
        // the caller's callback unchanged.
        return new AuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                Log.d(TAG, "Successfully authenticated");
                callback.onSuccess(authenticationResult);
            }

            @Override
            public void onError(MsalException exception) {
            /* Failed to acquireToken */
                Log.d(TAG, "Authentication failed: " + exception.toString());
                callback.onError(exception);
            }

            @Override
            public void onCancel() {
                /* User canceled the authentication */
                Log.d(TAG, "User cancelled login.");
                callback.onCancel();
            }
        };
    }
}
