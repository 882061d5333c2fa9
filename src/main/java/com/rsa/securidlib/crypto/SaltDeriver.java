/*
 * Computes a CBC-MAC with a zero start value. Each 16-byte block is XORed into the running value,
 * which is then AES-encrypted under the seed. Blocks cut from the label's bytes follow the given
 * blocks.
 */
package com.rsa.securidlib.crypto;

import com.rsa.securidlib.crypto.exceptions.CipherDataException;
import com.rsa.securidlib.crypto.exceptions.CipherKeyException;
import com.rsa.securidlib.crypto.exceptions.CryptoException;
import com.rsa.securidlib.crypto.exceptions.InvalidInputException;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * The first key of a token's derivation: a CBC-MAC under the seed over the given 16-byte blocks,
 * then over the label's UTF-8 bytes (zero-padded) when there is a label.
 */
class SaltDeriver {
    private final String serialNumber;
    private final String label;

    SaltDeriver(String serialNumber, String label) {
        this.serialNumber = serialNumber;
        this.label = label;
    }

    byte[] derive(Vector<byte[]> blocks, byte[] seed) throws CryptoException, CipherKeyException,
            InvalidInputException, CipherDataException {
        if (seed == null || seed.length != 16) {
            throw new InvalidInputException("Null or invalid length seed for " + this.serialNumber);
        }
        // The Vector is copied so the caller's Vector does not get the label blocks.
        Vector<byte[]> all = new Vector<>(blocks);
        if (this.label != null) {
            byte[] text = this.label.getBytes(StandardCharsets.UTF_8);
            for (int pos = 0; pos < text.length; pos += 16) {
                byte[] block = new byte[16];
                // A 20-byte label gives two blocks: bytes 0-15, then bytes 16-19 followed by 12
                // zeros. An empty label adds no block.
                System.arraycopy(text, pos, block, 0, Math.min(16, text.length - pos));
                all.add(block);
            }
        }
        // With no blocks and no label, the result is 16 zero bytes and the seed is never used.
        byte[] mac = new byte[16];
        for (byte[] block : all) {
            // Every block must hold at least 16 bytes; any bytes past the sixteenth are ignored.
            for (int i = 0; i < 16; i++) {
                mac[i] ^= block[i];
            }
            mac = AesCipher.encrypt(mac, seed);
        }
        return mac;
    }
}
