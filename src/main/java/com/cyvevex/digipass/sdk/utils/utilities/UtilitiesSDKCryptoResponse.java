package com.cyvevex.digipass.sdk.utils.utilities;

/**
 * Result of a cipher, hash or key derivation call: a return code, 0 on success, and the output.
 */
public class UtilitiesSDKCryptoResponse {
    private final int returnCode;
    private final byte[] outputData;

    public UtilitiesSDKCryptoResponse(int returnCode) {
        this(returnCode, null);
    }

    public UtilitiesSDKCryptoResponse(int returnCode, byte[] outputData) {
        this.returnCode = returnCode;
        this.outputData = outputData;
    }

    public int getReturnCode() {
        return this.returnCode;
    }

    public byte[] getOutputData() {
        return this.outputData;
    }
}
