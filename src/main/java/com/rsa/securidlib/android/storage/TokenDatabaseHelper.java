/*
 * Stores one-time-password tokens in an SQLite database that the Android open helper creates or
 * migrates on first open. onCreate builds the tokens and datas tables, and onUpgrade moves older
 * schemas forward in three separate transactions. Each token row keeps its seed encrypted under
 * the key the DeviceKeyStore resolves from the database. It also keeps a TOKEN_HASH, an HmacSha256
 * under that same key over the serialized metadata followed by the encrypted seed. getToken and
 * getTokenList check that hash before returning anything, and every TokenStorage method is
 * synchronized on the one shared instance.
 */
package com.rsa.securidlib.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rsa.securidlib.android.crypto.HmacSha256;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeserializationException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.SerializationException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.secret.ProtectedBytes;
import com.rsa.securidlib.secret.provider.DefaultCryptoProvider;
import com.rsa.securidlib.tokenstorage.StoredToken;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import com.rsa.securidlib.tokenstorage.TokenSerializer;
import com.rsa.securidlib.tokenstorage.TokenStorage;

import java.util.Arrays;
import java.util.Vector;

/**
 * Opens the securidDB database and migrates it up to DATABASE_VERSION. Reads and writes of seeds
 * and hashes go through the DeviceKeyStore set with setDeviceKeyStore.
 */
public class TokenDatabaseHelper extends SQLiteOpenHelper implements TokenStorage {

	/**
	 * Name of the database file; changing it makes the helper open a different, empty database.
	 */
	private static final String DATABASE_NAME = "securidDB";
	/**
	 * SQLiteOpenHelper compares this with the stored version and calls onUpgrade when the stored
	 * one is lower. onUpgrade's table branches only name target versions 2 to 5, so at a higher
	 * value none of those steps would run.
	 */
	private static final int DATABASE_VERSION = 5;
	/**
	 * Created lazily by getInstance and then shared by every caller.
	 */
	private static TokenDatabaseHelper instance = null;

	/**
	 * Passed to KeyDerivationManager and to reencryptDeviceKey during upgrades.
	 */
	Context context;

	/**
	 * Null until setDeviceKeyStore runs; its resolveKey supplies the key for every seed encryption
	 * and every TOKEN_HASH.
	 */
	private DeviceKeyStore deviceKeyStore = null;

	/**
	 * Every later call returns the first helper built, so the context from the first call is the
	 * one kept and later contexts are ignored.
	 */
	public static TokenDatabaseHelper getInstance(Context context) {
		if (instance == null)
			instance = new TokenDatabaseHelper(context);
		return instance;
	}

	private TokenDatabaseHelper(Context context) {
		// A null cursor factory gives default cursors; nothing is opened here, and onCreate or
		// onUpgrade runs on the first getWritableDatabase call.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Must be called before the database is first opened. Otherwise onCreate and onUpgrade skip
	 * every DeviceKeyStore step, and the hash and seed code below throws on the null device key store.
	 */
	void setDeviceKeyStore(DeviceKeyStore deviceKeyStore) {
		this.deviceKeyStore = deviceKeyStore;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A fresh database records PBKDF key derivation before createDeviceKey runs below, while
		// onUpgrade records AES128 for stores older than version 5.
		KeyDerivationManager.getInstance(context).setKeyDerivation("PBKDF");
		// Serial number is the primary key, so there is one row per serial. Every column is not
		// null, which is why addToken writes an empty string in place of a null nickname or
		// binding data.
		String ddl = "create table tokens (" +
				TokenColumn.SERIAL_NUMBER.getName() + " " + TokenColumn.SERIAL_NUMBER.getType() +
					" primary key not null," +
				TokenColumn.NICKNAME.getName() + " " + TokenColumn.NICKNAME.getType() + " not null," +
				TokenColumn.EXPIRATION_DATE.getName() + " " + TokenColumn.EXPIRATION_DATE.getType() + " not null," +
				TokenColumn.PIN_TYPE.getName() + " " + TokenColumn.PIN_TYPE.getType() + " not null," +
				TokenColumn.PRN_PERIOD.getName() + " " + TokenColumn.PRN_PERIOD.getType() + " not null," +
				TokenColumn.PRN_LENGTH.getName() + " " + TokenColumn.PRN_LENGTH.getType() + " not null," +
				TokenColumn.ROOT_SEED.getName() + " " + TokenColumn.ROOT_SEED.getType() + " not null," +
				TokenColumn.OTP_MODE.getName() + " " + TokenColumn.OTP_MODE.getType() + " not null," +
				TokenColumn.DEVICE_BINDING_DATA.getName() + " " + TokenColumn.DEVICE_BINDING_DATA.getType() + " not null," +
				TokenColumn.ALGORITHM.getName() + " " + TokenColumn.ALGORITHM.getType() + " not null," +
				TokenColumn.BIRTH_DATE.getName() + " " + TokenColumn.BIRTH_DATE.getType() + " not null," +
				TokenColumn.MAX_TXCOUNT.getName() + " " + TokenColumn.MAX_TXCOUNT.getType() + " not null," +
				TokenColumn.SIGNATURE_COUNT.getName() + " " + TokenColumn.SIGNATURE_COUNT.getType() + " not null," +
				TokenColumn.LAST_TX_TIME.getName() + " " + TokenColumn.LAST_TX_TIME.getType() + " not null," +
				TokenColumn.TOKEN_HASH.getName() + " " + TokenColumn.TOKEN_HASH.getType() + " not null);";
		db.execSQL(ddl);
		// The four nullable blob columns are the same shape that addHwsnColumn produces on
		// upgrade, so new and migrated databases end up alike.
		ddl = "create table datas (" +
				"KEYVALUEIMEI blob  null," +
				"KEYVALUEMAC blob  null," +
				"KEYVALUEALTIMEI blob  null," +
				"KEYVALUEHWSN blob  null);";

		db.execSQL(ddl);
		
		// Without a device key store, or when the device id cannot be read, the tables are still created
		// but no device key is stored.
		if (deviceKeyStore != null) {
			try {
				deviceKeyStore.createDeviceKey(db);
			} catch (DeviceIDInaccessibleException e) {
			}
		}
	}

	/**
	 * Runs when the stored version is below DATABASE_VERSION, first recording the key derivation
	 * for the old store. The datas steps, the tokens steps and the device id rebind each get their
	 * own transaction, so a failure in one group rolls back only that group. Groups that already
	 * committed stay. For example, 2 to 5 runs upgradeDatasToV3 and addHwsnColumn, then
	 * recreateTokensTable and upgradeTokensToV4, then rebindDeviceIds.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// set the key derivation algorithm
		if (oldVersion < 5)
			KeyDerivationManager.getInstance(context).setKeyDerivation("AES128");
		else
			KeyDerivationManager.getInstance(context).setKeyDerivation("PBKDF");
		db.beginTransaction();
		// Pairs are matched exactly, and a later target repeats the earlier steps in order. Those
		// steps are reshape (from 1), then the version 3 step (from 1 or 2), then the HWSN column.
		// A stored version of 4 matches no branch here.
		try {
			// changed datas table
			if (oldVersion == 1 && newVersion == 2) {
				reshapeDatasTable(db);
			} else if (oldVersion == 1 && newVersion == 3) {
				reshapeDatasTable(db);
				upgradeDatasToV3(db);
			} else if (oldVersion == 1 && (newVersion == 4 || newVersion == 5)) {
				reshapeDatasTable(db);
				upgradeDatasToV3(db);
				addHwsnColumn(db);
			} else if (oldVersion == 2 && newVersion == 3) {
				upgradeDatasToV3(db);
			} else if (oldVersion == 2 && (newVersion == 4 || newVersion == 5)) {
				upgradeDatasToV3(db);
				addHwsnColumn(db);
			} else if (oldVersion == 3 && (newVersion == 4 || newVersion == 5)) {
				addHwsnColumn(db);
			} 
			// Reached only when no step threw; without this mark endTransaction rolls the group
			// back.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// failures are ignored; the transaction is rolled back
		}
		// Runs after the catch as well, so the transaction is always closed before the tokens
		// group starts.
		db.endTransaction();
		
		db.beginTransaction();
		// Same exact-pair ladder for the tokens table: the version 2 step, then the rebuild with
		// default columns, then the version 4 step.
		try {
			// changed tokens table
			if (oldVersion == 1 && newVersion == 2) {
				upgradeTokensToV2(db);
			} else if (oldVersion == 1 && newVersion == 3) {
				upgradeTokensToV2(db);
				recreateTokensTable(db);
			} else if (oldVersion == 1 && (newVersion == 4 || newVersion == 5)) {
				upgradeTokensToV2(db);
				recreateTokensTable(db);
				upgradeTokensToV4(db);
			} else if (oldVersion == 2 && newVersion == 3) {
				recreateTokensTable(db);
			} else if (oldVersion == 2 && (newVersion == 4 || newVersion == 5)) {
				recreateTokensTable(db);
				upgradeTokensToV4(db);
			} else if (oldVersion == 3 && (newVersion == 4 || newVersion == 5)) {
				upgradeTokensToV4(db);
			} 
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// failures are ignored; the transaction is rolled back
		}
		db.endTransaction();

		// rebind the device ids when upgrading to version 5
		db.beginTransaction();
		try {
			// Unlike the ladders above, this covers every old version up to 4 when the target is
			// 5, including 4 itself.
			if (oldVersion <= 4 && newVersion == 5)
				rebindDeviceIds(db);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// failures are ignored; the transaction is rolled back
		}
		db.endTransaction();
	}

	/**
	 * Turns the datas table that has a DATAVALUE column into the three-column shape. It copies
	 * into a temporary table, drops and recreates datas, copies back and drops the copy, and this
	 * order keeps every row through the drop.
	 */
	private void reshapeDatasTable(SQLiteDatabase db) {
		String ddl = "create temporary table datas_temp(" +
				"KEYVALUEIMEI blob null, " +
				"KEYVALUEMAC blob null, " +
				"KEYVALUEALTIMEI blob null);";
		db.execSQL(ddl);
		// The old DATAVALUE lands in KEYVALUEIMEI, and the MAC and ALTIMEI columns start as null.
		// The select needs a DATAVALUE column, so on any other shape it throws and onUpgrade rolls
		// back the datas group.
		ddl = "insert into datas_temp select DATAVALUE,null,null from datas;";
		db.execSQL(ddl);

		ddl = "drop table datas;";
		db.execSQL(ddl);

		ddl = "create table datas(" +
				"KEYVALUEIMEI blob null, " +
				"KEYVALUEMAC blob null, " +
				"KEYVALUEALTIMEI blob null);";
		db.execSQL(ddl);
		ddl = "insert into datas select KEYVALUEIMEI,KEYVALUEMAC,KEYVALUEALTIMEI from datas_temp;";
		db.execSQL(ddl);
		ddl = "drop table datas_temp;";
		db.execSQL(ddl);
	}

	/**
	 * Rebuilds datas the same way to append a KEYVALUEHWSN column, keeping the three existing
	 * columns of each row.
	 */
	private void addHwsnColumn(SQLiteDatabase db) {
		String ddl = "create temporary table datas_temp(" +
				"KEYVALUEIMEI blob null, " +
				"KEYVALUEMAC blob null, " +
				"KEYVALUEALTIMEI blob null, " +
				"KEYVALUEHWSN blob null);";
		db.execSQL(ddl);
		
		// Existing rows get a null HWSN value; the copy needs the three-column shape that
		// reshapeDatasTable or an earlier version left.
		ddl = "insert into datas_temp select KEYVALUEIMEI,KEYVALUEMAC,KEYVALUEALTIMEI,null from datas;";
		db.execSQL(ddl);
		ddl = "drop table datas;";
		db.execSQL(ddl);
		ddl = "create table datas(" +
				"KEYVALUEIMEI blob null, " +
				"KEYVALUEMAC blob null, " +
				"KEYVALUEALTIMEI blob null, " +
				"KEYVALUEHWSN blob null);";
		db.execSQL(ddl);
		ddl = "insert into datas select KEYVALUEIMEI,KEYVALUEMAC,KEYVALUEALTIMEI,KEYVALUEHWSN from datas_temp;";
		db.execSQL(ddl);
		ddl = "drop table datas_temp;";
		db.execSQL(ddl);
		
		// wipe the stored device ids
		if(deviceKeyStore != null) {
			// Runs after the rebuild, so it works on the new four-column datas table. Without a
			// device key store, or if the ids cannot be read, the old values stay.
			try {
				
				deviceKeyStore.wipeStoredIds(db);
				
			} catch (DeviceIDInaccessibleException e) {
			}
		}
	}

	private void upgradeDatasToV3(SQLiteDatabase db) {
		
	}

	/**
	 * Reloads the device key into the upgraded database. Without a device key store, or when the device id
	 * cannot be read, nothing happens and the transaction still commits.
	 */
	private void rebindDeviceIds(SQLiteDatabase db) {
		if(deviceKeyStore != null) {
			try {
				
				deviceKeyStore.reencryptDeviceKey(context,db);
				
			} catch (DeviceIDInaccessibleException e) {
			}
		}
	}
	
	private void upgradeTokensToV2(SQLiteDatabase db) {
		
	}

	private void upgradeTokensToV4(SQLiteDatabase db) {
		
	}

	/**
	 * Rebuilds tokens so that the five newer columns exist with defaults, then recomputes every
	 * row's TOKEN_HASH through convertTokens. Exceptions from any of these steps are caught here
	 * and not passed on to onUpgrade.
	 */
	private void recreateTokensTable(SQLiteDatabase db) {

		try {
			// changed tokens table
			String ddl = "create table tokens_temp ( " +
					TokenColumn.SERIAL_NUMBER.getName() + " " + TokenColumn.SERIAL_NUMBER.getType() + " primary key not null," +
					TokenColumn.NICKNAME.getName() + " " + TokenColumn.NICKNAME.getType() + " not null," +
					TokenColumn.EXPIRATION_DATE.getName() + " " + TokenColumn.EXPIRATION_DATE.getType() + " not null," +
					TokenColumn.PIN_TYPE.getName() + " " + TokenColumn.PIN_TYPE.getType() + " not null," +
					TokenColumn.PRN_PERIOD.getName() + " " + TokenColumn.PRN_PERIOD.getType() + " not null," +
					TokenColumn.PRN_LENGTH.getName() + " " + TokenColumn.PRN_LENGTH.getType() + " not null," +
					TokenColumn.ROOT_SEED.getName() + " " + TokenColumn.ROOT_SEED.getType() + " not null," +
					TokenColumn.OTP_MODE.getName() + " " + TokenColumn.OTP_MODE.getType() + " not null," +
					TokenColumn.DEVICE_BINDING_DATA.getName() + " " + TokenColumn.DEVICE_BINDING_DATA.getType() + " not null," +
					TokenColumn.ALGORITHM.getName() + " " + TokenColumn.ALGORITHM.getType() + " default 1 not null," +
					TokenColumn.BIRTH_DATE.getName() + " " + TokenColumn.BIRTH_DATE.getType() + " default 0 not null," +
					TokenColumn.MAX_TXCOUNT.getName() + " " + TokenColumn.MAX_TXCOUNT.getType() + " default 0 not null," +
					TokenColumn.SIGNATURE_COUNT.getName() + " " + TokenColumn.SIGNATURE_COUNT.getType() + " default 0 not null," +
					TokenColumn.LAST_TX_TIME.getName() + " " + TokenColumn.LAST_TX_TIME.getType() + " default 0 not null," +
					TokenColumn.TOKEN_HASH.getName() + " " + TokenColumn.TOKEN_HASH.getType() + " not null );";
			// Defaults matter here because the copy below supplies only the ten older columns.
			// Without them the not null constraints would reject every copied row.
			db.execSQL(ddl);

			// merge the data into the temporary table
			ddl = "insert into tokens_temp ( " +
					TokenColumn.SERIAL_NUMBER.getName() + ", " +
					TokenColumn.NICKNAME.getName() + ", " +
					TokenColumn.EXPIRATION_DATE.getName() + ", " +
					TokenColumn.PIN_TYPE.getName() + ", " +
					TokenColumn.PRN_PERIOD.getName() + ", " +
					TokenColumn.PRN_LENGTH.getName() + ", " +
					TokenColumn.ROOT_SEED.getName() + ", " +
					TokenColumn.OTP_MODE.getName() + ", " +
					TokenColumn.DEVICE_BINDING_DATA.getName() + ", " +
					TokenColumn.TOKEN_HASH.getName() + " ) " +
					" select p." + TokenColumn.SERIAL_NUMBER.getName() + ", " +
					"p." + TokenColumn.NICKNAME.getName() + ", " +
					"p." + TokenColumn.EXPIRATION_DATE.getName() + ", " +
					"p." + TokenColumn.PIN_TYPE.getName() + ", " +
					"p." + TokenColumn.PRN_PERIOD.getName() + ", " +
					"p." + TokenColumn.PRN_LENGTH.getName() + ", " +
					"p." + TokenColumn.ROOT_SEED.getName() + ", " +
					"p." + TokenColumn.OTP_MODE.getName() + ", " +
					"p." + TokenColumn.DEVICE_BINDING_DATA.getName() + ", " +
					"p." + TokenColumn.TOKEN_HASH.getName() + " from tokens p;";
			// Columns not listed take the defaults declared above. For example, an old row arrives
			// with ALGORITHM 1, and BIRTH_DATE, MAX_TXCOUNT, SIGNATURE_COUNT and LAST_TX_TIME all
			// 0.
			db.execSQL(ddl);

			// drop the tokens table
			ddl = "drop table tokens;";
			db.execSQL(ddl);

			// change the temporary table's name to the target table's name
			ddl = "alter table tokens_temp rename to tokens;";
			// The rename can only follow the drop, because the name tokens has to be free first.
			db.execSQL(ddl);
		

			// convert the database
			convertTokens(db, 2);
			
		} catch (Exception se) {
		}
	}

	/**
	 * Walks every row of tokens. Version 1 checks each stored hash with checkTokenHash, and
	 * version 2 rewrites it with rehashToken. With any other version converted stays false, so the
	 * first row throws. The first row that fails stops the walk with DatabaseException, and rows
	 * already updated stay as they are within the caller's transaction. An empty table returns
	 * without work.
	 */
	private void convertTokens(SQLiteDatabase db, int version) throws DatabaseException, InvalidParameterException, EncryptFailException,
			DecryptFailException, CryptoInitializationException, DeviceIDInaccessibleException {

		Cursor cursor = null;

		try {
			
			// The SQLiteDatabase methods need a live database, so a null one is turned into
			// DatabaseException up front.
			if(db == null)
				throw new DatabaseException();
			
			// All columns with no filter; the readers below index by TokenColumn.getIndex, so they
			// rely on select * returning columns in the table's declared order.
			cursor = db.query("tokens", null, null, null, null, null, null);
			
			if(cursor == null)
				throw new DatabaseException();
			
			if( cursor.getCount() > 0 ) {
				
				boolean moveNext = true;
				
				// start at the beginning
				cursor.moveToFirst();
				while(moveNext) {
					boolean converted = false;
					try {
						// Exceptions from either step are folded into converted being false, so
						// every row failure surfaces as the same DatabaseException.
						if( 1 == version ) {//check the check sum
							converted = checkTokenHash(cursor, db);
						}
						if( 2 == version ) {
							converted = rehashToken(db, cursor);
						}
					}catch(Exception e) {
						converted = false;
					}
					// a row that could not be processed is an error
					if(!converted) {
						throw new DatabaseException();
					}
					// moveToNext returns false after the last row, which ends the loop.
					moveNext = cursor.moveToNext();
				}
			}
		} catch (SQLException se) {
			throw new DatabaseException();
		}
		finally {
			// The finally closes the cursor on every path, including the DatabaseException thrown
			// for a failed row.
			if(cursor != null && cursor.isClosed() == false) {
				cursor.close();
			}
		}
	}

	/*
	 * Check to see if the hash of the current row in the cursor returned by a
	 * query of the tokens table matches the hash of the values loaded from the
	 * same row.
	 */
	private boolean checkTokenHash(Cursor cursor, SQLiteDatabase db) throws InvalidParameterException, EncryptFailException {
		
		// Returns false instead of throwing when the cursor is not on a row, so callers treat it
		// as a failed check.
		if ( cursor == null || cursor.getCount() == 0 || cursor.isBeforeFirst() || cursor.isAfterLast() ) {
			return false;
		}

		// Null columns leave these starting values (null or 0) in place.
		String nickname = null;
		String serialNumber = null;
		long expirationDate = 0;
		int pinType = 0;
		int prnLength = 0;
		ProtectedBytes rootSeed = null;
		String deviceBindingData = null;
		byte [] existingHash = null;
		int otpMode = 0;
		int prnPeriod = 0;
		byte[] encryptedSeed = null;
		
		try {

			if (!cursor.isNull(TokenColumn.NICKNAME.getIndex())) {
				nickname = cursor.getString(TokenColumn.NICKNAME.getIndex());
			}
			if (!cursor.isNull(TokenColumn.SERIAL_NUMBER.getIndex())) {
				serialNumber = cursor.getString(TokenColumn.SERIAL_NUMBER.getIndex());
			}
			if (!cursor.isNull(TokenColumn.EXPIRATION_DATE.getIndex())) {
				expirationDate = cursor.getLong(TokenColumn.EXPIRATION_DATE.getIndex());
			}
			if (!cursor.isNull(TokenColumn.PIN_TYPE.getIndex())) {
				pinType = cursor.getInt(TokenColumn.PIN_TYPE.getIndex());
			}
			if (!cursor.isNull(TokenColumn.PRN_PERIOD.getIndex())) {
				prnPeriod = cursor.getInt(TokenColumn.PRN_PERIOD.getIndex());
			}
			if (!cursor.isNull(TokenColumn.PRN_LENGTH.getIndex())) {
				prnLength = cursor.getInt(TokenColumn.PRN_LENGTH.getIndex());
			}
			if (!cursor.isNull(TokenColumn.ROOT_SEED.getIndex())) {
				encryptedSeed = cursor.getBlob(TokenColumn.ROOT_SEED.getIndex());
				// The seed is decrypted with the key resolved from this database; if that fails,
				// the catch below turns it into false.
				rootSeed = new ProtectedBytes(DefaultCryptoProvider
						.getInstance()
							.decrypt(
									encryptedSeed, deviceKeyStore
											.resolveKey(db)));
			}
			if (!cursor.isNull(TokenColumn.OTP_MODE.getIndex())) {
				otpMode = cursor.getInt(TokenColumn.OTP_MODE.getIndex());
			}
			if (!cursor.isNull(TokenColumn.DEVICE_BINDING_DATA.getIndex())) {
				deviceBindingData = cursor.getString(TokenColumn.DEVICE_BINDING_DATA.getIndex());
			}
			if (!cursor.isNull(TokenColumn.TOKEN_HASH.getIndex())) {
				existingHash = cursor.getBlob(TokenColumn.TOKEN_HASH.getIndex());
			}
			
			StoredToken storedToken = new StoredToken(
					rootSeed,
					nickname,
					serialNumber,
					expirationDate,
					prnLength,
					prnPeriod,
					otpMode,
					pinType,
					deviceBindingData);
			
			// The hash is recomputed over the ciphertext read from the row, not over the decrypted
			// seed, using the version 0 metadata serialization. Any change to a hashed column or
			// to the stored ciphertext changes the result.
			byte [] currentHash = computeTokenHash(storedToken, encryptedSeed, 0, db);
			
			ProtectedBytes.scrub(encryptedSeed);
			// Byte-for-byte comparison with the TOKEN_HASH column; any difference means the row
			// fails.
			return Arrays.equals(existingHash, currentHash);
			
		}catch(Exception e) {
			// Any exception, decryption and serialization included, counts as a mismatch after the
			// ciphertext copy is scrubbed.
			ProtectedBytes.scrub(encryptedSeed);
			return false;
		}
	}

	/**
	 * Reads the full row, encrypts its seed under the currently resolved key, and stores a fresh
	 * TOKEN_HASH over the metadata and that ciphertext. Only TOKEN_HASH is written.
	 */
	private boolean rehashToken(SQLiteDatabase db, Cursor cursor)
			throws InvalidParameterException, EncryptFailException,
			DecryptFailException, CryptoInitializationException,
			DeviceIDInaccessibleException, DeserializationException,
			DatabaseException {

		// select to StoredToken
		StoredToken token = readToken(cursor, db);

		// perform updates via where
		String whereClause = TokenColumn.SERIAL_NUMBER.getName() + "=?";

		// mutate values with an update call
		ContentValues cv = new ContentValues();

		// encrypt the seed and compute the token hash
		byte[] seedBytes = token.getRootSeed().unwrap();
		// The plain seed bytes are unwrapped just for this call and scrubbed right after it.
		byte[] encryptedSeedBytes = DefaultCryptoProvider.getInstance().encrypt(
				seedBytes, deviceKeyStore.resolveKey(db));
		ProtectedBytes.scrub(seedBytes);

		cv.put(TokenColumn.TOKEN_HASH.getName(), computeTokenHash(token,
				encryptedSeedBytes, 0, db));

		// The serial number is the primary key, so the update touches at most one row.
		String[] whereArgs = { token.getMetadata().getSerialNumber().toString() };

		db.update("tokens", cv, whereClause, whereArgs);
		
		// Failures come out as exceptions, which convertTokens turns into a failed row, so true is
		// the only value returned.
		return true;

	}

	/**
	 * Builds a StoredToken from all fifteen columns of the cursor's current row, decrypting the
	 * seed with the resolved key. It throws InvalidParameterException when the cursor is off a
	 * row, where checkTokenHash returns false instead.
	 */
	private StoredToken readToken(Cursor cursor, SQLiteDatabase db)
			throws InvalidParameterException, EncryptFailException,
			DecryptFailException, CryptoInitializationException,
			DeviceIDInaccessibleException, DeserializationException,
			DatabaseException {

		// make sure the cursor isn't in a broken state
		if (cursor == null || cursor.getCount() == 0 || cursor.isBeforeFirst()
				|| cursor.isAfterLast()) {
			throw new InvalidParameterException();
		}

		// get the values and initialize the object
		String nickname = null;
		String serialNumber = null;
		long expirationDate = 0;
		int pinType = 0;
		int prnLength = 0;
		int prnPeriod = 0;
		int otpMode = 0;
		ProtectedBytes rootSeed = null;
		String deviceBindingData = null;
		byte[] encryptedSeedBytes = null;
		byte[] existingHash = null;
		// A null ALGORITHM column leaves -1 here, which differs from the default of 1 that
		// recreateTokensTable gives copied rows.
		int algorithm = -1;
		int maxTxCount = 0;
		int signatureCount = 0;
		long birthDate = 0;
		long lastTxTime = 0;

		if (!cursor.isNull(TokenColumn.NICKNAME.getIndex())) {
			nickname = cursor.getString(TokenColumn.NICKNAME.getIndex());
		}
		if (!cursor.isNull(TokenColumn.SERIAL_NUMBER.getIndex())) {
			serialNumber = cursor.getString(TokenColumn.SERIAL_NUMBER
					.getIndex());
		}
		if (!cursor.isNull(TokenColumn.EXPIRATION_DATE.getIndex())) {
			expirationDate = cursor.getLong(TokenColumn.EXPIRATION_DATE
					.getIndex());
		}
		if (!cursor.isNull(TokenColumn.PIN_TYPE.getIndex())) {
			pinType = cursor.getInt(TokenColumn.PIN_TYPE.getIndex());
		}
		if (!cursor.isNull(TokenColumn.PRN_PERIOD.getIndex())) {
			prnPeriod = cursor.getInt(TokenColumn.PRN_PERIOD.getIndex());
		}
		if (!cursor.isNull(TokenColumn.PRN_LENGTH.getIndex())) {
			prnLength = cursor.getInt(TokenColumn.PRN_LENGTH.getIndex());
		}
		if (!cursor.isNull(TokenColumn.ROOT_SEED.getIndex())) {
			encryptedSeedBytes = cursor.getBlob(TokenColumn.ROOT_SEED
					.getIndex());

			// The decrypted seed is held in ProtectedBytes inside the returned token, while the
			// ciphertext copy is scrubbed below.
			rootSeed = new ProtectedBytes(DefaultCryptoProvider
					.getInstance()
						.decrypt(
								encryptedSeedBytes, deviceKeyStore
										.resolveKey(db)));
		}
		if (!cursor.isNull(TokenColumn.OTP_MODE.getIndex())) {
			otpMode = cursor.getInt(TokenColumn.OTP_MODE.getIndex());
		}
		if (!cursor.isNull(TokenColumn.DEVICE_BINDING_DATA.getIndex())) {
			deviceBindingData = cursor
					.getString(TokenColumn.DEVICE_BINDING_DATA
							.getIndex());
		}
		if (!cursor.isNull(TokenColumn.TOKEN_HASH.getIndex())) {
			existingHash = cursor.getBlob(TokenColumn.TOKEN_HASH
					.getIndex());
		}
		if (!cursor.isNull(TokenColumn.ALGORITHM.getIndex())) {
			algorithm = cursor.getInt(TokenColumn.ALGORITHM.getIndex());
		}
		if (!cursor.isNull(TokenColumn.MAX_TXCOUNT.getIndex())) {
			maxTxCount = cursor.getInt(TokenColumn.MAX_TXCOUNT.getIndex());
		}
		if (!cursor.isNull(TokenColumn.SIGNATURE_COUNT.getIndex())) {
			signatureCount = cursor.getInt(TokenColumn.SIGNATURE_COUNT
					.getIndex());
		}
		if (!cursor.isNull(TokenColumn.BIRTH_DATE.getIndex())) {
			birthDate = cursor.getLong(TokenColumn.BIRTH_DATE.getIndex());
		}
		if (!cursor.isNull(TokenColumn.LAST_TX_TIME.getIndex())) {
			lastTxTime = cursor.getLong(TokenColumn.LAST_TX_TIME.getIndex());
		}

		// create read token
		StoredToken token = new StoredToken(rootSeed, nickname, serialNumber,
				birthDate, expirationDate, prnLength, prnPeriod, otpMode,
				pinType, deviceBindingData, algorithm, maxTxCount,
				signatureCount, lastTxTime);

		// scrub temporary stored seed
		ProtectedBytes.scrub(encryptedSeedBytes);
		return token;
	}

	/**
	 * The key comes from deviceKeyStore.resolveKey(db) in both branches. Version 0 digests
	 * metaData.serialize(), and any other version digests a TokenSerializer over serializeV2.
	 * Every caller in this class passes 0. The metadata goes in first and the encrypted seed
	 * second. Changing that order or the version changes every hash, and stored rows would then
	 * fail checkTokenHash.
	 */
	private byte[] computeTokenHash(StoredToken token,
			byte[] encryptedSeedBytes, int version, SQLiteDatabase db)
			throws CryptoInitializationException, InvalidParameterException,
			DecryptFailException, DeviceIDInaccessibleException,
			DeserializationException, DatabaseException, EncryptFailException {

		// A null ciphertext is rejected, so a row without a seed can never produce a matching
		// hash.
		if (token == null || encryptedSeedBytes == null)
			throw new InvalidParameterException();

		byte[] toDigest = null;
		HmacSha256 digest = null;
		try {

			TokenMetadata metaData = token.getMetadata();

			// initialize the digest engine and serialize the metadata
			if(version == 0) {
				digest = new HmacSha256(deviceKeyStore.resolveKey(db));
				toDigest = metaData.serialize();
			}
			// otherwise use the V2 serialization
			else {
				digest = new HmacSha256(deviceKeyStore.resolveKey(db));
				TokenSerializer ts = new TokenSerializer(metaData.serializeV2());
				toDigest = ts.serialize();
			}

			
			// update the digest with the metadata
			digest.update(toDigest);
		}
		catch(SerializationException se) {
			// A serialization failure reaches callers as InvalidParameterException.
			throw new InvalidParameterException();
		}
		catch(DeserializationException se) {
			throw new DeserializationException();
		}

		// update the digest with the seed
		digest.update(encryptedSeedBytes);

		// finalize the digest
		return digest.finish();
	}

	/**
	 * Writes the token's row: its seed encrypted under the device key and its TOKEN_HASH made
	 * as rehashToken makes it. A row with the same serial number is replaced.
	 */
	@Override
	public synchronized void addToken(StoredToken token) throws InvalidParameterException,
			DeviceIDInaccessibleException, TokenImportFailureException {
		if (token == null || token.getRootSeed() == null)
			throw new InvalidParameterException();
		TokenMetadata metaData = token.getMetadata();
		byte[] seedBytes = null;
		try {
			// Opening here can run onCreate or onUpgrade first, so the device key store must
			// already be set.
			SQLiteDatabase db = getWritableDatabase();
			seedBytes = token.getRootSeed().unwrap();
			byte[] encryptedSeedBytes = DefaultCryptoProvider.getInstance().encrypt(
					seedBytes, deviceKeyStore.resolveKey(db));
			ContentValues cv = new ContentValues();
			cv.put(TokenColumn.SERIAL_NUMBER.getName(), metaData.getSerialNumber());
			// Empty string stands in for a null nickname because the column is not null.
			cv.put(TokenColumn.NICKNAME.getName(), metaData.getNickname() == null ? "" : metaData.getNickname());
			cv.put(TokenColumn.EXPIRATION_DATE.getName(), metaData.getExpirationDate());
			cv.put(TokenColumn.PIN_TYPE.getName(), metaData.getPinType());
			cv.put(TokenColumn.PRN_PERIOD.getName(), metaData.getInterval());
			cv.put(TokenColumn.PRN_LENGTH.getName(), metaData.getDigits());
			cv.put(TokenColumn.ROOT_SEED.getName(), encryptedSeedBytes);
			cv.put(TokenColumn.OTP_MODE.getName(), metaData.getOtpMode());
			cv.put(TokenColumn.DEVICE_BINDING_DATA.getName(),
					metaData.getDeviceBindingData() == null ? "" : metaData.getDeviceBindingData());
			cv.put(TokenColumn.ALGORITHM.getName(), metaData.getAlgorithm());
			cv.put(TokenColumn.BIRTH_DATE.getName(), metaData.getBirthDate());
			cv.put(TokenColumn.MAX_TXCOUNT.getName(), metaData.getMaxTxCount());
			cv.put(TokenColumn.SIGNATURE_COUNT.getName(), metaData.getSignatureCount());
			cv.put(TokenColumn.LAST_TX_TIME.getName(), metaData.getLastTxTime());
			cv.put(TokenColumn.TOKEN_HASH.getName(),
					computeTokenHash(token, encryptedSeedBytes, 0, db));
			// insertWithOnConflict returns -1 when the row cannot be written. CONFLICT_REPLACE
			// first removes any row with the same serial number.
			if (db.insertWithOnConflict("tokens", null, cv, SQLiteDatabase.CONFLICT_REPLACE) == -1)
				throw new TokenImportFailureException();
		} catch (InvalidParameterException e) {
			// These two are caught before SecurIDLibException so they keep their own type instead
			// of becoming TokenImportFailureException.
			throw e;
		} catch (DeviceIDInaccessibleException e) {
			throw e;
		} catch (SecurIDLibException e) {
			throw new TokenImportFailureException();
		} catch (SQLException e) {
			throw new TokenImportFailureException();
		} finally {
			try {
				// Runs on every path; seedBytes is still null if the failure came before unwrap.
				ProtectedBytes.scrub(seedBytes);
			} catch (SecurIDLibException e) {
			}
		}
	}

	/**
	 * The token of this serial number, read only when its TOKEN_HASH matches.
	 */
	@Override
	public synchronized StoredToken getToken(String serialNumber) throws SecurIDLibException {
		if (serialNumber == null)
			throw new InvalidParameterException();
		// A writable handle is used even for this read, so it too can trigger creation or upgrade.
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query("tokens", null, TokenColumn.SERIAL_NUMBER.getName() + "=?",
				new String[] { serialNumber }, null, null, null);
		try {
			// moveToFirst is false when no row has this serial number.
			if (!cursor.moveToFirst())
				throw new InvalidParameterException("no token " + serialNumber);
			// A failed hash raises DatabaseException, so a tampered or undecryptable row is told
			// apart from a missing serial.
			if (!checkTokenHash(cursor, db))
				throw new DatabaseException();
			return readToken(cursor, db);
		} finally {
			cursor.close();
		}
	}

	/**
	 * The metadata of every row whose TOKEN_HASH matches.
	 */
	@Override
	public synchronized Vector<TokenMetadata> getTokenList() throws SecurIDLibException {
		Vector<TokenMetadata> tokens = new Vector<TokenMetadata>();
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query("tokens", null, null, null, null, null, null);
		try {
			// moveToNext starts from before the first row, so each row is visited once; rows that
			// fail the hash are left out of the result without an error.
			while (cursor.moveToNext()) {
				if (checkTokenHash(cursor, db))
					tokens.add(readToken(cursor, db).getMetadata());
			}
		} finally {
			cursor.close();
		}
		return tokens;
	}

	/**
	 * Writes a token's signature count and last transaction time, which TOKEN_HASH does not
	 * cover.
	 */
	@Override
	public synchronized void updateToken(String serialNumber, int signatureCount, long lastTxTime)
			throws SecurIDLibException {
		if (serialNumber == null)
			throw new InvalidParameterException();
		ContentValues cv = new ContentValues();
		cv.put(TokenColumn.SIGNATURE_COUNT.getName(), signatureCount);
		cv.put(TokenColumn.LAST_TX_TIME.getName(), lastTxTime);
		// update returns the number of rows changed, and 0 means no row has this serial number.
		if (getWritableDatabase().update("tokens", cv, TokenColumn.SERIAL_NUMBER.getName() + "=?",
				new String[] { serialNumber }) == 0)
			throw new InvalidParameterException("no token " + serialNumber);
	}

	@Override
	public synchronized void deleteToken(String serialNumber) throws SecurIDLibException {
		if (serialNumber == null)
			throw new InvalidParameterException();
		// delete returns the number of rows removed; 0 is reported the same way as in updateToken.
		if (getWritableDatabase().delete("tokens", TokenColumn.SERIAL_NUMBER.getName() + "=?",
				new String[] { serialNumber }) == 0)
			throw new InvalidParameterException("no token " + serialNumber);
	}
}
