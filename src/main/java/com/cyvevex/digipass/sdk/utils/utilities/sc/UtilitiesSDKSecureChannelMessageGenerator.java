/*
 * Builds a secure channel message as one uppercase hexadecimal string from the fields of a
 * UtilitiesSDKSecureChannelMessage, after checking every field. The layout is four header bytes,
 * the serial number's bytes, the nonce, a two-byte body length, the body and, for protection type
 * 1, an eight-byte tag.
 */
package com.cyvevex.digipass.sdk.utils.utilities.sc;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.responses.UtilitiesSDKSecureChannelGenerateResponse;

/**
 * Writes a message in the layout that UtilitiesSDK.parseSecureChannelMessage reads. An
 * authenticated message without a tag gets a zero tag, to be replaced once the tag is computed
 * over the written message.
 */
public final class UtilitiesSDKSecureChannelMessageGenerator {

    private UtilitiesSDKSecureChannelMessageGenerator() {
    }

    public static UtilitiesSDKSecureChannelGenerateResponse generateSecureChannelMessage(UtilitiesSDKSecureChannelMessage message) {
        String body = message.body == null ? "" : message.body;
        // A null body counts as empty. A body of at most 131070 hex digits is at most 65535 bytes,
        // so its length fits the two-byte field. The serial number must be 10 characters and the
        // protection type 0 or 1.
        if (message.serialNumber == null || message.serialNumber.length() != 10
                || message.nonce == null || message.nonce.length() != 16 || !UtilitiesSDK.isHexaDecimal(message.nonce)
                || body.length() % 2 != 0 || (body.length() != 0 && !UtilitiesSDK.isHexaDecimal(body)) || body.length() > 131070
                || message.protectionType < 0 || message.protectionType > 1) {
            return new UtilitiesSDKSecureChannelGenerateResponse(-4214, null);
        }
        String tag = "";
        if (message.protectionType != 0) {
            tag = message.authenticationTag == null ? "0000000000000000" : message.authenticationTag;
            if (tag.length() != 16 || !UtilitiesSDK.isHexaDecimal(tag)) {
                return new UtilitiesSDKSecureChannelGenerateResponse(-4214, null);
            }
        }
        int bodyLength = body.length() / 2;
        // The encrypted flag is written as byte 1 or 0.
        byte[] header = {message.protocolVersion, message.messageType, message.protectionType, (byte) (message.encrypted ? 1 : 0)};
        // For example, a 6-digit body is 3 bytes, written 0003. Ten serial characters give 20 hex
        // digits.
        String result = UtilitiesSDK.bytesToHexa(header) + UtilitiesSDK.bytesToHexa(message.serialNumber.getBytes())
                + message.nonce + UtilitiesSDK.bytesToHexa(new byte[]{(byte) (bodyLength >> 8), (byte) bodyLength}) + body + tag;
        // This makes any lowercase hex in the nonce, body or tag uppercase.
        return new UtilitiesSDKSecureChannelGenerateResponse(0, result.toUpperCase());
    }
}
