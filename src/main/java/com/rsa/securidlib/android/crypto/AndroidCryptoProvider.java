/*
 * Implements the library's CryptoProvider on Android by combining an AesCipher for encryption, the
 * shared SecureRandomSource for random bytes, and a DeviceInfo whose identifiers are hashed. The
 * constructor first registers the provider from ProviderHolder as JsafeJCE, which AesCipher and
 * HmacSha256 then request by name, and only then builds the cipher. The two id-hash methods walk
 * DeviceIdType in order and emit one entry per type. Each present identifier is hashed with a
 * hasher chosen from the stored key-derivation setting.
 */
package com.rsa.securidlib.android.crypto;

import com.rsa.core.error.RandomGenerationException;
import com.rsa.crypto.jsafe.ProviderHolder;
import com.rsa.securidlib.DeviceInfo;
import com.rsa.securidlib.android.device.AndroidDeviceIds;
import com.rsa.securidlib.android.device.DeviceIdType;
import com.rsa.securidlib.android.storage.KeyDerivationManager;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Vector;

public class AndroidCryptoProvider implements
        com.rsa.securidlib.secret.provider.CryptoProvider {

    private AesCipher aes;
    private SecureRandomSource random;
    private DeviceInfo device;

    public AndroidCryptoProvider(DeviceInfo devIds, CipherMode mode, CipherPadding pad)
            throws InvalidParameterException, SecurIDLibException {

        if (devIds == null)
            throw new InvalidParameterException();

        // This must run before the AesCipher is built, because that cipher is looked up by this
        // provider name; position 0 takes the addProvider branch, which appends it after existing
        // providers.
        installProvider("JsafeJCE", ProviderHolder.getProvider(), 0);

        aes = new AesCipher(mode, pad);

        random = SecureRandomSource.getInstance();

        device = devIds;

    }

    /**
     * Returns PbkdfHasher only when the device is an AndroidDeviceIds whose stored key-derivation
     * setting equals PBKDF, ignoring case; every other device or setting gets ChainedHasher. It is
     * called once per identifier, so a changed setting applies to the next hash.
     */
    private StringHasher chooseHasher() {
        if ((device != null) && (device instanceof AndroidDeviceIds)) {
            AndroidDeviceIds adi = (AndroidDeviceIds) device;
            if ("PBKDF".equalsIgnoreCase(KeyDerivationManager.getInstance(adi.getContext()).getKeyDerivation())) {
                return new PbkdfHasher();
            } else {
                return new ChainedHasher();
            }
        } else {
            // default to ChainedHasher
            return new ChainedHasher();
        }
    }

    private void installProvider(String providerName, Provider provider,
                                 int loc) throws SecurIDLibException {

        // A provider already registered under this name is kept, so building a second instance
        // does not fail.
        if (Security.getProvider(providerName) != null)
            return;

        try {
            if (loc > 0) {

                // insertProviderAt returns the position actually used, or -1 if nothing was added;
                // any value other than loc counts as failure, and the catch below rethrows it with
                // the generic message.
                if (Security.insertProviderAt(provider, loc) != loc)
                    throw new SecurIDLibException(
                            "Failed to insert security provider "
                                    + providerName + " at position " + loc);

            } else {

                Security.addProvider(provider);
            }
        } catch (Exception e) {
            throw new SecurIDLibException(
                    "Failed to install security proivider " + providerName);
        }

    }

    @Override
    public Vector getStoredIdHashes() throws DeviceIDInaccessibleException {

        if (device == null)
            throw new DeviceIDInaccessibleException();

        HashMap map = device.getStoredIdentifiers();
        Vector outputList = new Vector(map.keySet().size());

        // The result has one element per DeviceIdType except DEVID_UNSET, in the order IMEI, MAC,
        // HWSN, with null for an absent identifier, so its indexes line up with
        // getCurrentIdHashes.
        for (DeviceIdType didt : DeviceIdType.cloneValues()) {

            if (didt == DeviceIdType.DEVID_UNSET)
                continue;

            // Keys are Integer ordinals, matching how AndroidDeviceIds fills both of its maps.
            String value = (String) map.get(new Integer(didt.ordinal()));

            byte[] output = null;

            if (value != null) {

                output = chooseHasher().hash(value);
            }

            outputList.add(output);
        }

        return outputList;
    }

    @Override
    public byte[] decrypt(byte[] encryptedData, byte[] cipherKeyMaterial)
            throws DecryptFailException, InvalidParameterException {
        return aes.decrypt(encryptedData, cipherKeyMaterial);
    }

    @Override
    public Vector getCurrentIdHashes() throws DeviceIDInaccessibleException {

        if (device == null)
            throw new DeviceIDInaccessibleException();

        // Values here are read from the device now; a MAC that differs from the stored one arrives
        // as null and so gives a null entry.
        HashMap map = device.getDeviceIdentifiers();
        Vector outputList = new Vector(map.keySet().size());

        for (DeviceIdType didt : DeviceIdType.cloneValues()) {

            if (didt == DeviceIdType.DEVID_UNSET)
                continue;

            String value = (String) map.get(new Integer(didt.ordinal()));

            byte[] output = null;

            if (value != null) {
                output = chooseHasher().hash(value);
            }

            outputList.add(output);
        }

        return outputList;

    }

    @Override
    public void fillRandom(byte[] out) throws EncryptFailException {
        // A null or empty array is left untouched without error; a generator failure is reported
        // as EncryptFailException.
        if (out != null && out.length != 0) {

            try {
                random.nextBytes(out);
            } catch (RandomGenerationException e) {
                throw new EncryptFailException();
            }
        }

    }

    @Override
    public byte[] encrypt(byte[] textToBeEncrypted, byte[] cipherKeyMaterial)
            throws EncryptFailException, InvalidParameterException {
        return aes.encrypt(textToBeEncrypted, cipherKeyMaterial);
    }

}
