/*
 * Installs a signing token limited to two transactions and a plain token, then builds transaction
 * data packages with TdpMaker from the same seed and a chosen serial. The tests cover signing,
 * reading the package's data, refusing bad packages, and which tokens can sign. The ticket count
 * is the state shared across calls: each successful getTDPDataSignature lowers getTicketsLeft by
 * one, and a refused package must leave it unchanged.
 */
package it.torralin.hb.RSASecurIDManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.rsa.securidlib.android.tdp.TdpMaker;
import com.rsa.securidlib.secret.ProtectedBytes;
import com.rsa.securidlib.tokenstorage.StoredToken;
import com.rsa.securidlib.tokenstorage.TokenStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Transaction signing through execute: sign a TDP, read its data, count signatures. */
@RunWith(RobolectricTestRunner.class)
public class TransactionSigningTest {
	/**
	 * TdpMaker is given this same seed, so packages made for SIGNER match the installed token's
	 * secret.
	 */
	private static final byte[] SEED = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
	private static final String SIGNER = "000111222333";
	private static final String PLAIN = "000444555666";
	/**
	 * This payload text is what getTDPRawData must return, after the "Payment:" name line and
	 * followed by two newlines.
	 */
	private static final String DATA = "to: IT60X0542811101000000123456; amount: 10.00 EUR";

	private CordovaHost host;
	private TokenStorage storage;

	@Before
	public void installTokens() throws Exception {
		host = new CordovaHost(new RSASecurIDManager());
		storage = ((RSASecurIDManager) host.plugin).securIDLib.getTokenStorage();
		// algorithm 4 with at most 2 transactions, PIN before the code (31); a plain token (algorithm 1)
		storage.addToken(new StoredToken(new ProtectedBytes(SEED.clone()), "signer", SIGNER,
				0L, 0L, 8, 60, 0, 31, "", 4, 2, 0, 0L));
		storage.addToken(new StoredToken(new ProtectedBytes(SEED.clone()), "plain", PLAIN,
				0L, 8, 60, 0, 31, ""));
	}

	/**
	 * Builds an argument array holding one object with one key, or two keys when key2 is not null.
	 * It returns the JSON for success and failure alike, so each caller reads either "result" or
	 * "code".
	 */
	private JSONObject call(String action, String key, String value, String key2, String value2) throws Exception {
		JSONObject args = new JSONObject().put(key, value);
		if (key2 != null)
			args.put(key2, value2);
		CordovaHost.Call call = host.execute(action, new JSONArray().put(args).toString());
		assertTrue(call.handled);
		return call.json();
	}

	/**
	 * No token serial is passed when signing. anotherAlgorithmDoesNotSign relies on the token
	 * being chosen from the serial the package was made with.
	 */
	private JSONObject sign(String pin, String tdp) throws Exception {
		return call("getTDPDataSignature", "tdpPINText", pin, "tdpDataText", tdp);
	}

	private int ticketsLeft() throws Exception {
		return call("getTicketsLeft", "tokenSerialNumber", SIGNER, null, null).getInt("result");
	}

	@Test
	public void signsCountsAndStopsAtTheMaximum() throws Exception {
		String tdp = TdpMaker.make(SEED, SIGNER, "Payment", DATA);
		// The count starts at the maximum of 2 that the signer token was created with.
		assertEquals(2, ticketsLeft());
		String signature = sign("1234", tdp).getString("result");
		// The signature is the PIN followed by eight digits.
		assertTrue(signature, signature.matches("1234\\d{8}"));
		assertEquals(1, ticketsLeft());
		// A successful signature also records a last-transaction time in the stored token's
		// metadata.
		assertTrue(storage.getToken(SIGNER).getMetadata().getLastTxTime() > 0);
		// the PIN goes before the code (PIN type 31): the same package, another PIN, another signature
		String other = sign("5678", tdp).getString("result");
		assertNotEquals(signature, other);
		// The eight digits after the PIN are identical, so a different PIN changes only the PIN
		// part of the signature.
		assertEquals("5678" + signature.substring(4), other);
		assertEquals(0, ticketsLeft());
		// With no tickets left, a third signature of a valid package is refused.
		assertEquals("SECUR_ID_LIB_ERROR", sign("1234", tdp).getString("code"));
	}

	@Test
	public void readsTheDecryptedData() throws Exception {
		JSONObject answer = call("getTDPRawData", "tdpDataText", TdpMaker.make(SEED, SIGNER, "Payment", DATA), null, null);
		assertEquals("Payment:\n" + DATA + "\n\n", answer.getString("result"));
		// a second IV and data after the MACed ones are not what is read
		String other = TdpMaker.make(SEED, SIGNER, "Payment", "to: IT02A0301503200000003517230; amount: 9999.00 EUR");
		String tdp = TdpMaker.make(SEED, SIGNER, "Payment", DATA);
		// Takes the other package's elements from its InitializationVector up to its PayloadName
		// and inserts them just before this package's PayloadName, so they follow this package's
		// own IV and data.
		int at = tdp.indexOf("<p:PayloadName>");
		tdp = tdp.substring(0, at) + other.substring(other.indexOf("<p:InitializationVector>"), other.indexOf("<p:PayloadName>"))
				+ tdp.substring(at);
		answer = call("getTDPRawData", "tdpDataText", tdp, null, null);
		assertEquals("Payment:\n" + DATA + "\n\n", answer.getString("result"));
	}

	@Test
	public void refusesBadPackages() throws Exception {
		String good = TdpMaker.make(SEED, SIGNER, "Payment", DATA);
		// Adding 7, the length of "<p:MAC>", points at the first character of the MAC value. That
		// character then becomes '1' if it was '0' and '0' otherwise, so it always changes.
		int mac = good.indexOf("<p:MAC>") + 7;
		// There are three bad packages: one with an altered MAC, one made for a serial that is not
		// installed, and one with a 2100-character payload.
		String[] bad = { good.substring(0, mac) + (good.charAt(mac) == '0' ? '1' : '0') + good.substring(mac + 1),
				TdpMaker.make(SEED, "000999888777", "Payment", DATA),
				TdpMaker.make(SEED, SIGNER, "Payment", new String(new char[2100]).replace('\0', 'x')) };
		for (String tdp : bad) {
			assertEquals("SECUR_ID_LIB_ERROR", sign("1234", tdp).getString("code"));
			assertEquals("SECUR_ID_LIB_ERROR", call("getTDPRawData", "tdpDataText", tdp, null, null).getString("code"));
		}
		// None of the six refused calls used up a ticket.
		assertEquals(2, ticketsLeft());
	}

	@Test
	public void anotherAlgorithmDoesNotSign() throws Exception {
		assertTrue(call("supportsTransactionSigning", "tokenSerialNumber", SIGNER, null, null).getBoolean("result"));
		assertFalse(call("supportsTransactionSigning", "tokenSerialNumber", PLAIN, null, null).getBoolean("result"));
		// A package for the plain token is refused, which matches supportsTransactionSigning
		// returning false for that token.
		assertEquals("SECUR_ID_LIB_ERROR", sign("1234", TdpMaker.make(SEED, PLAIN, "Payment", DATA)).getString("code"));
	}
}
