/*
 * The device's keys and certificates exist only in this instance's list. A new InMemoryDevice
 * therefore starts empty, and everything stored on it is lost with the instance or the process. A
 * real PKCS #11 token is different: objects stored on it persist.
 */
package com.rsa.crypto.ncm;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.ncm.cert.DeviceCertIterator;
import com.rsa.crypto.ncm.cert.DeviceCertificate;
import com.rsa.crypto.ncm.key.DeviceKeyBuilder;
import com.rsa.crypto.ncm.key.DeviceKeyIterator;
import com.rsa.crypto.ncm.key.DevicePrivateKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for a PKCS #11 device (none can be had here): a CryptoModule whose key builder is a
 * DeviceKeyBuilder, keeping private keys and certificates with their IDs and labels in memory. The objects
 * it hands out are copies of what it holds, as handles to device objects are: store() writes a copy back
 * (replacing the one it was loaded from), clearing a copy leaves the device's untouched.
 */
public class InMemoryDevice
    implements CryptoModule
{
    /** The objects on the device, in the order first stored. */
    private final List<DeviceObject> objects = new ArrayList<>();
    private final Builder builder = new Builder();

    public KeyBuilder getKeyBuilder()
    {
        return this.builder;
    }

    private static byte[][] copyOf(byte[][] values)
    {
        byte[][] copy = new byte[values.length][];
        for (int i = 0; i < values.length; i++) {
            copy[i] = values[i].clone();
        }
        return copy;
    }

    private static byte[][] join(byte[] first, byte[][] rest)
    {
        byte[][] values = new byte[rest.length + 1][];
        values[0] = first;
        System.arraycopy(rest, 0, values, 1, rest.length);
        return values;
    }

    /** A key (algorithm set) or a certificate (algorithm null), with its values, ID and label. */
    private abstract class DeviceObject
    {
        final String algorithm;
        final byte[][] values;
        byte[] id;
        String label;
        /** The device's copy that this one was loaded from or stored as; null if not on the device. */
        DeviceObject onDevice;

        DeviceObject(String algorithm, byte[][] values)
        {
            this.algorithm = algorithm;
            this.values = values;
        }

        DeviceObject copy()
        {
            DeviceObject copy = (this.algorithm == null) ? new Certificate(copyOf(this.values))
                    : new Key(this.algorithm, copyOf(this.values));
            copy.id = this.id;
            copy.label = this.label;
            return copy;
        }

        public void store() throws CryptoException
        {
            DeviceObject stored = copy();
            int index = InMemoryDevice.this.objects.indexOf(this.onDevice);
            if (index < 0) {
                InMemoryDevice.this.objects.add(stored);
            } else {
                InMemoryDevice.this.objects.set(index, stored);
            }
            this.onDevice = stored;
        }

        void delete() throws CryptoException
        {
            if (!InMemoryDevice.this.objects.remove(this.onDevice)) {
                throw new CryptoException("Object is not on the device");
            }
            this.onDevice = null;
        }

        public void clearSensitiveData()
        {
            for (byte[] value : this.values) {
                Arrays.fill(value, (byte) 0);
            }
        }
    }

    private class Key extends DeviceObject implements DevicePrivateKey, PrivateKey
    {
        Key(String algorithm, byte[][] values)
        {
            super(algorithm, values);
        }

        public CryptoModule getCryptoModule()
        {
            return InMemoryDevice.this;
        }

        public Object clone()
        {
            return copy();
        }

        public byte[] getKeyID()
        {
            return this.id;
        }

        public void setKeyID(byte[] keyId)
        {
            this.id = keyId;
        }

        public void deleteKeyFromDevice() throws CryptoException
        {
            delete();
        }
    }

    private class Certificate extends DeviceObject implements DeviceCertificate
    {
        Certificate(byte[][] values)
        {
            super(null, values);
        }

        public byte[] getCertID()
        {
            return this.id;
        }

        public void setCertID(byte[] certId)
        {
            this.id = certId;
        }

        public String getCertLabel()
        {
            return this.label;
        }

        public void setCertLabel(String label)
        {
            this.label = label;
        }

        public byte[] getEncoded()
        {
            return this.values[0].clone();
        }

        public void deleteCertFromDevice() throws CryptoException
        {
            delete();
        }
    }

    /** Domain parameters: p, q, g, or the encoded EC parameters. */
    private static class Params implements PQGParams, ECParams
    {
        final byte[][] values;

        Params(byte[]... values)
        {
            this.values = values;
        }
    }

    private static class Found<T>
    {
        final List<DeviceObject> found;
        int next;

        Found(List<DeviceObject> found)
        {
            this.found = found;
        }

        public boolean hasNext()
        {
            return this.next < this.found.size();
        }

        @SuppressWarnings("unchecked")
        public T next()
        {
            return (T) this.found.get(this.next++);
        }

        public void clearSensitiveData()
        {
            for (DeviceObject object : this.found) {
                object.clearSensitiveData();
            }
        }
    }

    private static class FoundKeys extends Found<DevicePrivateKey> implements DeviceKeyIterator
    {
        FoundKeys(List<DeviceObject> found)
        {
            super(found);
        }
    }

    private static class FoundCertificates extends Found<DeviceCertificate> implements DeviceCertIterator
    {
        FoundCertificates(List<DeviceObject> found)
        {
            super(found);
        }
    }

    private class Builder implements DeviceKeyBuilder
    {
        /** Copies of the device's keys (algorithm given) or certificates (null) that match; null matches any. */
        private List<DeviceObject> find(boolean keys, String algorithm, byte[] id, String label)
        {
            List<DeviceObject> found = new ArrayList<>();
            for (DeviceObject object : InMemoryDevice.this.objects) {
                if ((object.algorithm != null) == keys
                        && (algorithm == null || algorithm.equals(object.algorithm))
                        && (id == null || Arrays.equals(id, object.id))
                        && (label == null || label.equals(object.label))) {
                    DeviceObject copy = object.copy();
                    copy.onDevice = object;
                    found.add(copy);
                }
            }
            return found;
        }

        private DevicePrivateKey loadKey(String algorithm, byte[] keyId) throws CryptoException
        {
            List<DeviceObject> found = find(true, algorithm, keyId, null);
            if (found.isEmpty()) {
                throw new CryptoException("No " + algorithm + " private key with this ID");
            }
            return (Key) found.get(0);
        }

        public DevicePrivateKey loadRSAPrivateKey(byte[] keyId) throws CryptoException
        {
            return loadKey("RSA", keyId);
        }

        public DevicePrivateKey loadDSAPrivateKey(byte[] keyId) throws CryptoException
        {
            return loadKey("DSA", keyId);
        }

        public DevicePrivateKey loadECPrivateKey(byte[] keyId) throws CryptoException
        {
            return loadKey("EC", keyId);
        }

        public DeviceKeyIterator findPrivateKeys(String algorithm, byte[] keyId, String label)
        {
            return new FoundKeys(find(true, algorithm, keyId, label));
        }

        public DeviceCertIterator findCertificates(byte[] certId, String label)
        {
            return new FoundCertificates(find(false, null, certId, label));
        }

        public DeviceCertificate loadCertificate(byte[] certId) throws CryptoException
        {
            List<DeviceObject> found = find(false, null, certId, null);
            if (found.isEmpty()) {
                throw new CryptoException("No certificate with this ID");
            }
            return (Certificate) found.get(0);
        }

        public DeviceCertificate newCertificate(byte[] data, int offset, int length)
        {
            return new Certificate(new byte[][] {Arrays.copyOfRange(data, offset, offset + length)});
        }

        public PrivateKey newRSAPrivateKey(byte[] modulus, byte[] publicExponent, byte[] privateExponent,
                byte[] primeP, byte[] primeQ, byte[] primeExponentP, byte[] primeExponentQ, byte[] crtCoefficient,
                byte[][] otherPrimeInfo)
        {
            byte[][] values = {modulus, publicExponent, privateExponent, primeP, primeQ, primeExponentP,
                    primeExponentQ, crtCoefficient};
            if (otherPrimeInfo != null) {
                values = Arrays.copyOf(values, values.length + otherPrimeInfo.length);
                System.arraycopy(otherPrimeInfo, 0, values, 8, otherPrimeInfo.length);
            }
            return new Key("RSA", copyOf(values));
        }

        public PrivateKey newRSAPrivateKey(byte[] modulus, byte[] privateExponent)
        {
            return new Key("RSA", copyOf(new byte[][] {modulus, privateExponent}));
        }

        public PQGParams newPQGParams(byte[] p, byte[] q, byte[] g)
        {
            return new Params(p, q, g);
        }

        public PrivateKey newDSAPrivateKey(byte[] x, PQGParams params)
        {
            return new Key("DSA", copyOf(join(x, ((Params) params).values)));
        }

        public ECParams newECParams(byte[] encoded)
        {
            return new Params(encoded);
        }

        public PrivateKey newECPrivateKey(byte[] s, ECParams params)
        {
            return new Key("EC", copyOf(join(s, ((Params) params).values)));
        }
    }
}
