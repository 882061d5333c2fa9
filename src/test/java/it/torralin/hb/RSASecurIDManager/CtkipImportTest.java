/*
 * Drives the plug-in's importTokenFromCtkip action through CordovaHost against a local
 * CtKipServer. It checks one successful provisioning and each way provisioning must fail. Each
 * test builds a fresh host. provision stops any earlier server and keeps the new one in server, so
 * tearDown stops the last one started. Failures must come back as a non-OK result with code
 * SECUR_ID_LIB_ERROR, and tests then count stored tokens to show nothing was kept.
 */
package it.torralin.hb.RSASecurIDManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rsa.securidlib.crypto.OtpGenerator;
import com.sun.net.httpserver.HttpServer;

import ctkipservice.CtKipServer;

import java.net.InetSocketAddress;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * importTokenFromCtkip provisions a token from a CT-KIP server (the stand-in, on 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class CtkipImportTest {

	/**
	 * The authorisation code every server here is created with; the tests pass other codes to
	 * trigger refusals.
	 */
	private static final String CODE = "12345678";

	private CordovaHost host;
	private CtKipServer server;

	@Before
	public void setUp() {
		host = new CordovaHost(new RSASecurIDManager());
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	private CordovaHost.Call provision(CtKipServer ctkip, boolean tls, String code, boolean allowUntrusted)
			throws Exception {
		if (server != null)
			server.stop();
		server = ctkip;
		// start returns the URL the import is sent to; tls chooses HTTPS.
		return importFrom(ctkip.start(0, tls), code, allowUntrusted);
	}

	private CordovaHost.Call importFrom(String url, String code, boolean allowUntrusted) throws Exception {
		// The action takes one JSON object with url, authCode and allowUntrustedCert.
		JSONObject args = new JSONObject().put("url", url).put("authCode", code).put("allowUntrustedCert", allowUntrusted);
		return host.execute("importTokenFromCtkip", new JSONArray().put(args).toString());
	}

	private JSONArray tokens() throws Exception {
		return host.execute("getTokenList", "[]").json().getJSONArray("result");
	}

	private static void assertLibError(CordovaHost.Call call) throws Exception {
		assertFalse(call.ok());
		assertEquals("SECUR_ID_LIB_ERROR", call.json().getString("code"));
	}

	@Test
	public void provisionsOverHttpAndGivesThePasscodesOfTheServersKey() throws Exception {
		CordovaHost.Call call = provision(new CtKipServer(CODE), false, CODE, false);
		assertTrue(call.ok());
		assertTrue(call.json().getBoolean("result"));

		JSONArray list = tokens();
		assertEquals(1, list.length());
		String serial = list.getJSONObject(0).getString("serialNumber");
		// The passcode is produced between before and after; if an interval boundary passes
		// meanwhile, it matches the code at one of the two times.
		long before = System.currentTimeMillis();
		JSONObject otp = host.execute("generatePasscode",
				"[{\"InfoOtpToken\":{\"serialNumber\":\"" + serial + "\"},\"pin\":\"\"}]").json().getJSONObject("result");
		long after = System.currentTimeMillis();
		// the server's token: 8 digits every 60 s, PinType 1 (the tokencode alone)
		OtpGenerator generator = new OtpGenerator(server.getTokenKey(serial), serial, 8, 60, 0, 32);
		// An empty PIN with PIN type 32 gives the bare tokencode, computed from the key the server
		// handed out.
		assertTrue(Arrays.asList(generator.getOtp(new byte[0], before).getOtp(), generator.getOtp(new byte[0], after).getOtp())
				.contains(otp.getString("passcode")));
	}

	@Test
	public void httpsNeedsATrustedCertificateUnlessUntrustedOnesAreAllowed() throws Exception {
		// The same HTTPS server setup succeeds when untrusted certificates are allowed and fails
		// when they are not. Only the first import stores a token, hence a count of 1.
		assertTrue(provision(new CtKipServer(CODE), true, CODE, true).ok());
		assertLibError(provision(new CtKipServer(CODE), true, CODE, false));
		assertEquals(1, tokens().length());
	}

	@Test
	public void refusedOrFailedRequestsAnswerSecurIdLibError() throws Exception {
		// A wrong code, an empty code and an empty URL must each fail before any token is stored.
		assertLibError(provision(new CtKipServer(CODE), false, "87654321", false));
		assertLibError(provision(new CtKipServer(CODE), false, "", false));
		assertLibError(importFrom("", CODE, false));

		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", exchange -> {
			// Status 500 with length -1 sends no body, so the import meets a server error straight
			// away.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		failing.start();
		try {
			assertLibError(importFrom("http://127.0.0.1:" + failing.getAddress().getPort() + "/ctkip", CODE, false));
		} finally {
			failing.stop(0);
		}
		// None of the five refused or failed imports may leave a token behind.
		assertEquals(0, tokens().length());
	}

	@Test
	public void aServerFinishedWithAWrongMacStoresNoToken() throws Exception {
		// Flips the low bit of the finished MAC's first byte, so the client's check of the final
		// server message fails.
		CtKipServer forger = new CtKipServer(CODE) {
			@Override
			protected byte[] finishedMac(byte[] key, byte[] clientNonce) throws Exception {
				byte[] mac = super.finishedMac(key, clientNonce);
				mac[0] ^= 1;
				return mac;
			}
		};
		assertLibError(provision(forger, false, CODE, false));
		// A failed MAC check must leave no token stored.
		assertEquals(0, tokens().length());
	}
}
