// Stand-in for the Microsoft Authentication Library (MSAL, com.microsoft.identity.client), which signs in through a
// browser and Microsoft Entra ID. Called members only; see PublicClientApplication for what the stand-in does.
package com.microsoft.identity.client;

import android.app.Activity;

import java.util.List;

public class AcquireTokenParameters {
    final AuthenticationCallback callback;
    final Activity activity;
    final List<String> scopes;

    private AcquireTokenParameters(Builder builder) {
        callback = builder.callback;
        activity = builder.activity;
        scopes = builder.scopes;
    }

    public static class Builder {
        private AuthenticationCallback callback;
        private Activity activity;
        private List<String> scopes;

        public Builder withCallback(AuthenticationCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder startAuthorizationFromActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder withScopes(List<String> scopes) {
            this.scopes = scopes;
            return this;
        }

        public AcquireTokenParameters build() {
            return new AcquireTokenParameters(this);
        }
    }
}
