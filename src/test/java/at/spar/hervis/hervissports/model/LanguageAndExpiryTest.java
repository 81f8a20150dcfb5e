/*
 * Reads Store and Coupon objects from JSON with Jackson and checks two rules. Texts are taken in
 * the app language, else in English, else from the first content. A coupon counts as unlocked for
 * its expiry time in minutes, with 0 read as 60. The default locale sets the app language here and
 * is reset to US after each test.
 */
package at.spar.hervis.hervissports.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;

/**
 * The rules that the screens rest on, on objects read from JSON as the app reads them.
 */
public class LanguageAndExpiryTest {

	private final ObjectMapper mMapper = new ObjectMapper();

	@After
	public void backToEnglish() {
		Locale.setDefault(Locale.US);
	}

	private static String contents(String type, String... languages) {
		// The opening text is 12 characters long, so json.length() > 12 is true only after the
		// first entry, and commas fall between entries.
		StringBuilder json = new StringBuilder("\"contents\":[");
		for (String language : languages)
			json.append(json.length() > 12 ? "," : "").append("{\"type\":\"").append(type).append("\",\"language\":\"")
					.append(language).append("\",\"description\":\"").append(language).append("\",\"name\":\"").append(language).append("\"}");
		return json.append("]").toString();
	}

	@Test
	public void storeAndCouponTextsAreInTheAppLanguageElseEnglishElseTheFirst() throws Exception {
		Locale.setDefault(Locale.GERMAN);
		// With German as the default: the first case contains de, in the second only English fits,
		// and in the third neither fits, so the first entry, fr, is taken.
		String[][] cases = { { "de", "en", "fr" }, { "fr", "en" }, { "fr", "it" } };
		String[] chosen = { "de", "en", "fr" };
		for (int i = 0; i < cases.length; i++) {
			Store header = mMapper.readValue("{" + contents("header", cases[i]) + "}", Store.class);
			Store text = mMapper.readValue("{" + contents("text", cases[i]) + "}", Store.class);
			// The name field is plain, yet the image contents decide getName. Without contents the
			// plain name is kept, as the last assert shows.
			Coupon coupon = mMapper.readValue("{\"name\":\"plain\"," + contents("image", cases[i]) + "}", Coupon.class);
			assertEquals(chosen[i], header.getMessageHeader());
			assertEquals(chosen[i], text.getMessage());
			assertEquals(chosen[i], coupon.getName());
		}
		assertEquals("plain", mMapper.readValue("{\"name\":\"plain\"}", Coupon.class).getName());
	}

	@Test
	public void couponIsUnlockedForItsExpiryTimeInMinutesAndZeroMeansSixty() throws Exception {
		long now = System.currentTimeMillis();
		// Ten minutes less five seconds ago is still inside the window, and ten minutes plus five
		// seconds ago is past it; with 0 the bound is 60 minutes.
		assertTrue(coupon(10, now - 10 * 60000L + 5000).isUnlocked());
		assertFalse(coupon(10, now - 10 * 60000L - 5000).isUnlocked());
		assertTrue(coupon(0, now - 60 * 60000L + 5000).isUnlocked());
		assertFalse(coupon(0, now - 60 * 60000L - 5000).isUnlocked());
	}

	private Coupon coupon(int expiryTime, long timeUnlocked) throws Exception {
		return mMapper.readValue("{\"expiry_time\":" + expiryTime + ",\"unlocked\":true,\"timeUnlocked\":" + timeUnlocked + "}", Coupon.class);
	}
}
