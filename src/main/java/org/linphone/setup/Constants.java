/*
 * Holds the OpenID Connect scopes that AuthenticationManager requests during interactive sign-in.
 */
package org.linphone.setup;

public class Constants {
    public static final String[] SCOPES = {
            "openid",
            "profile"
    };
}
