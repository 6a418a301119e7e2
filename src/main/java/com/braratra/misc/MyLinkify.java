package com.braratra.misc;

import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Linkify for tweets: @names link to the profile scheme the caller hands in (scheme + name),
 * #tags to a search for the tag, and web addresses to themselves. addCustomLinksAll also links
 * e-mail addresses and phone numbers, as direct messages need. Where links overlap, the longer
 * one is kept, so a "#" inside a URL stays part of the URL.
 */
public class MyLinkify {

	public static final Pattern WEB_URL_PATTERN = Patterns.WEB_URL;
	public static final Pattern EMAIL_ADDRESS_PATTERN = Patterns.EMAIL_ADDRESS;
	public static final Pattern PHONE_PATTERN = Patterns.PHONE;
	/** A photo page on plixi (formerly tweetphoto); the whole match is the page URL. */
	public static final Pattern PLIXI_IMAGE_URL_PATTERN = Pattern
	.compile("http://(?:www\\.)?(?:plixi|tweetphoto)\\.com/p/([a-zA-Z0-9]+)");
	/** A photo page on twitpic; group 1 is the photo id. */
	public static final Pattern TWITPIC_IMAGE_URL_PATTERN = Pattern
	.compile("http://(?:www\\.)?twitpic\\.com/([a-zA-Z0-9]+)");

	/** Hashtags link to a search for the tag; the tag without "#" is appended. */
	static final String HASHTAG_SEARCH_URL = "http://search.twitter.com/search?q=%23";
	/** Linkify's rule: fewer digits than this is not a phone number. */
	static final int PHONE_NUMBER_MINIMUM_DIGITS = 5;

	/**
	 * Links web addresses, @names (to scheme + name) and #tags in the text view. matchFilter may
	 * veto @name and #tag matches, transformFilter turns the matched text into the name or tag;
	 * both may be null.
	 */
	public static final boolean addCustomLinks(TextView text, String scheme, Linkify.MatchFilter matchFilter,
			Linkify.TransformFilter transformFilter) {
		return addLinks(text, TwitterApiPlus.USER_MATCHER, TwitterApiPlus.HASHTAG_MATCHER, scheme, matchFilter,
				transformFilter, false);
	}

	/**
	 * Like addCustomLinks with the caller's patterns for names and tags, and also links e-mail
	 * addresses (mailto:) and phone numbers (tel:).
	 */
	public static final boolean addCustomLinksAll(TextView text, Pattern userPattern, Pattern hashtagPattern,
			String scheme, Linkify.MatchFilter matchFilter, Linkify.TransformFilter transformFilter) {
		return addLinks(text, userPattern, hashtagPattern, scheme, matchFilter, transformFilter, true);
	}

	private static boolean addLinks(TextView text, Pattern userPattern, Pattern hashtagPattern, String scheme,
			Linkify.MatchFilter matchFilter, Linkify.TransformFilter transformFilter, boolean all) {
		CharSequence t = text.getText();
		Spannable s = (t instanceof Spannable) ? (Spannable) t : SpannableString.valueOf(t);
		if (addLinks(s, userPattern, hashtagPattern, scheme, matchFilter, transformFilter, all)) {
			if (!(t instanceof Spannable))
				text.setText(s);
			// Like android's Linkify: the links become clickable unless the view says otherwise.
			MovementMethod m = text.getMovementMethod();
			if ((m == null || !(m instanceof LinkMovementMethod)) && text.getLinksClickable())
				text.setMovementMethod(LinkMovementMethod.getInstance());
			return true;
		}
		return false;
	}

	static boolean addLinks(Spannable s, Pattern userPattern, Pattern hashtagPattern, String scheme,
			Linkify.MatchFilter matchFilter, Linkify.TransformFilter transformFilter, boolean all) {
		// earlier links of the same text are replaced
		URLSpan[] old = s.getSpans(0, s.length(), URLSpan.class);
		for (int i = old.length - 1; i >= 0; i--)
			s.removeSpan(old[i]);

		ArrayList<LinkSpec> links = new ArrayList<LinkSpec>();

		Matcher m = WEB_URL_PATTERN.matcher(s);
		while (m.find()) {
			// an address right after "@" is the domain of an e-mail address
			if (m.start() > 0 && s.charAt(m.start() - 1) == '@')
				continue;
			String url = m.group();
			String lower = url.toLowerCase();
			if (!lower.startsWith("http://") && !lower.startsWith("https://") && !lower.startsWith("rtsp://"))
				url = "http://" + url;
			links.add(newLinkSpec(m.start(), m.end(), url));
		}

		if (userPattern != null)
			gatherNames(links, s, userPattern, scheme, matchFilter, transformFilter);
		if (hashtagPattern != null)
			gatherNames(links, s, hashtagPattern, HASHTAG_SEARCH_URL, matchFilter, transformFilter);

		if (all) {
			m = EMAIL_ADDRESS_PATTERN.matcher(s);
			while (m.find())
				links.add(newLinkSpec(m.start(), m.end(), "mailto:" + m.group()));

			m = PHONE_PATTERN.matcher(s);
			while (m.find()) {
				StringBuilder number = new StringBuilder();
				int digits = 0;
				for (int i = m.start(); i < m.end(); i++) {
					char c = s.charAt(i);
					if (Character.isDigit(c)) {
						number.append(c);
						digits++;
					} else if (c == '+' && number.length() == 0) {
						number.append(c);
					}
				}
				if (digits >= PHONE_NUMBER_MINIMUM_DIGITS)
					links.add(newLinkSpec(m.start(), m.end(), "tel:" + number));
			}
		}

		pruneOverlaps(links);
		for (LinkSpec link : links)
			s.setSpan(new URLSpan(link.url), link.start, link.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return links.size() > 0;
	}

	/**
	 * The link covers the name from its "@" or "#" on (the user pattern may take one character
	 * before the "@"); its URL is prefix + name, the name without "@" or "#".
	 */
	private static void gatherNames(ArrayList<LinkSpec> links, Spannable s, Pattern p, String prefix,
			Linkify.MatchFilter matchFilter, Linkify.TransformFilter transformFilter) {
		Matcher m = p.matcher(s);
		while (m.find()) {
			int start = m.start();
			int end = m.end();
			while (start < end && s.charAt(start) != '@' && s.charAt(start) != '#')
				start++;
			if (start == end)
				start = m.start();
			// a tag ends at the first blank
			for (int i = start; i < end; i++) {
				if (Character.isWhitespace(s.charAt(i))) {
					end = i;
					break;
				}
			}
			if (end - start <= 1)
				continue;
			if (matchFilter != null && !matchFilter.acceptMatch(s, start, end))
				continue;

			String name;
			if (transformFilter != null) {
				name = transformFilter.transformUrl(m, s.subSequence(m.start(), m.end()).toString());
			} else {
				name = s.subSequence(start, end).toString();
				if (name.startsWith("@") || name.startsWith("#"))
					name = name.substring(1);
			}
			if (name == null || name.trim().length() == 0)
				continue;
			links.add(newLinkSpec(start, end, (prefix == null ? "" : prefix) + Uri.encode(name.trim(), "/")));
		}
	}

	private static LinkSpec newLinkSpec(int start, int end, String url) {
		LinkSpec spec = new LinkSpec();
		spec.start = start;
		spec.end = end;
		spec.url = url;
		return spec;
	}

	/**
	 * Sorts the links by position and drops, of two overlapping links, the one inside the other
	 * or else the shorter.
	 */
	private static void pruneOverlaps(ArrayList<LinkSpec> links) {
		Collections.sort(links, new Comparator<LinkSpec>() {
			public int compare(LinkSpec a, LinkSpec b) {
				if (a.start != b.start)
					return a.start < b.start ? -1 : 1;
				if (a.end != b.end)
					return a.end > b.end ? -1 : 1;
				return 0;
			}
		});

		int i = 0;
		while (i < links.size() - 1) {
			LinkSpec a = links.get(i);
			LinkSpec b = links.get(i + 1);
			if (b.start < a.end) {
				int remove;
				if (b.end <= a.end || (a.end - a.start) >= (b.end - b.start))
					remove = i + 1;
				else
					remove = i;
				links.remove(remove);
				continue;
			}
			i++;
		}
	}
}
