/*
 * Implements DeviceInfo for Android by reading the IMEI, Wi-Fi MAC and hardware serial from the
 * system. Each value is recorded through KeyDerivationManager when none is saved yet. Each value
 * is cached in a static field, so the first successful read in the process serves every instance,
 * and a null read is retried on the next call. getStoredIdentifiers returns the recorded values
 * and getDeviceIdentifiers the live ones, both keyed by DeviceIdType ordinal, for
 * AndroidCryptoProvider to hash. getDeviceId creates a random identifier on first use and stores
 * it.
 */
package com.rsa.securidlib.android.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.rsa.securidlib.DeviceInfo;
import com.rsa.securidlib.android.storage.IdentifierType;
import com.rsa.securidlib.android.storage.KeyDerivationManager;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.secret.provider.DefaultCryptoProvider;

import java.util.HashMap;

public class AndroidDeviceIds implements DeviceInfo {
    private Context context = null;
    private KeyDerivationManager store = null;

    public AndroidDeviceIds(Context ctx) {
        context = ctx;
        store = KeyDerivationManager.getInstance(ctx);
    }

    /**
     * Each byte becomes two upper-case hex digits, with a leading zero below 16; for example the
     * bytes 0x0A and 0xFF give 0AFF.
     */
    private String toHex(byte[] bs) {
        StringBuffer sb;
        sb = new StringBuffer(bs.length * 2);
        for (int i = 0; i < bs.length; i++) {
            int bint = ((int) bs[i]) & 0x00FF;
            if (bint < 16)
                sb.append('0');
            sb.append(Integer.toHexString(bint));
        }
        return sb.toString().toUpperCase();
    }

    private static String cachedMac = null;

    // Retrieve the MAC address of the device.
    public String getMac() {
        // Without a context nothing is read, cached or stored, and null is returned.
        if (cachedMac == null && context != null) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo info = wifiManager.getConnectionInfo();
                cachedMac = info.getMacAddress();
                if (cachedMac != null) {
                    String oldMac = store.getIdentifier(IdentifierType.MAC);
                    // An existing non-empty stored MAC is never overwritten, so the first MAC
                    // recorded remains the reference value.
                    if (oldMac == null || oldMac.equals("")) {
                        store.setIdentifier(IdentifierType.MAC, cachedMac);
                    }
                }
            }
        }
        return cachedMac;
    }

    @Override
    public String getPlatformName() {
        return "Android";
    }

    @Override
    public String getDeviceClassId() {
        return "a01c4380-fc01-4df0-b113-7fb98ec74694";
    }

    private static String cachedImei = null;

    // Retrieves the IMEI of the device.
    public String getImei() {
        if (cachedImei == null && context != null) {
            TelephonyManager tmgr = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tmgr != null) {
                try {
                    // A RuntimeException here, such as a SecurityException when the phone-state
                    // permission is missing, is swallowed. The IMEI then stays null, so the next
                    // call retries.
                    cachedImei = tmgr.getDeviceId();
                    if (cachedImei == null) {
                    } else {
                        String oldImei = store.getIdentifier(IdentifierType.IMEI);
                        if (oldImei == null || oldImei.equals("")) {
                            store.setIdentifier(IdentifierType.IMEI, cachedImei);
                        }
                    }
                } catch (RuntimeException e) {
                }
            }
        }
        return cachedImei;
    }

    private static String cachedSerial = null;

    // Retrieves the hardware serial number of the device.
    public String getSerial() {
        if (cachedSerial == null && context != null) {
            cachedSerial = Build.SERIAL;
            if (cachedSerial == null) {
            } else {
                String oldHWSN = store.getIdentifier(IdentifierType.HWSN);
                // Unlike MAC and IMEI, an empty stored serial counts as present and is not
                // replaced.
                if (oldHWSN == null) {
                    store.setIdentifier(IdentifierType.HWSN, cachedSerial);
                }
            }
        }
        return cachedSerial;
    }

    @Override
    public String getVersion() {
        return "1.2";
    }

    private static String cachedDeviceId = null;

    @Override
    public String getDeviceId() throws DeviceIDInaccessibleException {
        // The id is resolved from the static cache first, then the stored id, then a newly
        // generated one. Whatever is found is cached, so later calls read neither the store nor
        // the generator.
        if (cachedDeviceId != null) {
            return cachedDeviceId;

        } else {
            String storedId = store.getDeviceId();
            if ((storedId == null) || storedId.equals("")) {

                // Twelve random bytes become a 24-character hex id through toHex, and it is
                // written to the store that later lookups read first.
                byte[] randomBytes = new byte[12];

                try {
                    DefaultCryptoProvider.getInstance().fillRandom(randomBytes);

                    cachedDeviceId = toHex(randomBytes);

                    store.setDeviceId(cachedDeviceId);

                } catch (InvalidParameterException e) {

                    // On either failure nothing is cached or stored, so the next call tries again.
                    throw new DeviceIDInaccessibleException();

                } catch (EncryptFailException e) {
                    throw new DeviceIDInaccessibleException();

                }
            } else {
                cachedDeviceId = storedId;
            }

            return cachedDeviceId;

        }
    }

    /**
     * AndroidCryptoProvider uses this to reach the KeyDerivationManager holding the key-derivation
     * setting.
     */
    public Context getContext() {
        return context;
    }

    // Returns the identifiers saved in the store.
    @Override
    public HashMap getStoredIdentifiers() {

        HashMap retval = new HashMap();

        // Entries are added even when the stored value is null, so the map always has these three
        // keys.
        retval.put(new Integer(DeviceIdType.DEVID_IMEI.ordinal()), store.getIdentifier(IdentifierType.IMEI));

        retval.put(new Integer(DeviceIdType.DEVID_MAC.ordinal()), store.getIdentifier(IdentifierType.MAC));

        retval.put(new Integer(DeviceIdType.DEVID_HWSN.ordinal()), store.getIdentifier(IdentifierType.HWSN));

        return retval;
    }

    // Returns the identifiers read from the device.
    @Override
    public HashMap getDeviceIdentifiers() {
        HashMap retval = new HashMap();

        retval.put(new Integer(DeviceIdType.DEVID_IMEI.ordinal()), getImei());

        String mac = getMac();

        String oldmac = store.getIdentifier(IdentifierType.MAC);

        // A MAC that differs from the stored one is dropped.
        if ((mac != null) && (oldmac != null)
                && !mac.equals("") && !oldmac.equals("") && !mac.equals(oldmac)) {
            mac = null;
        }

        // An empty or missing value on either side skips the check. A device with no stored MAC
        // therefore reports the one it reads now.
        retval.put(new Integer(DeviceIdType.DEVID_MAC.ordinal()), mac);

        retval.put(new Integer(DeviceIdType.DEVID_HWSN.ordinal()), getSerial());

        return retval;

    }

}
