/*
 * Provides the default StringHasher that AndroidCryptoProvider uses for device identifiers, so
 * identifiers that differ only in letter case produce equal hashes.
 */
package com.rsa.securidlib.android.crypto;

import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.crypto.BlockMac;
import com.rsa.securidlib.secret.ProtectedBytes;

/** Hashes a string in three chained MAC rounds, each over the
 * upper-cased input followed by the previous round's result. */
public class ChainedHasher implements StringHasher {

    @Override
    public byte[] hash (String input) {

        StringBuffer sb = new StringBuffer();

        // Upper-casing makes, for example, aa:bb and AA:BB hash the same; getBytes below uses the
        // platform default charset.
        input = input.toUpperCase();

        sb.append(input);

        BlockMac bm = new BlockMac();

        byte[] sbInput = sb.toString().getBytes();

        byte[] firstRound = bm.computeMac(sbInput);

        byte[] secondRoundInput = new byte[sbInput.length + firstRound.length];

        System.arraycopy (sbInput, 0, secondRoundInput, 0, sbInput.length);
        System.arraycopy (firstRound, 0, secondRoundInput, sbInput.length,
                firstRound.length);

        byte[]secondRound = bm.computeMac (secondRoundInput);

        byte[] thirdRoundInput = new byte[sbInput.length + secondRound.length];

        System.arraycopy (sbInput, 0, thirdRoundInput, 0, sbInput.length);
        System.arraycopy (secondRound, 0, thirdRoundInput, sbInput.length,
                secondRound.length);

        byte[] output = bm.computeMac(thirdRoundInput);

        // Every intermediate buffer is overwritten before returning; a scrub failure is ignored so
        // the hash is still returned.
        try {
            ProtectedBytes.scrub(sbInput);
            ProtectedBytes.scrub(firstRound);
            ProtectedBytes.scrub(secondRoundInput);
            ProtectedBytes.scrub(secondRound);
            ProtectedBytes.scrub(thirdRoundInput);
        } catch (SecurIDLibException e) {

        }

        return output;

    }



}
