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
		htmlEntityTable.put("&quot;", "\"");
		htmlEntityTable.put("&gt;", ">");
		htmlEntityTable.put("&lt;", "<");
		htmlEntityTable.put("&amp;", "&");
		htmlEntityTable.put("&nbsp;", " ");
		htmlEntityTable.put("&euro;", "\u20a0");
		htmlEntityTable.put("&agrave;", "\ufffd");
		htmlEntityTable.put("&Agrave;", "\ufffd");
		htmlEntityTable.put("&acirc;", "\ufffd");
		htmlEntityTable.put("&auml;", "\ufffd");
		htmlEntityTable.put("&Auml;", "\ufffd");
		htmlEntityTable.put("&Acirc;", "\ufffd");
		htmlEntityTable.put("&aring;", "\ufffd");
		htmlEntityTable.put("&Aring;", "\ufffd");

		htmlEntityTable.put("&aelig;", "\ufffd");
		htmlEntityTable.put("&AElig;", "\ufffd");

		htmlEntityTable.put("&ccedil;", "\ufffd");
		htmlEntityTable.put("&Ccedil;", "\ufffd");
		htmlEntityTable.put("&eacute;", "\ufffd");
		htmlEntityTable.put("&Eacute;", "\ufffd");
		htmlEntityTable.put("&egrave;", "\ufffd");
		htmlEntityTable.put("&Egrave;", "\ufffd");
		htmlEntityTable.put("&ecirc;", "\ufffd");
		htmlEntityTable.put("&Ecirc;", "\ufffd");
		htmlEntityTable.put("&euml;", "\ufffd");
		htmlEntityTable.put("&Euml;", "\ufffd");
		htmlEntityTable.put("&iuml;", "\ufffd");
		htmlEntityTable.put("&Iuml;", "\ufffd");
		htmlEntityTable.put("&ocirc;", "\ufffd");
		htmlEntityTable.put("&Ocirc;", "\ufffd");
		htmlEntityTable.put("&ouml;", "\ufffd");
		htmlEntityTable.put("&Ouml;", "\ufffd");
		htmlEntityTable.put("&oslash;", "\ufffd");
		htmlEntityTable.put("&Oslash;", "\ufffd");
		htmlEntityTable.put("&szlig;", "\ufffd");
		htmlEntityTable.put("&ugrave;", "\ufffd");
		htmlEntityTable.put("&Ugrave;", "\ufffd");
		htmlEntityTable.put("&ucirc;", "\ufffd");
		htmlEntityTable.put("&Ucirc;", "\ufffd");
		htmlEntityTable.put("&uuml;", "\ufffd");
		htmlEntityTable.put("&Uuml;", "\ufffd");
		htmlEntityTable.put("&copy;", "\u00a9");
		htmlEntityTable.put("&reg;", "\u00ae");
	}

	// remove HTML entities
	public static final String unescapeHTML(String source, int start) {

		// start only limits these checks and the early exit; replace always works on the whole
		// string.
		if (source.indexOf("&", start) > -1 && source.indexOf(";", start) > 0) { // to enhance performance

			for(String   k: htmlEntityTable.keySet()){
				source = source.replace(k, htmlEntityTable.get(k));
				// Stops once no '&' remains at or after start.
				if(source.indexOf("&", start) == -1)
					break;
			}
		}

		return source;
	}

	/**
	 * Cuts s into chunks of length chars, each followed by a newline. Example: "abcd" with 2 gives
	 * "ab\ncd\n". Null gives "".
	 */
	public static CharSequence wrapHTMLString(String s, int length) {
		String outs = "";
		if (s == null) {
			outs = "";
		} else {
			int index = 0;
			while (index < s.length() - 1) {
				outs += s.substring(index, Math.min(index + length, s.length())) + "\n";
				index += length;
				index = Math.min(index, s.length());
			}
		}
		return outs;
	}

	/**
	 * The result is at most length chars, so length must be at least 3. Example: "abcdefgh" with 6
	 * gives "abc...".
	 */
	public static String cutString(String s, int length) {
		if(s.length() > length){
			return s.subSequence(0, length-3) + "...";
		} else {
			return s;
		}
	}

}
