/*
 * Carries the outcome of reading a secure channel message: a return code, the message that was
 * read and a Throwable cause. Each getter returns its field unchanged.
 */
package com.cyvevex.digipass.sdk.utils.utilities.responses;

import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessage;

public class UtilitiesSDKSecureChannelParseResponse {
    private final int returnCode;
    private final UtilitiesSDKSecureChannelMessage message;
    /**
     * Stored as given, so it may be null.
     */
    private final Throwable cause;

    public UtilitiesSDKSecureChannelParseResponse(int returnCode, UtilitiesSDKSecureChannelMessage message, Throwable cause) {
        this.returnCode = returnCode;
        this.message = message;
        this.cause = cause;
    }

    public int getReturnCode() {
        return this.returnCode;
    }

    public UtilitiesSDKSecureChannelMessage getMessage() {
        return this.message;
    }

    public Throwable getCause() {
        return this.cause;
    }
}
