/*
 * Runs the plug-in's token actions through CordovaHost after two tokens are added straight to the
 * plug-in's TokenStorage, with no import. PLAIN uses the short StoredToken constructor; SIGNING
 * uses the longer one, which carries transaction-signing fields. On success the JSON reply has a
 * "result" value, which the helper result reads; on failure it has a "code", which error reads.
 * Passcodes are checked against OtpGenerator built from the same seed and parameters.
 */
package it.torralin.hb.RSASecurIDManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rsa.securidlib.crypto.OtpGenerator;
import com.rsa.securidlib.secret.ProtectedBytes;
import com.rsa.securidlib.tokenstorage.StoredToken;
import com.rsa.securidlib.tokenstorage.TokenStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The token actions through execute, with two tokens put in through TokenStorage. */
@RunWith(RobolectricTestRunner.class)
public class RSASecurIDManagerTest {

	/**
	 * Both tokens share this seed, but each StoredToken gets its own clone, so neither token holds
	 * the constant array itself.
	 */
	private static final byte[] SEED = "0123456789abcdef".getBytes();
	private static final String PLAIN = "000111111111";
	private static final String SIGNING = "000222222222";

	private CordovaHost host;

	@Before
	public void start() throws Exception {
		RSASecurIDManager plugin = new RSASecurIDManager();
		host = new CordovaHost(plugin);
		TokenStorage storage = plugin.securIDLib.getTokenStorage();
		// This is the short constructor, with no transaction fields.
		storage.addToken(new StoredToken(new ProtectedBytes(SEED.clone()), "plain", PLAIN,
				0L, 8, 60, 0, 31, ""));
		// algorithm 4: signs transactions, 10 at most, 3 signed
		storage.addToken(new StoredToken(new ProtectedBytes(SEED.clone()), "signing", SIGNING,
				0L, 0L, 6, 60, 0, 31, "", 4, 10, 3, 0L));
	}

	/**
	 * Fails if the action is not handled or not ok, and puts the failure message into the
	 * assertion so a failing action shows why.
	 */
	private Object result(String action, String args) throws Exception {
		CordovaHost.Call call = host.execute(action, args);
		assertTrue(call.handled);
		assertTrue(call.result.getMessage(), call.ok());
		return call.json().get("result");
	}

	/**
	 * Returns only the error code from a failed call, for comparison with codes such as
	 * SECUR_ID_LIB_ERROR or PARSING_ERROR.
	 */
	private String error(String action, String args) throws Exception {
		CordovaHost.Call call = host.execute(action, args);
		assertFalse(call.ok());
		return call.json().getString("code");
	}

	@Test
	public void printSDKVersion() throws Exception {
		assertEquals("Version 1.2 (Android)", result("printSDKVersion", "[]"));
	}

	@Test
	public void deviceIdIsKeptAcrossRestarts() throws Exception {
		// The ID is 24 uppercase hex characters. A new plug-in instance must then return the same
		// ID, so the ID is kept outside any single instance.
		String id = (String) result("getDeviceID", "[]");
		assertTrue(id, id.matches("[0-9A-F]{24}"));
		host = new CordovaHost(new RSASecurIDManager());
		assertEquals(id, result("getDeviceID", "[]"));
	}

	@Test
	public void tokenListHasBothSerials() throws Exception {
		// The list order is not assumed: both serials are joined and each is checked with
		// contains.
		JSONArray list = (JSONArray) result("getTokenList", "[]");
		assertEquals(2, list.length());
		String serials = list.getJSONObject(0).getString("serialNumber") + " "
				+ list.getJSONObject(1).getString("serialNumber");
		assertTrue(serials, serials.contains(PLAIN) && serials.contains(SIGNING));
	}

	@Test
	public void deleteRemovesOneAndHasInstalledTokenFollows() throws Exception {
		// Deleting PLAIN returns true and leaves only SIGNING. hasInstalledToken stays true until
		// the last token is also deleted.
		assertEquals(true, result("deleteToken", "[{\"serialNumber\":\"" + PLAIN + "\"}]"));
		JSONArray list = (JSONArray) result("getTokenList", "[]");
		assertEquals(1, list.length());
		assertEquals(SIGNING, list.getJSONObject(0).getString("serialNumber"));
		assertEquals(true, result("hasInstalledToken", "[]"));
		result("deleteToken", "[{\"serialNumber\":\"" + SIGNING + "\"}]");
		assertEquals(false, result("hasInstalledToken", "[]"));
	}

	@Test
	public void passcodeAndNextPasscode() throws Exception {
		OtpGenerator token = new OtpGenerator(SEED, PLAIN, 8, 60, 0, 31);
		String args = "[{\"InfoOtpToken\":{\"serialNumber\":\"" + PLAIN + "\"},\"pin\":\"1234\"}]";
		// Both actions get the same token and PIN. The expected value for generateNextPasscode
		// comes from getNextOtp instead of getOtp.
		for (String action : new String[] { "generatePasscode", "generateNextPasscode" }) {
			long before = System.currentTimeMillis();
			JSONObject passcode = (JSONObject) result(action, args);
			long after = System.currentTimeMillis();
			boolean next = action.equals("generateNextPasscode");
			String code = passcode.getString("passcode");
			// Checks the code against the expected value for the time before the call and for the
			// time after it, in case the call crosses a time step.
			assertTrue(code, code.equals(otp(token, before, next)) || code.equals(otp(token, after, next)));
			int left = passcode.getInt("remainingTime");
			// The current code's remaining time is within (0, 60]. The next code may have up to
			// one more 60-second step left, so its bound is 120.
			assertTrue("" + left, left > 0 && left <= (next ? 120 : 60));
		}
	}

	private static String otp(OtpGenerator token, long time, boolean next) throws Exception {
		return (next ? token.getNextOtp("1234".getBytes(), time) : token.getOtp("1234".getBytes(), time)).getOtp();
	}

	@Test
	public void transactionSigningAndTicketsLeft() throws Exception {
		assertEquals(true, result("supportsTransactionSigning", "[{\"tokenSerialNumber\":\"" + SIGNING + "\"}]"));
		assertEquals(false, result("supportsTransactionSigning", "[{\"tokenSerialNumber\":\"" + PLAIN + "\"}]"));
		// With a maximum of 10 and 3 already signed, 10 − 3 gives the 7 tickets expected.
		assertEquals(7, result("getTicketsLeft", "[{\"tokenSerialNumber\":\"" + SIGNING + "\"}]"));
	}

	@Test
	public void errors() throws Exception {
		// An unknown serial is a library error for both delete and generate. An argument object
		// missing tokenSerialNumber is a parsing error instead.
		assertEquals("SECUR_ID_LIB_ERROR", error("deleteToken", "[{\"serialNumber\":\"000999999999\"}]"));
		assertEquals("SECUR_ID_LIB_ERROR", error("generatePasscode",
				"[{\"InfoOtpToken\":{\"serialNumber\":\"000999999999\"},\"pin\":\"1234\"}]"));
		assertEquals("PARSING_ERROR", error("getTicketsLeft", "[{}]"));
		// An unknown action is reported as not handled, not as a failed call with a code.
		assertFalse(host.execute("noSuchAction", "[]").handled);
	}
}
