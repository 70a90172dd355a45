/*
 * Implements the contract's 3DES decryption and HMAC signing with two key strings held in this
 * class. Neither method keeps state; each call builds a fresh Cipher or Mac.
 */
package com.sysaren.linkme.lib.secure.forbidden;

import android.util.Base64;

import com.sysaren.linkme.lib.secure.ILibSecureContract;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * LINKME is the only key type; these are the project's own keys, and the guest server's stand-in
 * in stubs/ holds the same ones.
 */
public class SecureContractImpl implements ILibSecureContract {

    /**
     * The string is 24 UTF-8 bytes, which DESede reads as three 8-byte DES keys.
     */
    private static final String LINKME_DES3_KEY = "project-guest-3des-key-1";
    private static final String LINKME_SIGN_KEY = "project-guest-sign-key-1";

    @Override
    public String des3Decode(Des3KeyType keyType, String data) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(LINKME_DES3_KEY.getBytes(StandardCharsets.UTF_8), "DESede"));
        // Base64.decode throws on malformed text, and doFinal throws when the padding does not
        // check. Text made with another key therefore usually fails here.
        return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    @Override
    public String getSignature(SingleKeyType keyType, SingleType type, String[] values) {
        try {
            // Type SHA256 gives the algorithm name HmacSHA256.
            Mac mac = Mac.getInstance("Hmac" + type.name());
            mac.init(new SecretKeySpec(LINKME_SIGN_KEY.getBytes(StandardCharsets.UTF_8), mac.getAlgorithm()));
            StringBuilder signature = new StringBuilder();
            // Values are joined with no separator, so {"dev","123","xy"} signs "dev123xy".
            for (byte b : mac.doFinal(String.join("", values).getBytes(StandardCharsets.UTF_8))) {
                // %02x gives two lower-case digits per byte, and (byte) 0xF0 prints as f0. The 32
                // bytes of HMAC-SHA256 make 64 characters.
                signature.append(String.format("%02x", b));
            }
            return signature.toString();
        } catch (Exception e) {
            // A missing algorithm or a bad key comes out unchecked, so callers need no try.
            throw new IllegalStateException(e);
        }
    }
}
