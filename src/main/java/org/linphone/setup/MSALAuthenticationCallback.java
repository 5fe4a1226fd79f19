/*
 * Receives the outcome of an interactive sign-in: the result on success, the exception on error,
 * or a cancellation.
 */
package org.linphone.setup;

import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;

public interface MSALAuthenticationCallback {
    void onSuccess(IAuthenticationResult authenticationResult);
    void onError(MsalException exception);
    void onCancel();
}
