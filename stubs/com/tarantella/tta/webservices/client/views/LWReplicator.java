/*
 * Stand-in for the host's web services client: what the host keeps in the HTTP session, holding
 * the signed-in SessionBean.
 */
package com.tarantella.tta.webservices.client.views;

public class LWReplicator {
    private final SessionBean session;

    public LWReplicator(SessionBean session) {
	this.session = session;
    }

    public SessionBean getSession() { return session; }
}
