package com.sysaren.linkme.lib.secure;

import android.support.annotation.Keep;

import com.sysaren.linkme.lib.secure.forbidden.SecureContractImpl;

public interface ILibSecureContract {

    @Keep
    class Factory {

        private static ILibSecureContract instance = new SecureContractImpl();

        public static ILibSecureContract getSingleInstance() {
            return instance;
        }
    }

    enum Des3KeyType {
        LINKME
    }

    enum SingleKeyType {
        LINKME
    }

    enum SingleType {
        SHA256
    }

    /**
     * Decrypts Base64 text of DESede data with the key of that type; throws when it does not
     * decrypt.
     */
    String des3Decode(Des3KeyType keyType, String data) throws Exception;

    /**
     * Signs the values, joined in their order, with the key of that type; lower-case hex.
     */
    String getSignature(SingleKeyType keyType, SingleType type, String[] values);
}
