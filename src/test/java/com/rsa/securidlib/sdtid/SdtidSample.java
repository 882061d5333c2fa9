/*
 * Builds an XML token file holding one token that TokenDecoder can open with the given password.
 * It derives a key by MACing the header secret text plus the password under a zero key. It runs
 * the seed through that key's AES with a serial-derived IV. Finally it fills the header and token
 * MACs by reading the draft with placeholders H and T and replacing them.
 */
package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.android.crypto2.AesCipherFactory;
import com.rsa.securidlib.xml.TokenXmlDocument;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Makes a token file as TokenDecoder reads it, with the project's own CBC-MAC and AES-CTR. */
public class SdtidSample {
    public static final String SERIAL = "000123456789";

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** alg and formFactor go into the header's DefAlg and DefFormFactor. */
    public static String build(String password, String alg, String formFactor) throws Exception {
        AesCipherFactory aes = new AesCipherFactory();
        // The MAC input is the Secret element's text followed by the password, so a different
        // password gives a different key and every MAC below fails.
        byte[] key = TokenDecoder.mac(aes, new byte[16], utf8("c2SuoNjzSGYfS4LsqE==" + password));
        byte[] seed = utf8("sample seed 0001");
        // The decryptor is applied to the plain seed, and the reader applies the same operation to
        // the stored value to recover it; this relies on the operation being its own inverse, as
        // AES-CTR is.
        byte[] encrypted = aes.createDecryptor(key, TokenDecoder.mac(aes, key, utf8(SERIAL))).decrypt(seed);
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TKNBatch>\n<TKNHeader>"
                + "<Origin>Sample issuer</Origin><Dest>Sample user</Dest><Name>Sample batch</Name>"
                + "<Secret>c2SuoNjzSGYfS4LsqE==</Secret><DefBirth>2024/01/01</DefBirth>"
                + "<DefDeath>2035/12/31</DefDeath><DefDigits>8</DefDigits><DefInterval>60</DefInterval>"
                + "<DefAlg>" + alg + "</DefAlg><DefMode>0</DefMode><DefFormFactor>" + formFactor
                + "</DefFormFactor><DefAddPIN>1</DefAddPIN><DefPinType>0</DefPinType>"
                + "<HeaderMAC>H</HeaderMAC></TKNHeader>\n<TKN><SN>" + SERIAL + "</SN>"
                + "<Nickname>Sample</Nickname><Seed>" + Base64.getEncoder().encodeToString(encrypted)
                + "</Seed><TokenMAC>T</TokenMAC></TKN>\n</TKNBatch>\n";
        // The draft is parsed so the MACs cover exactly the field text the reader extracts from
        // the final file.
        TokenXmlReader reader = new TokenXmlReader(utf8(xml), new TokenXmlDocument());
        // replace changes every ">H<" and ">T<"; no other element in this text is exactly H or T,
        // so only the two MAC elements change.
        return xml.replace(">H<", ">" + mac(aes, key, TokenDecoder.headerFields(reader)) + "<")
                .replace(">T<", ">" + mac(aes, key, TokenDecoder.tokenFields(reader)) + "<");
    }

    /**
     * Base64 of the raw MAC, the form the MAC elements hold.
     */
    private static String mac(AesCipherFactory aes, byte[] key, String text) throws Exception {
        return Base64.getEncoder().encodeToString(TokenDecoder.mac(aes, key, utf8(text)));
    }
}
