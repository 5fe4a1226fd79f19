// Stand-in for the Microsoft Authentication Library (MSAL, com.microsoft.identity.client), which signs in through a
// browser and Microsoft Entra ID. Called members only; see PublicClientApplication for what the stand-in does.
package com.microsoft.identity.client.exception;

public class MsalUiRequiredException extends MsalException {
    public MsalUiRequiredException(String errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}
