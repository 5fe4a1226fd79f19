/*
 * Stand-in for the SIP engine's Address (org.linphone.core): a SIP address such as
 * "Display Name" <sip:user@domain:port;transport=tcp>, parsed and printed in memory.
 */
package org.linphone.core;

public class Address {
    private String displayName;
    private String scheme = "sip";
    private String username;
    private String domain;
    private int port;
    private String params = "";

    Address(String displayName, String username, String domain, int port) {
        this.displayName = displayName;
        this.username = username;
        this.domain = domain;
        this.port = port;
    }

    /** Parses "[\"Name\"] <sip:[user@]domain[:port][;params]>" or "sip:..."; null when it is no SIP URI. */
    static Address parse(String text) {
        if (text == null) return null;
        String s = text.trim();
        String name = null;
        int lt = s.indexOf('<');
        if (lt >= 0 && s.endsWith(">")) {
            name = s.substring(0, lt).trim();
            if (name.startsWith("\"") && name.endsWith("\"") && name.length() >= 2) name = name.substring(1, name.length() - 1);
            if (name.isEmpty()) name = null;
            s = s.substring(lt + 1, s.length() - 1).trim();
        }
        String scheme;
        if (s.startsWith("sip:")) scheme = "sip";
        else if (s.startsWith("sips:")) scheme = "sips";
        else return null;
        s = s.substring(scheme.length() + 1);
        String params = "";
        // Only ';' parameters are split off, kept verbatim; URI headers after '?' are not parsed,
        // unlike the engine, so they stay in the domain or the parameters.
        int semi = s.indexOf(';');
        if (semi >= 0) {
            params = s.substring(semi);
            s = s.substring(0, semi);
        }
        String user = null;
        int at = s.lastIndexOf('@');
        if (at >= 0) {
            user = s.substring(0, at);
            s = s.substring(at + 1);
        }
        int port = 0;
        int colon = s.lastIndexOf(':');
        if (colon >= 0 && !s.endsWith("]")) {
            try {
                port = Integer.parseInt(s.substring(colon + 1));
            } catch (NumberFormatException e) {
                return null;
            }
            s = s.substring(0, colon);
        }
        if (s.isEmpty()) return null;
        Address a = new Address(name, user, s, port);
        a.scheme = scheme;
        a.params = params;
        return a;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getUsername() {
        return username;
    }

    public String getDomain() {
        return domain;
    }

    public int getPort() {
        return port;
    }

    /** The URI alone, e.g. sip:201@pbx.example:5060;transport=tcp. */
    public String asStringUriOnly() {
        StringBuilder b = new StringBuilder(scheme).append(':');
        if (username != null) b.append(username).append('@');
        b.append(domain);
        if (port > 0) b.append(':').append(port);
        return b.append(params).toString();
    }

    /** The URI with the display name in front, when there is one. */
    public String asString() {
        if (displayName == null) return asStringUriOnly();
        return "\"" + displayName + "\" <" + asStringUriOnly() + ">";
    }

    @Override
    public String toString() {
        return asString();
    }
}
