package com.cyvevex.digipass.sdk.models;

/**
 * A parsed secure channel message; the byte fields are hexadecimal strings.
 */
public class SecureChannelMessage {
    public byte protocolVersion;
    public byte messageType;
    // 0 none, 1 authenticated.
    public byte protectionType;
    public boolean encrypted;
    public String serialNumber;
    public String nonce;
    public String body;
    public String authenticationTag;
    // The whole message, tag included.
    public String rawData;
}
