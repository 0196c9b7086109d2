/*
 * Provides the cryptographic helpers for a secure channel. A key derived from the PIN decrypts the
 * stored primary or secondary key. Message bodies are encrypted or decrypted with an IV built from
 * the nonce, and a truncated HMAC-SHA256 tag over a message's raw data is checked. Final message
 * strings are built through the utilities SDK. A command record can also be patched in place with
 * per-slot values and flags decoded from a template. Failing SDK calls and failed checks are
 * rethrown unchecked through sneakyThrow, so no method declares checked exceptions.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.params.KeyParameter;

import java.security.MessageDigest;

import com.cyvevex.digipass.sdk.models.DigipassException;
import com.cyvevex.digipass.sdk.models.DigipassModel;
import com.cyvevex.digipass.sdk.models.PacketCodec;
import com.cyvevex.digipass.sdk.models.SecureChannelMessage;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKConstants;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.digipass.sdk.utils.utilities.responses.UtilitiesSDKSecureChannelGenerateResponse;
import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessage;
import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessageGenerator;

public final class SecureChannelCrypto implements DigipassModel, UtilitiesSDKConstants {

    // ------------------------------------------------------------------------
    // Fixed key / key derivation
    // ------------------------------------------------------------------------

    public static byte[] derivePinKey(DigipassActivator digipass, String pin) {
        // Delegates the whole derivation to PinValidator, feeding it a seed string built from the
        // same activator plus a fixed hex constant, so the result depends on both the PIN and the
        // activator's state.
        return PinValidator.deriveKeyBytes(
                PinValidator.buildSeedString(digipass),
                digipass,
                pin,
                "B0852A9BF9D623420C184E99574DAEA1476D7A0F3DFECAB990A0E1495F7F6DDC0AB7385CAF42AC22C25C6BFC7450F84084F01B04E07371C68B374C682051C694");
    }

    private static byte[] decryptWithKeyField(DigipassActivator digipass, String pin, boolean useSecondaryKey) {
        // The derived key is wiped right after the decryption so it does not stay in memory; the
        // returned clear text is owned by the caller.
        byte[] derived = derivePinKey(digipass, pin);
        // Decrypts with algorithm 3, mode 2 and no IV; the flag only chooses which stored key
        // field in state is decrypted.
        byte[] clearText = cryptBlockNoIv(false, derived, useSecondaryKey ? digipass.state.secondaryKey : digipass.state.primaryKey, (byte) 2);
        UtilitiesSDK.resetBytesArray(derived);
        return clearText;
    }

    public static byte[] decryptWithSecondaryKey(DigipassActivator digipass, String pin) {
        return decryptWithKeyField(digipass, pin, true);
    }

    public static byte[] decryptWithPrimaryKey(DigipassActivator digipass, String pin) {
        return decryptWithKeyField(digipass, pin, false);
    }

    // ------------------------------------------------------------------------
    // Secure channel message handling
    // ------------------------------------------------------------------------

    public static String buildSecureChannelMessage(SecureChannelMessage builder) {
        try {

            // Each field is copied one by one into the SDK's own message type, so a field added to
            // SecureChannelMessage is not sent unless it is also copied here.
            UtilitiesSDKSecureChannelMessage msg = new UtilitiesSDKSecureChannelMessage();
            msg.authenticationTag = builder.authenticationTag;
            msg.body = builder.body;
            msg.encrypted = builder.encrypted;
            msg.messageType = builder.messageType;
            msg.nonce = builder.nonce;
            msg.protectionType = builder.protectionType;
            msg.protocolVersion = builder.protocolVersion;
            msg.rawData = builder.rawData;
            msg.serialNumber = builder.serialNumber;

            UtilitiesSDKSecureChannelGenerateResponse response = UtilitiesSDKSecureChannelMessageGenerator
                    .generateSecureChannelMessage(msg);
            // A non-zero return code becomes a plain Exception carrying that code, rethrown
            // unchecked below.
            if (response.getReturnCode() != 0) {
                throw new Exception("UtilitiesSDK: " + response.getReturnCode());
            }
            return response.getMessage();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // ------------------------------------------------------------------------
    // Crypto primitives
    // ------------------------------------------------------------------------

    public static byte[] encryptPaddedBlock(byte[] key, byte[] data) {
        // Pads into one 16-byte block: 10 bytes of data get six trailing bytes of value 6. Data of
        // exactly 16 bytes gets no padding bytes, and longer data makes arraycopy throw.
        byte[] padded = new byte[16];
        System.arraycopy(data, 0, padded, 0, data.length);
        new PKCS7Padding().addPadding(padded, data.length);
        // Encrypts with algorithm 3, mode 1 and no IV, returning the output data without looking
        // at the return code.
        return UtilitiesSDK.encrypt((byte) 3, (byte) 1, key, null, padded).getOutputData();
    }

    private static byte[] cryptBlock(boolean encrypt, byte[] keyMaterial, byte[] data, byte mode, byte[] iv) {
        try {

            // The algorithm byte is always 3; only the mode and the optional IV vary between
            // callers.
            UtilitiesSDKCryptoResponse response = encrypt ? UtilitiesSDK.encrypt((byte) 3, mode, keyMaterial, iv, data) : UtilitiesSDK.decrypt((byte) 3, mode, keyMaterial, iv, data);
            if (response.getReturnCode() != 0) {
                throw new Exception("UtilitiesSDK: " + response.getReturnCode());
            }
            return response.getOutputData();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static byte[] cryptBlockNoIv(boolean encrypt, byte[] keyMaterial, byte[] data, byte mode) {
        return cryptBlock(encrypt, keyMaterial, data, mode, null);
    }

    public static String cryptMessageBody(boolean encrypt, SecureChannelMessage message, byte[] key) {
        // Returns the body unchanged when it is already in the requested state, such as asking to
        // encrypt a body whose flag says it is encrypted.
        if ((message.encrypted && encrypt) || (!message.encrypted && !encrypt))
            return message.body;
        byte[] nonceBytes = UtilitiesSDK.hexaToBytes(message.nonce);
        byte[] iv = new byte[16];
        // The nonce fills the start of a zeroed 16-byte IV; an 8-byte nonce leaves the last eight
        // IV bytes zero, and a nonce longer than 16 bytes makes arraycopy throw.
        System.arraycopy(nonceBytes, 0, iv, 0, nonceBytes.length);
        // Body and result are both hex strings; decryption uses mode 4 with the nonce IV.
        return UtilitiesSDK.bytesToHexa(cryptBlock(encrypt, key, UtilitiesSDK.hexaToBytes(message.body), (byte) 4, iv));
    }

    public static void verifyAuthenticationTag(SecureChannelMessage message, byte[] key) {
        try {
            // Protection type 0 means the message carries no tag, so nothing is checked.
            if (message.protectionType == 0)
                return;
            String expected = computeMacTag(message, key);
            // Compares the hex strings in constant time, so tag hex must match in letter case as
            // well as value; a mismatch raises error -4071.
            if (!MessageDigest.isEqual(message.authenticationTag.getBytes("UTF-8"), expected.getBytes("UTF-8")))
                throw new DigipassException(-4071);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static String computeMacTag(SecureChannelMessage message, byte[] key) {
        byte[] data = UtilitiesSDK.hexaToBytes(message.rawData);
        // The last 8 bytes of the raw data are left out of the MAC input; raw data shorter than 8
        // bytes gives a negative array size and throws.
        byte[] trimmedData = new byte[data.length - 8];
        System.arraycopy(data, 0, trimmedData, 0, trimmedData.length);

        HMac hmac = new HMac(new SHA256Digest());
        byte[] mac = new byte[hmac.getMacSize()];
        hmac.init(new KeyParameter(key));
        hmac.update(trimmedData, 0, trimmedData.length);
        hmac.doFinal(mac, 0);

        // Keeps only the first 8 of the 32 HMAC-SHA256 bytes, giving a 16-character hex tag.
        byte[] tag = new byte[8];
        System.arraycopy(mac, 0, tag, 0, tag.length);
        return UtilitiesSDK.bytesToHexa(tag);
    }

    // ------------------------------------------------------------------------
    // SC command template fill-in
    // ------------------------------------------------------------------------

    public static void fillCommandTemplate(byte[] command, byte[] scCmdTemplate) {
        try {
            if (UtilitiesSDK.isNullOrEmpty(scCmdTemplate))
                return;

            ParameterTable paramTable = new ParameterTable((byte) 0);

            // Template byte 1 encodes the default parameter used inside OATH2 sections; byte 0 is
            // not read.
            decodeParameter(paramTable.defaultParameter, scCmdTemplate[1]);

            // Bytes from index 2 on each encode one slot, so slot n comes from template byte n +
            // 1.
            paramTable.parameters = new Parameter[scCmdTemplate.length - 2];

            for (int i = 0; i < paramTable.parameters.length; ++i) {
                Parameter parameter = new Parameter((byte) 0);
                decodeParameter(parameter, scCmdTemplate[i + 2]);
                paramTable.parameters[i] = parameter;
            }

            PacketCodec.checkRecord(command);

            // The command must carry type 8 in byte 1, otherwise error -4003.
            if (command[1] != 8)
                throw new DigipassException(-4003);

            // Bytes 2 and 3 are a big-endian body length: 0x00 0x0A means 10, so the command must
            // be 14 bytes long.
            if (((command[2] & 0xFF) << 8) + (command[3] & 0xFF) != command.length - 4)
                throw new DigipassException(-4002);

            if (UtilitiesSDK.isNullOrEmpty(command))
                return;

            int TLVtag;
            int offset = 4;
            int length;
            // The slot index starts at 9 and is 1-based, so tag 0x29 before any 0x14 record uses
            // slot 9 when the template has that many slots.
            byte iterator = 9;
            boolean oath2 = false;
            Parameter parameterTmp;

            // Walk the TLV records and write the template values into tags 0x29 and 0x2b
            while (offset < command.length) {
                TLVtag = command[offset++];
                if (offset >= command.length)
                    throw new DigipassException(-4003);
                length = command[offset++] & 0xFF;
                // A record whose length byte is the last byte of the command throws, even when its
                // length is zero.
                if (offset >= command.length)
                    throw new DigipassException(-4003);
                if (offset + length > (command.length))
                    throw new DigipassException(-4003);
                switch (TLVtag) {
                    case 0x3d:
                        oath2 = true;
                        break;
                    case 0x11:
                        oath2 = false;
                        break;
                    case 0x14:
                        // Reads one value byte as the new slot index and advances by one byte
                        // only.
                        iterator = command[offset++];
                        break;
                    case 0x29:
                    case 0x2b:
                        if (oath2)
                            parameterTmp = paramTable.defaultParameter;
                        else
                            parameterTmp = (iterator <= paramTable.parameters.length) ?
                                    paramTable.parameters[iterator - 1] : null;

                        if (parameterTmp != null) {
                            // Overwrites only the first value byte and advances past that one
                            // byte, with 0x29 taking the decoded value and 0x2b taking 1 or 0 for
                            // the flag.
                            if (TLVtag == 0x29)
                                command[offset++] = parameterTmp.value;
                            else {
                                command[offset++] = (byte) (parameterTmp.flag ? 1 : 0);
                            }
                        } else {
                            offset += length;
                        }
                        break;
                    default:
                        offset += length;
                }
            }

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static void decodeParameter(Parameter parameter, byte encodedValue) {
        // The high nibble plus one becomes the value and a low nibble of exactly 1 sets the flag:
        // 0x31 gives value 4 with flag set, 0x22 gives value 3 with flag clear.
        parameter.value = (byte) ((encodedValue >> 4 & 0x0f) + 1);
        parameter.flag = (encodedValue & 0x0f) == 1;
    }

    /**
     * The unchecked cast is erased at runtime, so any Throwable, checked or not, is rethrown as
     * is; the return type lets callers write throw sneakyThrow(t) to end a branch.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {

        //noinspection unchecked
        throw (T) t;

    }

    // ------------------------------------------------------------------------
    // Parameter types
    // ------------------------------------------------------------------------

    static final class Parameter {

        private byte value;
        private boolean flag;

        private Parameter() {
        }

        /**
         * The byte argument is ignored; it only gives the enclosing class a constructor it can
         * call.
         */
        Parameter(byte unused) {
            this();
        }
    }

    static final class ParameterTable {

        private Parameter[] parameters;
        private Parameter defaultParameter;

        private ParameterTable() {
            // The default parameter always exists, while the parameters array stays null until
            // fillCommandTemplate sets it.
            this.defaultParameter = new Parameter((byte) 0);
        }

        ParameterTable(byte unused) {
            this();
        }
    }

}
