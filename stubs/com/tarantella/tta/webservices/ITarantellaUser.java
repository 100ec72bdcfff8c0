/*
 * Stand-in for the host's web services client: the user calls that the server answers.
 * The reads answer a response that ResponseParser reads.
 */
package com.tarantella.tta.webservices;

import java.rmi.RemoteException;

public interface ITarantellaUser {
    String getSystemDefaultPasscacheScope(String cookie) throws RemoteException;

    String lookupPrefs(String cookie, String[] names) throws RemoteException;

    void modifyPrefs(String cookie, Item[] items) throws RemoteException;

    String getPasswordList(String cookie) throws RemoteException;
}
