package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

/**
 * Diversifies a 16-byte application key with a message of at most 16 bytes: the message,
 * zero-padded to one block, is encrypted with AES-128 under the key.
 */
final class KeyDerivation {

    private KeyDerivation() {
    }

    static byte[] derive(byte[] key, byte[] message) {
        byte[] block = new byte[16];
        System.arraycopy(message, 0, block, 0, message.length);
        byte[] derived = UtilitiesSDK.encrypt((byte) 3, (byte) 1, key, null, block).getOutputData();
        UtilitiesSDK.resetBytesArray(block);
        return derived;
    }
}
