/*
 * Runs MyLinkify.addCustomLinks on one retweet text and checks every URLSpan it leaves. The
 * mention links to the given profile prefix plus the name, the hashtag links to a search URL with
 * the # encoded as %23, and the web address links to itself.
 */
package com.braratra.misc;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyLinkifyTest {
	@Test
	public void linksNameTagAndUrlOfATweet() {
		TextView text = new TextView(RuntimeEnvironment.getApplication());
		text.setText("RT @alice: read #android news at http://example.com/page#top");

		MyLinkify.addCustomLinks(text, "twitter://com.braratra.twidroidprofile/", null, null);

		Spanned s = (Spanned) text.getText();
		final Spanned spans = s;
		URLSpan[] links = s.getSpans(0, s.length(), URLSpan.class);
		// getSpans promises no order, so the spans are sorted by start offset to make the expected
		// string stable.
		Arrays.sort(links, new Comparator<URLSpan>() {
			public int compare(URLSpan a, URLSpan b) {
				return spans.getSpanStart(a) - spans.getSpanStart(b);
			}
		});
		StringBuilder found = new StringBuilder();
		for (URLSpan link : links)
			found.append(s.subSequence(s.getSpanStart(link), s.getSpanEnd(link))).append(" -> ").append(link.getURL())
					.append('\n');
		// the "#top" inside the URL stays part of the URL
		assertEquals("@alice -> twitter://com.braratra.twidroidprofile/alice\n"
				+ "#android -> http://search.twitter.com/search?q=%23android\n"
				+ "http://example.com/page#top -> http://example.com/page#top\n", found.toString());
	}
}
