/*
 * Stand-in for the host's server: answers the user calls in memory, from a data file loaded at
 * start (stubs/users.properties shows its form). The session cookie is the name of the user who
 * calls; a user that the data does not hold is refused. It is also the locator that a
 * SessionBean hands out.
 */
package com.tarantella.tta.webservices;

import java.io.IOException;
import java.io.Reader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class UserServer implements ITarantellaUser {
    private final String systemScope;
    private final Map<String, Map<String, String>> prefs = new HashMap<>();
    private final Map<String, List<String[]>> passwords = new HashMap<>();

    public UserServer(Reader data) throws IOException {
	Properties p = new Properties();
	p.load(data);
	systemScope = p.getProperty("PASSCACHE_SCOPE");
	for (String user : p.getProperty("users").split(",\\s*")) {
	    prefs.put(user, new ConcurrentHashMap<>());
	    passwords.put(user, new ArrayList<>());
	}
	// <user>.pref.<name> and <user>.password.<n>
	for (String key : new TreeSet<>(p.stringPropertyNames())) {
	    String[] k = key.split("\\.", 3);
	    if (k.length == 3 && k[1].equals("pref")) {
		prefs.get(k[0]).put(k[2], p.getProperty(key));
	    } else if (k.length == 3) {
		passwords.get(k[0]).add(p.getProperty(key).split("\\|"));
	    }
	}
    }

    public ITarantellaUser getUser() {
	return this;
    }

    private Map<String, String> prefsOf(String cookie) throws RemoteException {
	Map<String, String> userPrefs = prefs.get(cookie);
	if (userPrefs == null) {
	    throw new RemoteException("Unknown user: " + cookie);
	}
	return userPrefs;
    }

    public String getSystemDefaultPasscacheScope(String cookie) throws RemoteException {
	prefsOf(cookie);
	return "<response>" + attr("PASSCACHE_SCOPE", systemScope) + "</response>";
    }

    public String lookupPrefs(String cookie, String[] names) throws RemoteException {
	Map<String, String> userPrefs = prefsOf(cookie);
	StringBuilder sb = new StringBuilder("<response>");
	for (String name : names) {
	    if (userPrefs.containsKey(name)) {
		sb.append(attr(name, userPrefs.get(name)));
	    }
	}
	return sb.append("</response>").toString();
    }

    /** An empty value removes the preference. */
    public void modifyPrefs(String cookie, Item[] items) throws RemoteException {
	Map<String, String> userPrefs = prefsOf(cookie);
	for (Item item : items) {
	    if (item.getValue().isEmpty()) {
		userPrefs.remove(item.getName());
	    } else {
		userPrefs.put(item.getName(), item.getValue());
	    }
	}
    }

    public String getPasswordList(String cookie) throws RemoteException {
	prefsOf(cookie);
	StringBuilder sb = new StringBuilder("<response>");
	for (String[] entry : passwords.get(cookie)) {
	    sb.append("<response>").append(attr("scottapasscacheresource", entry[0]))
		    .append(attr("scottapasscacheuid", entry[1])).append(attr("scottapasscachetype", entry[2]))
		    .append(attr("scottapasscachescope", entry[3])).append("</response>");
	}
	return sb.append("</response>").toString();
    }

    private static String attr(String name, String value) {
	return "<attr name=\"" + name + "\">"
		+ value.replace("&", "&amp;").replace("<", "&lt;") + "</attr>";
    }
}
