package com.velratra.android.misc;

/**
 * A name/value pair of a request, as it is signed (OAuthHelper) and sent.
 */
public class HttpParameter implements Comparable<HttpParameter> {
	private final String name;
	private final String value;

	public HttpParameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/** Sorts by name, then by value, as the OAuth signature base string wants. */
	public int compareTo(HttpParameter other) {
		int c = name.compareTo(other.name);
		return c != 0 ? c : value.compareTo(other.value);
	}
}
