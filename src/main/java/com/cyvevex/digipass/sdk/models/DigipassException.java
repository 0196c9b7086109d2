package com.cyvevex.digipass.sdk.models;

/**
 * Carries an SDK return code. Unchecked, because the SDK rethrows it through sneakyThrow from
 * methods that do not declare it.
 */
public class DigipassException extends RuntimeException {
    private final int errorCode;

    public DigipassException(int errorCode) {
        super("SDK error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
