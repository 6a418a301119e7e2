/*
 * Checks two OAuthHelper functions without any network. generateAuthorizationHeader is compared
 * against a signature worked out by hand for a fixed nonce, timestamp, token and parameter set.
 * decodeTokenParameters must split a token reply on & and =, percent-decode the values and keep
 * the pairs in their original order.
 */
package com.velratra.android.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velratra.android.misc.HttpParameter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OAuthHelperTest {
	/*
	 * Worked out by hand from the OAuth 1.0a rules (RFC 5849 3.4): the signature base string is
	 * POST&https%3A%2F%2Fapi.twitter.com%2F1%2Fstatuses%2Fupdate.json&include_entities%3Dtrue
	 * %26oauth_consumer_key%3DYOUR_OAUTH_CONSUMER_KEY%26oauth_nonce%3D1318622958%26…%26status
	 * %3DHello%2520Ladies%2520%252B%2520Gentlemen%252C%2520a%2520signed%2520OAuth%2520request%2521,
	 * the key "YOUR_OAUTH_CONSUMER_SECRET&<token secret>", HMAC-SHA1, Base64.
	 */
	@Test
	public void signsARequestWithTheConsumerAndTokenSecrets() {
		TwitterAccount account = new TwitterAccount();
		// These give the token the header must name and the secret that, joined with the consumer
		// secret, keys the HMAC.
		account.setOAUTHCredentials("379629081-TrCcUDmFiGpMDrEGElAFRpVFFO2IwXVlP3tqZFKd",
				"LswwdoUaIvS8ltyTt5jkRh4J50vUPVVHtR2YPi5kE");
		// the wrapper sizes the array by the vars and leaves nulls at the end
		HttpParameter[] params = { new HttpParameter("status", "Hello Ladies + Gentlemen, a signed OAuth request!"),
				new HttpParameter("include_entities", "true"), null };
		// Nonce and timestamp are both the same fixed number, so the signature is reproducible and
		// can be compared with the hand-worked value.
		String header = OAuthHelper.generateAuthorizationHeader("POST",
				"https://api.twitter.com/1/statuses/update.json", params, "1318622958", "1318622958", account);
		assertTrue(header, header.startsWith("OAuth "));
		assertTrue(header, header.contains("oauth_token=\"379629081-TrCcUDmFiGpMDrEGElAFRpVFFO2IwXVlP3tqZFKd\""));
		// A Base64 signature can end in =, which the header carries percent-encoded as %3D.
		assertTrue(header, header.contains("oauth_signature=\"bTtM0NTBfHo5CwTz9nTRaQCxzSA%3D\""));
	}

	@Test
	public void decodesAFormEncodedTokenReply() {
		List<HttpParameter> result = new ArrayList<HttpParameter>();
		// %2B must come back as + and %3D as =, so each value reads exactly as it did before
		// encoding.
		OAuthHelper.decodeTokenParameters("oauth_token=12-ab%2Bc&oauth_token_secret=s%3Dt&user_id=12&screen_name=alice",
				result);
		assertEquals(4, result.size());
		assertEquals("12-ab+c", result.get(0).getValue());
		assertEquals("s=t", result.get(1).getValue());
		// The third pair is checked by name, which shows that the order of the reply is kept.
		assertEquals("user_id", result.get(2).getName());
		assertEquals("alice", result.get(3).getValue());
	}
}
