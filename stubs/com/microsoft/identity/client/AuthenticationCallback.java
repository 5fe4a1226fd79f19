// Stand-in for the Microsoft Authentication Library (MSAL, com.microsoft.identity.client), which signs in through a
// browser and Microsoft Entra ID. Called members only; see PublicClientApplication for what the stand-in does.
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface AuthenticationCallback {
    void onSuccess(IAuthenticationResult authenticationResult);

    void onError(MsalException exception);

    void onCancel();
}
