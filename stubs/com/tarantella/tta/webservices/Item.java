/*
 * Stand-in for the host's web services client: a named preference value sent to the server.
 */
package com.tarantella.tta.webservices;

public class Item {
    private final String name;
    private final String value;

    public Item(String name, Object value) {
	this.name = name;
	this.value = String.valueOf(value);
    }

    public String getName() { return name; }

    public String getValue() { return value; }
}
