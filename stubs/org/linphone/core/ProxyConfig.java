/*
 * Stand-in for the SIP engine's ProxyConfig (org.linphone.core): one SIP account's settings and
 * its registration state, kept in memory. Changes made between edit() and done() take effect at
 * done(): an account in the core then registers again (or unregisters when registering is off).
 */
package org.linphone.core;

public class ProxyConfig {
    private CoreImpl core;
    private Address identityAddress;
    private String serverAddr;
    private String route;
    private String realm;
    private int expires = 3600;
    private boolean registerEnabled;
    private String contactParameters;
    private String contactUriParameters;
    private String dialPrefix;
    private boolean dialEscapePlus;
    private boolean pushNotificationAllowed;
    private Object userData;
    private RegistrationState state = RegistrationState.None;

    ProxyConfig() {
    }

    void setCore(CoreImpl core) {
        this.core = core;
    }

    void setState(RegistrationState state) {
        this.state = state;
    }

    public void edit() {
    }

    public void done() {
        if (core != null) core.register(this);
    }

    public RegistrationState getState() {
        return state;
    }

    public Core getCore() {
        return core;
    }

    public Address getIdentityAddress() {
        return identityAddress;
    }

    public void setIdentityAddress(Address identityAddress) {
        this.identityAddress = identityAddress;
    }

    /** The domain of the identity address. */
    public String getDomain() {
        return identityAddress == null ? null : identityAddress.getDomain();
    }

    public String getServerAddr() {
        return serverAddr;
    }

    /**
     * Any string is stored as given, with no parsing; the engine's setter parses the server
     * address and rejects one it cannot read.
     */
    public void setServerAddr(String serverAddr) {
        this.serverAddr = serverAddr;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public int getExpires() {
        return expires;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    public boolean registerEnabled() {
        return registerEnabled;
    }

    public void enableRegister(boolean enable) {
        this.registerEnabled = enable;
    }

    public String getContactParameters() {
        return contactParameters;
    }

    public void setContactParameters(String contactParameters) {
        this.contactParameters = contactParameters;
    }

    public String getContactUriParameters() {
        return contactUriParameters;
    }

    public void setContactUriParameters(String contactUriParameters) {
        this.contactUriParameters = contactUriParameters;
    }

    public String getDialPrefix() {
        return dialPrefix;
    }

    public void setDialPrefix(String dialPrefix) {
        this.dialPrefix = dialPrefix;
    }

    public boolean getDialEscapePlus() {
        return dialEscapePlus;
    }

    public void setDialEscapePlus(boolean dialEscapePlus) {
        this.dialEscapePlus = dialEscapePlus;
    }

    public boolean isPushNotificationAllowed() {
        return pushNotificationAllowed;
    }

    public void setPushNotificationAllowed(boolean allowed) {
        this.pushNotificationAllowed = allowed;
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }
}
