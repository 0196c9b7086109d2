package com.cyvevex.digipass.sdk.utils.utilities.sc;

/**
 * A secure channel message as read or written by the utilities; the byte fields are hexadecimal
 * strings.
 */
public class UtilitiesSDKSecureChannelMessage {
    public byte protocolVersion;
    public byte messageType;
    public byte protectionType;
    public boolean encrypted;
    public String serialNumber;
    public String nonce;
    public String body;
    public String authenticationTag;
    public String rawData;
}
