/*
 * Checks that a token stored through the library's storage can still be read after a simulated
 * process restart. It also checks that the token is withheld once its row is edited by hand, and
 * that it stays readable when the database was left at schema version 4 or 3. Each test starts
 * from the one token added in addToken. restart() clears the library's static state and builds
 * fresh storage over the same Robolectric database, so every read runs through the helper's open
 * and upgrade path again. The upgrade tests rewrite the datas table directly and lower the version
 * before closing.
 */
package com.rsa.securidlib.android.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.secret.ProtectedBytes;
import com.rsa.securidlib.secret.provider.DefaultCryptoProvider;
import com.rsa.securidlib.tokenstorage.StoredToken;
import com.rsa.securidlib.tokenstorage.TokenStorage;

import it.torralin.hb.RSASecurIDManager.CordovaHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenDatabaseHelperTest {

	/**
	 * Sixteen ASCII bytes used as the root seed; the tests compare unwrapped seeds with this
	 * array, so the stored token is given a clone of it.
	 */
	private static final byte[] SEED = "0123456789abcdef".getBytes();
	private Context context;

	@Before
	public void addToken() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Clears the static state that Robolectric carries over from the previous test before this
		// test's first library instance is built.
		CordovaHost.newProcess();
		// The serial "000123456789" is the key every test looks the token up by. The 60 is the
		// value the first test reads back as the interval.
		new AndroidSecurIDLib(context).getTokenStorage().addToken(new StoredToken(
				new ProtectedBytes(SEED.clone()), "nick", "000123456789", 0L, 8, 60, 0, 31, ""));
	}

	/** A new process: new helper, device key store and crypto provider on the same database. */
	private TokenStorage restart() throws Exception {
		CordovaHost.newProcess();
		return new AndroidSecurIDLib(context).getTokenStorage();
	}

	@Test
	public void tokenSurvivesNewHelper() throws Exception {
		StoredToken token = restart().getToken("000123456789");
		assertArrayEquals(SEED, token.getRootSeed().unwrap());
		assertEquals(60, token.getMetadata().getInterval());
	}

	@Test
	public void rowWithWrongHashIsNotHandedOut() throws Exception {
		// Edits a stored column without going through the storage, so the row no longer matches
		// what was written with it.
		TokenDatabaseHelper.getInstance(context).getWritableDatabase()
				.execSQL("update tokens set PRNLENGTH = 6");
		TokenStorage storage = restart();
		// After the restart the edited token must be neither listed nor returned; getToken has to
		// throw SecurIDLibException rather than hand it out.
		assertFalse(storage.getTokenList().elements().hasMoreElements());
		try {
			storage.getToken("000123456789");
			fail();
		} catch (SecurIDLibException expected) {
		}
	}

	/** A version 4 database keeps its device key under the identifiers hashed the "AES128" way. */
	@Test
	public void upgradeFromVersion4KeepsTokensReadable() throws Exception {
		SQLiteDatabase db = TokenDatabaseHelper.getInstance(context).getWritableDatabase();
		// Reads the device key the current database holds, so it can be written back encrypted the
		// old way.
		byte[] deviceKey = new DeviceKeyStore(context).resolveKey(db);
		// Switching to AES128 makes getCurrentIdHashes return identifiers hashed that way; the
		// vector's element 2 is the one stored under KEYVALUEHWSN.
		KeyDerivationManager.getInstance(context).setKeyDerivation("AES128");
		byte[] hwsnId = (byte[]) DefaultCryptoProvider.getInstance().getCurrentIdHashes().get(2);
		ContentValues keys = new ContentValues();
		// With the IMEI copy cleared, only the HWSN column can yield the device key during the
		// upgrade.
		keys.putNull("KEYVALUEIMEI");
		keys.put("KEYVALUEHWSN", DefaultCryptoProvider.getInstance().encrypt(deviceKey, hwsnId));
		db.update("datas", keys, null, null);
		// Setting version 4 and closing makes the next open run the helper's upgrade from 4.
		db.setVersion(4);
		db.close();

		StoredToken token = restart().getToken("000123456789");
		// The upgrade is expected to move the derivation from AES128 to PBKDF while keeping the
		// seed readable.
		assertEquals("PBKDF", KeyDerivationManager.getInstance(context).getKeyDerivation());
		assertArrayEquals(SEED, token.getRootSeed().unwrap());
	}

	/** A version 3 database that keeps its device key under the IMEI in another column than the IMEI's. */
	@Test
	public void upgradeFromVersion3FindsTheKeyUnderTheImei() throws Exception {
		// The permission and a fixed device id give the library an IMEI to hash, and element 0 of
		// the id hashes is taken from it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		SQLiteDatabase db = TokenDatabaseHelper.getInstance(context).getWritableDatabase();
		byte[] deviceKey = new DeviceKeyStore(context).resolveKey(db);
		KeyDerivationManager.getInstance(context).setKeyDerivation("AES128");
		byte[] imeiId = (byte[]) DefaultCryptoProvider.getInstance().getCurrentIdHashes().get(0);
		// Recreates datas with only the three columns of the version 3 layout, which drops every
		// other stored key copy.
		db.execSQL("drop table datas");
		db.execSQL("create table datas (KEYVALUEIMEI blob null, KEYVALUEMAC blob null, KEYVALUEALTIMEI blob null)");
		ContentValues keys = new ContentValues();
		// The key is encrypted under the IMEI hash but placed in KEYVALUEMAC, so the upgrade has
		// to look beyond the IMEI column to find it.
		keys.put("KEYVALUEMAC", DefaultCryptoProvider.getInstance().encrypt(deviceKey, imeiId));
		db.insert("datas", null, keys);
		db.setVersion(3);
		db.close();

		assertArrayEquals(SEED, restart().getToken("000123456789").getRootSeed().unwrap());
	}
}
