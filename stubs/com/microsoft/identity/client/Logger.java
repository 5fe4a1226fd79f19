// Stand-in for the Microsoft Authentication Library (MSAL, com.microsoft.identity.client), which signs in through a
// browser and Microsoft Entra ID. Called members only; see PublicClientApplication for what the stand-in does.
package com.microsoft.identity.client;

public class Logger {
    private static final Logger INSTANCE = new Logger();
    private boolean enablePII;

    public static Logger getInstance() {
        return INSTANCE;
    }

    public void setEnablePII(boolean enablePII) {
        this.enablePII = enablePII;
    }
}
