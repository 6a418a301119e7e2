/*
 * Static text helpers: replacing a fixed set of named HTML entities, breaking text into
 * fixed-width lines and shortening text with a trailing ellipsis.
 */
package com.velratra.android.misc;

import java.util.HashMap;

public class StringUtils {
	

	private StringUtils() {
	}

	/**
	 * Maps entity text to its replacement. HashMap order is unspecified, so chained input like
	 * "&amp;lt;" may end as "<" or "&lt;".
	 */
	private static HashMap<String, String> htmlEntityTable = new HashMap<String, String>();
	static {
		// Only the named entities listed here are replaced; numeric references such as &#38; stay
		// as they are.
		htmlEntityTable.put("&quot;", "\"");
		htmlEntityTable.put("&gt;", ">");
		htmlEntityTable.put("&lt;", "<");
		htmlEntityTable.put("&amp;", "&");
		htmlEntityTable.put("&nbsp;", " ");
		htmlEntityTable.put("&euro;", "\u20ac");
		htmlEntityTable.put("&agrave;", "\u00e0");
		htmlEntityTable.put("&Agrave;", "\u00c0");
		htmlEntityTable.put("&acirc;", "\u00e2");
		htmlEntityTable.put("&auml;", "\u00e4");
		htmlEntityTable.put("&Auml;", "\u00c4");
		htmlEntityTable.put("&Acirc;", "\u00c2");
		htmlEntityTable.put("&aring;", "\u00e5");
		htmlEntityTable.put("&Aring;", "\u00c5");

		htmlEntityTable.put("&aelig;", "\u00e6");
		htmlEntityTable.put("&AElig;", "\u00c6");

		htmlEntityTable.put("&ccedil;", "\u00e7");
		htmlEntityTable.put("&Ccedil;", "\u00c7");
		htmlEntityTable.put("&eacute;", "\u00e9");
		htmlEntityTable.put("&Eacute;", "\u00c9");
		htmlEntityTable.put("&egrave;", "\u00e8");
		htmlEntityTable.put("&Egrave;", "\u00c8");
		htmlEntityTable.put("&ecirc;", "\u00ea");
		htmlEntityTable.put("&Ecirc;", "\u00ca");
		htmlEntityTable.put("&euml;", "\u00eb");
		htmlEntityTable.put("&Euml;", "\u00cb");
		htmlEntityTable.put("&iuml;", "\u00ef");
		htmlEntityTable.put("&Iuml;", "\u00cf");
		htmlEntityTable.put("&ocirc;", "\u00f4");
		htmlEntityTable.put("&Ocirc;", "\u00d4");
		htmlEntityTable.put("&ouml;", "\u00f6");
		htmlEntityTable.put("&Ouml;", "\u00d6");
		htmlEntityTable.put("&oslash;", "\u00f8");
		htmlEntityTable.put("&Oslash;", "\u00d8");
		htmlEntityTable.put("&szlig;", "\u00df");
		htmlEntityTable.put("&ugrave;", "\u00f9");
		htmlEntityTable.put("&Ugrave;", "\u00d9");
		htmlEntityTable.put("&ucirc;", "\u00fb");
		htmlEntityTable.put("&Ucirc;", "\u00db");
		htmlEntityTable.put("&uuml;", "\u00fc");
		htmlEntityTable.put("&Uuml;", "\u00dc");
		htmlEntityTable.put("&copy;", "\u00a9");
		htmlEntityTable.put("&reg;", "\u00ae");
	}

	// remove HTML entities
	public static final String unescapeHTML(String source, int start) {

		// start only narrows this quick check and the early exit below; replace still rewrites the
		// whole string, including text before start. A null source throws NullPointerException.
		if (source.indexOf("&", start) > -1 && source.indexOf(";", start) > 0) { // to enhance performance

			for(String   k: htmlEntityTable.keySet()){
				source = source.replace(k, htmlEntityTable.get(k));
				// Stops once no '&' remains from start onward, since no further entity can match
				// there.
				if(source.indexOf("&", start) == -1)
					break;
			}
		}

		return source;
	}

	/**
	 * Splits s into runs of length chars, each followed by a newline, so "abcde" with 2 gives
	 * "ab\ncd\ne\n"; null gives "", and length must be at least 1 for the loop to advance.
	 */
	public static CharSequence wrapHTMLString(String s, int length) {
		String outs = "";
		if (s == null) {
			outs = "";
		} else {
			int index = 0;
			while (index < s.length()) {
				outs += s.substring(index, Math.min(index + length, s.length())) + "\n";
				index += length;
				index = Math.min(index, s.length());
			}
		}
		return outs;
	}

	/**
	 * Longer text is cut to length chars ending in "...", e.g. "abcdefgh" with 6 gives "abc..."; a
	 * length below 3 then makes subSequence throw.
	 */
	public static String cutString(String s, int length) {
		if(s.length() > length){
			return s.subSequence(0, length-3) + "...";
		} else {
			return s;
		}
	}

}
