/*
 * Checks that the two import actions accept a token from SdtidSample or from CtfSample, given
 * either inline or as the path of a temp file. After a good import, it generates a passcode for
 * the returned serial and compares it with one computed by OtpGenerator from the same seed and
 * parameters. Each refused import must fail with code SECUR_ID_LIB_ERROR and leave
 * hasInstalledToken false. Each test gets a new host and reads its device ID first, because the
 * CTF strings are built for that ID.
 */
package it.torralin.hb.RSASecurIDManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rsa.securidlib.crypto.OtpGenerator;
import com.rsa.securidlib.ctf.CtfSample;
import com.rsa.securidlib.sdtid.SdtidSample;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A token file's XML and a CTF string imported through execute, then a passcode. */
@RunWith(RobolectricTestRunner.class)
public class ImportTokenTest {
	/**
	 * Every CtfSample.build call passes this same value, so in the device-binding test only the
	 * device ID differs from the accepted case.
	 */
	private static final String CLASS_ID = "a01c4380-fc01-4df0-b113-7fb98ec74694";

	private CordovaHost host;
	private String deviceId;

	@Before
	public void start() throws Exception {
		host = new CordovaHost(new RSASecurIDManager());
		// The device ID is read before any import so that the CTF strings in the tests can be
		// built for this plug-in's own device.
		deviceId = host.execute("getDeviceID", "[]").json().getString("result");
	}

	private CordovaHost.Call importToken(String action, String data, String password) throws Exception {
		// Both import actions take the same argument object. For importTokenFromData the
		// "filePath" value is the token content itself, not a path.
		JSONObject args = new JSONObject().put("filePath", data).put("password", password);
		return host.execute(action, new JSONArray().put(args).toString());
	}

	private String file(String content) throws Exception {
		// Writes the content as UTF-8 to a new temp file on each call and returns that path for
		// importTokenFromFile.
		File file = File.createTempFile("token", ".txt");
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file.getPath();
	}

	/** Imports, then checks the passcode against the token made from the same values. */
	private void importsAndGivesPasscode(CordovaHost.Call call, String serial, OtpGenerator token) throws Exception {
		assertTrue(call.result.getMessage(), call.ok());
		assertEquals(serial, call.json().getString("result"));
		// The passcode depends on the clock, so the expected code is computed for a time just
		// before and just after the call. Accepting either one covers a time step that ends while
		// the call runs.
		long before = System.currentTimeMillis();
		String code = host.execute("generatePasscode",
				"[{\"InfoOtpToken\":{\"serialNumber\":\"" + serial + "\"},\"pin\":\"1234\"}]")
				.json().getJSONObject("result").getString("passcode");
		long after = System.currentTimeMillis();
		assertTrue(code, code.equals(token.getOtp("1234".getBytes(), before).getOtp())
				|| code.equals(token.getOtp("1234".getBytes(), after).getOtp()));
	}

	private void assertRefused(CordovaHost.Call call) throws Exception {
		assertFalse(call.ok());
		assertEquals("SECUR_ID_LIB_ERROR", call.json().getString("code"));
		// hasInstalledToken false shows that the refused import stored nothing.
		// wrongPasswordIsRefused relies on this twice in a row.
		assertEquals(false, host.execute("hasInstalledToken", "[]").json().get("result"));
	}

	@Test
	public void tokenFileFromDataGivesPasscode() throws Exception {
		// The same build arguments ("1", "20000001") recur in the refusal test, where changing
		// either one alone makes the import fail.
		importsAndGivesPasscode(importToken("importTokenFromData", SdtidSample.build("pw", "1", "20000001"), "pw"),
				SdtidSample.SERIAL, new OtpGenerator("sample seed 0001".getBytes(), SdtidSample.SERIAL, 8, 60, 0, 33));
	}

	@Test
	public void ctfStringFromFileGivesPasscode() throws Exception {
		// This covers the file route and the CTF format together, with the string built for this
		// host's device ID.
		importsAndGivesPasscode(importToken("importTokenFromFile", file(CtfSample.build("pw", CLASS_ID, deviceId)), "pw"),
				CtfSample.SERIAL, new OtpGenerator("sample seed 0002".getBytes(), CtfSample.SERIAL, 8, 60, 0, 31));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		// Each format is given the wrong password through the opposite route from its passing
		// test, so both routes check the password for both formats.
		assertRefused(importToken("importTokenFromFile", file(SdtidSample.build("pw", "1", "20000001")), "px"));
		assertRefused(importToken("importTokenFromData", CtfSample.build("pw", CLASS_ID, deviceId), "px"));
	}

	@Test
	public void alteredTokenFileOrCtfStringIsRefused() throws Exception {
		String xml = SdtidSample.build("pw", "1", "20000001");
		// Changing only visible text inside the XML must make the import fail, so the importer has
		// to detect a change to that field.
		assertRefused(importToken("importTokenFromData", xml.replace(">Sample<", ">Sampler<"), "pw"));
		String ctf = CtfSample.build("pw", CLASS_ID, deviceId);
		// Changes the character at index 300: a '1' becomes '2' and anything else becomes '1', so
		// the string always differs. The CTF string must be longer than 301 characters.
		String changed = ctf.substring(0, 300) + (ctf.charAt(300) == '1' ? '2' : '1') + ctf.substring(301);
		assertRefused(importToken("importTokenFromData", changed, "pw"));
	}

	@Test
	public void ctfStringBoundToAnotherDeviceIsRefused() throws Exception {
		// The substitute ID is 24 uppercase hex characters, the same form getDeviceID returns, so
		// only its value differs from this device's ID.
		assertRefused(importToken("importTokenFromData", CtfSample.build("pw", CLASS_ID, "0123456789ABCDEF01234567"), "pw"));
	}

	@Test
	public void algorithmOrFormFactorThatTheImporterRefuses() throws Exception {
		// Each line changes one build argument from the accepted sample: first the second
		// argument, then the third.
		assertRefused(importToken("importTokenFromData", SdtidSample.build("pw", "0", "20000001"), "pw"));
		assertRefused(importToken("importTokenFromData", SdtidSample.build("pw", "1", "1"), "pw"));
	}

	@Test
	public void missingFileIsRefused() throws Exception {
		// A path that does not exist gives the same error code as a bad token, not a separate one.
		assertRefused(importToken("importTokenFromFile", "/no/such/token.sdtid", "pw"));
	}
}
