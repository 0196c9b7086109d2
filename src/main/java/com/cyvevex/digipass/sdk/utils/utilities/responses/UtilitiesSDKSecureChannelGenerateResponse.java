/*
 * Holds the outcome of generateSecureChannelMessage: code 0 with the uppercase hexadecimal
 * message, or -4214 with a null message when a field fails a check.
 */
package com.cyvevex.digipass.sdk.utils.utilities.responses;

public class UtilitiesSDKSecureChannelGenerateResponse {
    private final int returnCode;
    private final String message;

    public UtilitiesSDKSecureChannelGenerateResponse(int returnCode, String message) {
        this.returnCode = returnCode;
        this.message = message;
    }

    public int getReturnCode() {
        return this.returnCode;
    }

    public String getMessage() {
        return this.message;
    }
}
