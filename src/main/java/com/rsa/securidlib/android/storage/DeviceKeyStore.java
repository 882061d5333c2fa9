package com.rsa.securidlib.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.secret.ProtectedBytes;
import com.rsa.securidlib.secret.provider.DefaultCryptoProvider;

import java.util.Arrays;
import java.util.Vector;

/**
 * <p>Manages the device key, which is stored in the database encrypted
 * with the device identifiers (IMEI and hardware serial number).</p>
 */
public class DeviceKeyStore {

	/**
	 * Helper used to open and close the database.
	 */
	private TokenDatabaseHelper dbHelper;
	/**
	 * Records per identifier whether it is in use for the stored keys; every path that writes or
	 * clears a key entry updates it through markIdentifier.
	 */
	private KeyDerivationManager deviceFlags = null;

	/**
	 * Constructor that obtains the TokenDatabaseHelper and the KeyDerivationManager
	 * instances for the given context.
	 * 
	 * @param		context - The context that is used to get the instances
	 * @exception	InvalidParameterException thrown if context is null
	 */
	public DeviceKeyStore(Context context) throws InvalidParameterException {
		if (null == context) {
			throw  new InvalidParameterException();
		} 
		
		// Both instances come from getInstance, so every store built on the same context shares
		// one helper and one manager.
		dbHelper = TokenDatabaseHelper.getInstance(context);
		dbHelper.setDeviceKeyStore(this);
		deviceFlags = KeyDerivationManager.getInstance(context);
	}
	
	/**
	 * Private method for saving the stored keys in the database.  The first row is
	 * updated if the table already has rows, otherwise a new row is inserted.
	 * 
	 * @param	db - the database
	 * @param	keyValues  - Vector of byte[]
	 * @exception InvalidParameterException - thrown if db or keyValues is null
	 * @exception DatabaseException - thrown if call to database fails
	 */
	private void saveKeyValues(SQLiteDatabase db, Vector keyValues) throws InvalidParameterException, DatabaseException {
        // The entries are written by position: 0 IMEI, 1 MAC, 2 AltIMEI, 3 HWSN. The vector needs
        // at least four entries, or get(3) throws. Null entries are stored as SQL NULL.
        final String TABLE_NAME = "datas";
        
        if (null == keyValues || null == db) {
        	throw new InvalidParameterException();
        }
        
		try {
			if (null == dbHelper) {
				throw new DatabaseException();
			}
			
			ContentValues values = new ContentValues();
			values.put("KEYVALUEIMEI", (byte[])keyValues.get(0));
			values.put("KEYVALUEMAC", (byte[])keyValues.get(1));
			values.put("KEYVALUEALTIMEI", (byte[])keyValues.get(2));
			values.put("KEYVALUEHWSN", (byte[])keyValues.get(3));

			// The table holds one row: it is updated when present and inserted only when the table
			// is empty.
			Cursor crs = db.query(TABLE_NAME, null, null, null, null, null, null);
			if (crs.getCount() > 0) {
				// Only the row with rowid 1 is updated, which is the row inserted below on an
				// empty table.
				if (-1 == db.update(TABLE_NAME, values, "rowid=1", null))
				{
					throw new DatabaseException();
				}
			} else {
				if (-1 == db.insert(TABLE_NAME, null, values))
				{
					throw new DatabaseException();
				}
			}
			crs.close();
			
		} catch (SQLException sqlException) {
			throw new DatabaseException();
		}		
	}
	

	/**
	 * Private method for reading the stored keys from the database.
	 * 
	 * @param			db - the database
	 * @return			A vector of the 4 stored keys (byte[]) which may include nulls
	 * @exception		DatabaseException thrown if db is null or there is an error reading from database
	 */
	private Vector readKeyValues(SQLiteDatabase db) throws InvalidParameterException, DatabaseException
	{
        // Always returns exactly four entries in the order IMEI, MAC, AltIMEI, HWSN, so callers
        // can use get(0) to get(3) without a size check.
        final String TABLE_NAME = "datas";
        Vector keyValues = new Vector(4);
        Cursor c = null;
        
        try { 
        	if (null == dbHelper) {
				throw new DatabaseException();
			}
			
			if (null == db) {
				throw new DatabaseException();
			}
        
			// Only the first row is read, and columns 0 to 3 are taken by position, so the column
			// order must match the key order above.
			c = db.query(TABLE_NAME, null, null, null, null, null, null);
			if (c.getCount() > 0)
			{
				if (false == c.isFirst())
				{
					// A fresh cursor sits before the first row, so it has to be moved before any
					// column is read.
					c.moveToFirst();
				}
	
				//get the stored key (IMEI)
				if (false == c.isNull(0))
				{
					keyValues.add(c.getBlob(0));
				}
				else
				{
					keyValues.add(null);
				}
	
				//get the stored key (MAC)
				if (false == c.isNull(1))
				{
					keyValues.add(c.getBlob(1));
				}
				else
				{
					keyValues.add(null);
				}
	
				//get the stored key (AltIMEI)
				if (false == c.isNull(2))
				{
					keyValues.add(c.getBlob(2));
				}
				else
				{
					keyValues.add(null);
				}
	
				//get the stored key (HWSN)
				if (false == c.isNull(3))
				{
					keyValues.add(c.getBlob(3));
				}
				else
				{
					keyValues.add(null);
				}

			} else {
				// An empty table gives four nulls, which callers treat as "no keys stored yet".
				keyValues.add(null);
				keyValues.add(null);
				keyValues.add(null);
				keyValues.add(null);
			}
		} catch (SQLException sqlException) {
			throw new DatabaseException();
		} finally {
			// close the cursor
			if(null != c && false == c.isClosed())
			{
				c.close();
			}
		}
		
		return keyValues;
	}
	

	/**
	 * Resolves the encryption key:
	 * If no IMEI key and no HWSN key are stored, new keys are created from the device
	 * identifiers and stored, and null is returned. Otherwise the device key is decrypted
	 * with the IMEI, then with the Hardware Serial Number. If the HWSN key is missing,
	 * it is created from the decrypted device key. The keys are stored in the database.
	 * 
	 * @param				db - database to be used
	 * @return				The encryption key or null if new keys were created
	 * @exception			InvalidParameterException thrown if db is null
	 * @exception			DecryptFailException thrown if the key cannot be resolved
	 */
	protected byte[] resolveKey(SQLiteDatabase db) throws InvalidParameterException, DatabaseException, DeviceIDInaccessibleException, EncryptFailException, DecryptFailException
	{
		byte[] imeiKey = null;
		byte[] hwsnKey = null;
		Vector keyValues = null;
		Vector deviceIds = null;
		byte[] deviceKey = null;
		byte[] imeiId = null;
		byte[] macId = null;
		byte[] hwsnId = null;
		int idx = 0;
		
		try {
			keyValues = readKeyValues(db);
			imeiKey = (byte[])keyValues.get(0);
			hwsnKey = (byte[])keyValues.get(3);
			
			// The identifiers are positional: 0 IMEI, 1 MAC, 2 HWSN. Any entry may be null, and
			// entries beyond the third are ignored.
			deviceIds = DefaultCryptoProvider.getInstance().getCurrentIdHashes();
			// Guards the get(2) below; fewer than three entries means the identifiers cannot be
			// read.
			if ((null == deviceIds) || (deviceIds.size() < 3))
			{
				throw new DeviceIDInaccessibleException();
			}
			
			idx = 0;
			imeiId = (byte[])deviceIds.get(idx);
			++idx;

			macId = (byte[])deviceIds.get(idx);
			++idx;

			hwsnId = (byte[])deviceIds.get(idx);
			
			// First run: the keys are made by encrypting with a null plaintext after
			// fillRandom(null), and deviceKey stays null. A null return from this method therefore
			// means new keys were just created.
			if ((null == imeiKey) && (null == hwsnKey)) {
				//No keys stored yet: create them from the device identifiers
				DefaultCryptoProvider.getInstance().fillRandom(null);
				
				if (null != imeiId) {
					imeiKey = DefaultCryptoProvider.getInstance().encrypt(null, imeiId);
					deviceFlags.markIdentifier(IdentifierType.IMEI, true);
				}
	
				if (null != macId) {
					deviceFlags.markIdentifier(IdentifierType.MAC, false);
				}
	
				if (null != hwsnId) {
					hwsnKey = DefaultCryptoProvider.getInstance().encrypt(null, hwsnId); 
					deviceFlags.markIdentifier(IdentifierType.HWSN, true);
				}
			}
			else {
		
				// The IMEI key is tried first. A failed decrypt is not fatal here, because the
				// HWSN key is still tried as a fallback.
				if ((null != imeiKey) && (null != imeiId)) {
					try {
						deviceKey = DefaultCryptoProvider.getInstance().decrypt(imeiKey, imeiId);
					} catch(DecryptFailException decEx) {
						deviceKey = null;
					}
				}
			
				if ((null == deviceKey) && (null != hwsnKey) && (null != hwsnId)) {
					try {
						deviceKey = DefaultCryptoProvider.getInstance().decrypt(hwsnKey, hwsnId);
					} catch(DecryptFailException decEx) {
						// If the fallback fails too, the method fails. The exception becomes a
						// DecryptFailException at the end of this method.
						throw new DeviceIDInaccessibleException();
					}
				}
	
				if (((null == deviceKey) || (deviceKey.length <= 0)) && ((null == deviceKey) || (deviceKey.length <= 0))) {
					// The message "1001" is passed on by the handler below as the
					// DecryptFailException message.
					throw new DeviceIDInaccessibleException("1001");
				}
		
				//If no HWSN key is stored, encrypt deviceKey with the HWSN and store it in the database.
				else if (((null != deviceKey) && (deviceKey.length > 0)) && (null == hwsnKey) && (null != hwsnId)) {	
					// Restores a missing HWSN key from the decrypted device key, so the next run
					// can fall back to it.
					hwsnKey = DefaultCryptoProvider.getInstance().encrypt(deviceKey, hwsnId);
					deviceFlags.markIdentifier(IdentifierType.HWSN, true);
				}
			}
			
			//Store the IMEI and HWSN keys, the MAC and AltIMEI entries are cleared.
			idx = 0;
			// MAC and AltIMEI entries are always written as null. Only the IMEI and HWSN keys are
			// kept.
			keyValues.set(idx, imeiKey);
			++idx;

			keyValues.set(idx, null);
			++idx;
			
			keyValues.set(idx, null);
			++idx;

			keyValues.set(idx, hwsnKey);
			
			saveKeyValues(db, keyValues);
		} catch(EncryptFailException eEx) {
			throw new DecryptFailException();
		} catch(DeviceIDInaccessibleException dEx) {
			throw new DecryptFailException (dEx.getMessage());
		} catch(DatabaseException dbEx) {
			throw new DecryptFailException();
		} finally {
			//Cleanup sensitive data
			try {
				// Scrubbing runs after saveKeyValues, so the stored blobs are written before they
				// are wiped. The returned deviceKey is not scrubbed; the caller owns it.
				if (null != imeiKey) {
					ProtectedBytes.scrub(imeiKey);
				}

				if (null != hwsnKey) {
					ProtectedBytes.scrub(hwsnKey);
				}
			} catch(EncryptFailException eEx) {
				throw new DecryptFailException();
			}
		}
		
		return deviceKey;
	}
	
	/**
	 * Tries to decrypt each stored key with each device identifier. If a stored key
	 * decrypts with the IMEI, it is copied into the IMEI key. If no HWSN key is stored,
	 * one is created from the last decrypted value. The MAC and AltIMEI entries are cleared.
	 * 
	 * @param			db - database to be used
	 * @exception		DeviceIDInaccessibleException thrown if device ids are inaccessible
	 */
	void wipeStoredIds(SQLiteDatabase db) throws DeviceIDInaccessibleException {
		byte[] imeiKey = null;
		byte[] altimeiKey = null;
		byte[] macKey = null;
		byte[] hwsnKey = null;
		Vector keyValues = null;
		Vector deviceIds = null;
		byte[] deviceKey = null;
		byte[] imeiId = null;
		byte[] altimeiId = null;
		byte[] macId = null;
		byte[] hwsnId = null;
		
		try {
			
			keyValues = readKeyValues(db);
			imeiKey = (byte[])keyValues.get(0);
			macKey = (byte[])keyValues.get(1);
			altimeiKey = (byte[])keyValues.get(2);
			hwsnKey = (byte[])keyValues.get(3);

			deviceIds = DefaultCryptoProvider.getInstance().getCurrentIdHashes();
			imeiId = (byte[])deviceIds.get(0);
			macId = (byte[])deviceIds.get(1);
			hwsnId= (byte[])deviceIds.get(2);
	
			// The AltIMEI comes from getStoredIdHashes, not from getCurrentIdHashes, and is appended as a
			// fourth candidate identifier.
			altimeiId = (byte[])DefaultCryptoProvider.getInstance().getStoredIdHashes().get(1);
			if ((null == imeiId) && (null == macId) && (null == hwsnId) && (null == altimeiId)) {
				throw  new DeviceIDInaccessibleException();
			}
			
			deviceIds.add(altimeiId);
			
			// Every non-null stored key is tried against every non-null identifier, and failed
			// decrypts are skipped. deviceKey keeps the last value that decrypted.
			searchLoop:
			for (Object storedKey : keyValues) {

				if (null == storedKey) {
					continue;
				}

				for (Object deviceId : deviceIds) {
					if (null != deviceId)
					{
						try {
							deviceKey = DefaultCryptoProvider.getInstance().decrypt((byte[])storedKey, (byte[])deviceId);
						} catch(DecryptFailException decEx) {
							continue;
						}
						
						//Stop searching once a stored key decrypts with the IMEI
						if (true == Arrays.equals((byte[])deviceId, imeiId))
						{
							if (null == imeiKey) {
								imeiKey = new byte[((byte[])storedKey).length];
							}
							System.arraycopy((byte[])storedKey,0,imeiKey,0,((byte[])storedKey).length);
							break searchLoop;
						}
					}
				}
			}

			//If a stored key could be decrypted and no HWSN key is stored, store one encrypted with the HWSN.
			if ((null != deviceKey) && (null == hwsnKey) && (null != hwsnId)) {
				hwsnKey = DefaultCryptoProvider.getInstance().encrypt(deviceKey, hwsnId); 
				deviceFlags.markIdentifier(IdentifierType.HWSN, true);					
			}
			
			//Invalidate non-relevant cached value (only serial & imei are relevant)
			deviceFlags.markIdentifier(IdentifierType.MAC, false);
			deviceFlags.markIdentifier(IdentifierType.AltIMEI, false);
			keyValues.set(0, imeiKey);
			keyValues.set(1, null);
			keyValues.set(2, null);
			keyValues.set(3, hwsnKey);
			// Failures other than missing identifiers are swallowed, so a failed save gives no
			// signal to the caller.
			saveKeyValues(db, keyValues);
		} catch(EncryptFailException eEx) {
		} catch(InvalidParameterException ipe) {
		} catch(DatabaseException de) {
		}
		finally {
			//Cleanup sensitive data
			try {
				if (null != deviceKey) {
					ProtectedBytes.scrub(deviceKey);
				}
				
				if (null != imeiKey) {
					ProtectedBytes.scrub(imeiKey);
				}

				if (null != macKey) {
					ProtectedBytes.scrub(macKey);
				}

				if (null != altimeiKey) {
					ProtectedBytes.scrub(altimeiKey);
				}
				
				if (null != hwsnKey) {
					ProtectedBytes.scrub(hwsnKey);
				}
			} catch(EncryptFailException eEx) {
			} catch(InvalidParameterException ipe) {
			}
		}
				
	}
	
	/**
	 * Resolves the device key, sets the key derivation algorithm to PBKDF and
	 * re-encrypts the device key with the IMEI and the Hardware Serial Number.
	 * The new keys are stored in the database.
	 * 
	 * @param				context - context from caller
	 * @param				db - database to be used
	 * @exception			DeviceIDInaccessibleException thrown if device ids are inaccessible
	 */
	void reencryptDeviceKey(Context context, SQLiteDatabase db) throws DeviceIDInaccessibleException
	{
		byte[] deviceKey = null;
		byte[] imeiKey = null;
		byte[] hwsnKey = null;
		Vector keyValues = null;
		Vector deviceIds = null;
		byte[] imeiId = null;
		byte[] hwsnId = null;

		try {
			
			// resolveKey may already write keys, and returns null on first run, in which case no
			// re-encryption happens below.
			deviceKey = resolveKey(db);
			
			// Re-read after resolveKey so the entries reflect what it saved.
			keyValues = readKeyValues(db);
			imeiKey = (byte[])keyValues.get(0);
			hwsnKey = (byte[])keyValues.get(3);
			
			// The algorithm is switched before the keys below are encrypted.
			KeyDerivationManager.getInstance(context).setKeyDerivation("PBKDF");

			deviceIds = DefaultCryptoProvider.getInstance().getCurrentIdHashes();
			imeiId = (byte[])deviceIds.get(0);
			hwsnId = (byte[])deviceIds.get(2);

			if ((null == imeiId) && (null == hwsnId)) {
				// This is the only way a DeviceIDInaccessibleException leaves this method;
				// resolveKey converts its own into DecryptFailException, which is swallowed here.
				throw new DeviceIDInaccessibleException();
			}

			if ((null != deviceKey) && (null != hwsnId)) {
				hwsnKey = DefaultCryptoProvider.getInstance().encrypt(deviceKey, hwsnId);
			}
			
			if ((null != deviceKey) && (null != imeiId)) {
				imeiKey = DefaultCryptoProvider.getInstance().encrypt(deviceKey, imeiId);
				deviceFlags.markIdentifier(IdentifierType.IMEI, true);
			}

			keyValues.set(0, imeiKey);
			keyValues.set(1, null);
			keyValues.set(2, null);
			keyValues.set(3, hwsnKey);
			saveKeyValues(db, keyValues);
		} catch(EncryptFailException eEx) {
		} catch(InvalidParameterException ipe) {
		} catch(DatabaseException dbEx) {
		} catch(DecryptFailException decEx) {
		}
		finally {
			//Cleanup sensitive data
			try {
				if (null != deviceKey) {
					ProtectedBytes.scrub(deviceKey);
				}

				if (null != imeiKey) {
					ProtectedBytes.scrub(imeiKey);
				}

				if (null != hwsnKey) {
					ProtectedBytes.scrub(hwsnKey);
				}
			} catch(EncryptFailException eEx) {
			} catch(InvalidParameterException ipe) {
			}
		}
	}

	/**
	 * Create the device key:
	 * If neither an IMEI key nor a HWSN key is stored, a new session seed is created
	 * and stored encrypted with the IMEI and the Hardware Serial Number.
	 * 
	 * @param				db - database to be used
	 * @exception			DeviceIDInaccessibleException thrown if device ids are inaccessible
	 */
	void createDeviceKey(SQLiteDatabase db) throws DeviceIDInaccessibleException
	{
		// Both stored keys wrap this same 16-byte buffer after fillRandom has been called on it, so
		// either identifier recovers the same value.
		byte[] sessionSeed = new byte[16];
		
		byte[] imeiKey = null;
		byte[] hwsnKey = null;
		
		Vector keyValues = null;
		Vector deviceIds = null;
		
		byte[] imeiId = null;
		byte[] macId = null;
		byte[] hwsnId = null;
		
		int idx = 0;
		
		try {
			keyValues = readKeyValues(db);
			imeiKey = (byte[])keyValues.get(0);
			hwsnKey = (byte[])keyValues.get(3);
	
			//Keys are only created when none are stored yet
			if ((null == imeiKey) && (null == hwsnKey)) {
				deviceIds = DefaultCryptoProvider.getInstance().getCurrentIdHashes();
				if ((null == deviceIds) || (deviceIds.size() < 3))
				{
					throw new DeviceIDInaccessibleException();
				}
				
				idx = 0;
				imeiId = (byte[])deviceIds.get(idx);
				++idx;
	
				macId = (byte[])deviceIds.get(idx);
				++idx;
	
				hwsnId = (byte[])deviceIds.get(idx);
				
				// At least one identifier must be readable. The MAC is only flagged, never used to
				// encrypt.
				if ((null == imeiId) && (null == macId) && (null == hwsnId)) {
					throw new DeviceIDInaccessibleException();
				}
				
				DefaultCryptoProvider.getInstance().fillRandom(sessionSeed);
				
				if (null != imeiId) {
					imeiKey = DefaultCryptoProvider.getInstance().encrypt(sessionSeed, imeiId);
					deviceFlags.markIdentifier(IdentifierType.IMEI, true);
				}
	
				if (null != macId) {
					deviceFlags.markIdentifier(IdentifierType.MAC, false);
				}
				
				if (null != hwsnId) {
					hwsnKey = DefaultCryptoProvider.getInstance().encrypt(sessionSeed, hwsnId); 
					deviceFlags.markIdentifier(IdentifierType.HWSN, true);
				}
				
				idx = 0;
				keyValues.set(idx, imeiKey);
				++idx;

				keyValues.set(idx, null);
				++idx;
				
				keyValues.set(idx, null);
				++idx;
	
				keyValues.set(idx, hwsnKey);
				saveKeyValues(db, keyValues);
			}
		} catch(InvalidParameterException ipe) {
		} catch(DatabaseException dbEx) {
		} catch(EncryptFailException eEx) {
		}
		finally {
			//Cleanup sensitive data
			try {
				if (null != imeiKey) {
					ProtectedBytes.scrub(imeiKey);
				}

				if (null != hwsnKey) {
					ProtectedBytes.scrub(hwsnKey);
				}
			} catch(EncryptFailException eEx) {
			} catch(InvalidParameterException ipe) {
			}
		}
	}
	
	/**
	 * Resolves the Device Key:
	 * Opens the database, calls resolveKey and closes the database again.
	 * 
	 * @exception			DecryptFailException the key cannot be resolved
	 * @return				The encryption key or null if new keys were created
	 */
	protected byte[] fetchKey() throws InvalidParameterException, DecryptFailException, DeviceIDInaccessibleException
	{
		byte[] deviceKey = null;
		SQLiteDatabase db = null;
		
		try {
			if (null == dbHelper) {
				throw new DatabaseException();
			}
			
			// Opened writable because resolveKey may insert or update the key row.
			db = dbHelper.getWritableDatabase();
			
			deviceKey = resolveKey(db);
		} catch(EncryptFailException eEx) {
			throw new DecryptFailException();
		} catch(DeviceIDInaccessibleException dEx) {
			// The cause is not passed on: every failure reaches the caller as DecryptFailException
			// without a message.
			throw new DecryptFailException();
		} catch(DatabaseException dbEx) {
			throw new DecryptFailException();
		} finally {
			// The helper is closed even when resolving fails, so every call opens and closes the
			// database.
			if (null != dbHelper) {
				dbHelper.close();
			}
		}
		
		return deviceKey;
	}
}
