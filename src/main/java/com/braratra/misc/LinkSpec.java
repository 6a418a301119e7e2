/*
 * Plain holder pairing a start and end position in text with a URL.
 */
package com.braratra.misc;

class LinkSpec {
	int start;
	int end;
	String url;
}
