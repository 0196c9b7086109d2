package com.cyvevex.digipass.sdk.models;

/**
 * The dynamic state of a token: status, counters and the stored keys. Each stored key has a
 * clear working copy that is filled only while a code is computed.
 */
public class DigipassState {
    // Storage version; 56 marks a legacy state.
    public byte stateVersion;
    // 0 new, 1 activated, 2 locked, 3 locked but usable.
    public byte status;
    public byte reactivationFatalCounter;
    // Stored application key and its clear copy.
    public byte[] key2 = new byte[16];
    public byte[] primaryKey = new byte[16];
    // Stored DP+ account key and its clear copy.
    public byte[] bytesTag51 = new byte[16];
    public byte[] secondaryKey = new byte[16];
    // Stored default application key and its clear copy.
    public byte[] bytesTag64 = new byte[16];
    public byte[] ocraKey = new byte[16];
    // Stored payload key; its clear copy is payloadKey below (inferred: tag 67, next to it, is
    // the payload key type).
    public byte[] bytesTag66 = new byte[16];
    // Password check value.
    public byte[] bytesTag48 = new byte[4];
    public byte attemptsLeft;
    // Password protected.
    public boolean flagTag55;
    // Creation version.
    public byte valueTag57;
    // Token derivation activated.
    public boolean flagTag58;
    // Password derivation activated: the platform fingerprint salts the password key.
    public boolean flagTag59;
    // Device type, sequence number, payload key type, secure channel enabled.
    public byte valueTag63;
    public byte valueTag65;
    public byte valueTag67;
    public boolean flagTag69;
    // Key version of the composite key diversification; carried by no record or state field, so
    // it stays 0.
    public byte keyVersion;
    public byte[] encryptedPasswordKey;
    public byte[] dpPlusEncryptedPasswordKey;
    public byte[] deviceKey;
    public byte[] deviceMacKey;
    public byte[] payloadKey;
    public byte[] payloadMacKey;
}
