/*
 * Stand-in for the host's web services client: the signed-in session, its values, its server
 * attributes, its cookie and the locator of the server's services.
 */
package com.tarantella.tta.webservices.client.views;

import com.tarantella.tta.webservices.UserServer;

import java.util.HashMap;
import java.util.Map;

public class SessionBean {
    private final UserServer locator;
    private final String cookie;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, String> attributes = new HashMap<>();

    public SessionBean(UserServer locator, String cookie) {
	this.locator = locator;
	this.cookie = cookie;
    }

    public Object getValue(String name) { return values.get(name); }

    public void putValue(String name, Object value) { values.put(name, value); }

    public String getAttribute(String set, String name) { return attributes.get(set + "/" + name); }

    public void setAttribute(String set, String name, String value) { attributes.put(set + "/" + name, value); }

    public String getSessionCookie() { return cookie; }

    public UserServer getLocator() { return locator; }
}
