/*
 * Stand-in for the host's web services client: one parsed response, its attributes and child responses.
 */
package com.tarantella.tta.webservices.parser;

import java.util.Enumeration;

public interface IResponse {
    /** The values of the attribute, an empty array when it is absent. */
    String[] getAttribute(String name);

    Enumeration<IResponse> getChildren();
}
