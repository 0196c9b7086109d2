/*
 * Produces one-time response codes and derivation codes from a serialized activation state given
 * as a static and a dynamic vector. generate and generateDerivationCode both start with
 * prepareResult, which rebuilds the state, checks the PIN or a supplied key, unwraps the working
 * key into the state and validates challenge or data-field input. buildResponse then mixes key
 * diversification, card score, token value and a time or event counter into a 16-byte block t,
 * MACs it with the message from buildMessage through applyTruncation, and formats, splits and
 * checksums the digits. The state object is shared by all these steps and is changed along the way
 * (key slots, counters, code properties, tags), then serialized into the response and wiped by the
 * caller. CryptoHelper carries the response and host-code strings, byte conversions used here, and
 * a table-driven 16-byte block transform with loaders for its tables.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import java.math.BigInteger;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

import com.cyvevex.digipass.sdk.DigipassSDKConstants;
import com.cyvevex.digipass.sdk.models.CodeDefinition;
import com.cyvevex.digipass.sdk.models.CodeProperties;
import com.cyvevex.digipass.sdk.models.DigipassException;
import com.cyvevex.digipass.sdk.models.DigipassModel;
import com.cyvevex.digipass.sdk.models.PacketCodec;
import com.cyvevex.digipass.sdk.responses.DigipassResponse;
import com.cyvevex.digipass.sdk.responses.GenerateDerivationCodeResponse;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;
import com.cyvevex.digipass.sdk.responses.ValidationResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Every method is static; all per-call data lives in the state object passed between methods,
 * whose key slots, counters and code properties are changed during a call.
 */
public final class OcraGenerator implements DigipassSDKConstants, DigipassModel {

    // Substitution table used to scramble the calendar mode response
    private static final int[] sboxTable = {146, 130, 85, 35, 144, 113, 34, 99, 55, 37, 254, 255, 250, 251, 252, 253, 89, 83,
            6, 68, 121, 117, 136, 19, 100, 54, 239, 234, 235, 236, 237, 238, 52, 70, 53, 33, 87, 39, 32, 101, 119, 3,
            218, 219, 220, 221, 222, 223, 16, 120, 129, 73, 132, 1, 50, 150, 17, 2, 203, 204, 205, 206, 207, 202, 4, 36,
            0, 84, 69, 114, 135, 9, 115, 131, 188, 189, 190, 191, 186, 187, 118, 152, 18, 66, 56, 51, 148, 5, 145, 134,
            173, 174, 175, 170, 171, 172, 40, 57, 104, 71, 21, 86, 96, 23, 153, 7, 158, 159, 154, 155, 156, 157, 38, 24,
            80, 116, 147, 137, 112, 97, 49, 88, 143, 138, 139, 140, 141, 142, 22, 105, 48, 8, 67, 133, 103, 98, 149, 72,
            122, 123, 124, 125, 126, 127, 82, 102, 20, 41, 25, 151, 81, 64, 128, 65, 107, 108, 109, 110, 111, 106, 229,
            244, 163, 178, 193, 208, 233, 248, 167, 182, 92, 93, 94, 95, 90, 91, 245, 164, 179, 194, 209, 224, 249, 168,
            183, 198, 77, 78, 79, 74, 75, 76, 165, 180, 195, 210, 225, 240, 169, 184, 199, 214, 62, 63, 58, 59, 60, 61,
            181, 196, 211, 226, 241, 160, 185, 200, 215, 230, 47, 42, 43, 44, 45, 46, 197, 212, 227, 242, 161, 176, 201,
            216, 231, 246, 26, 27, 28, 29, 30, 31, 213, 228, 243, 162, 177, 192, 217, 232, 247, 166, 11, 12, 13, 14, 15,
            10};

    /**
     * Public entry point for one code: prepareResult validates the input and unwraps the key,
     * buildResponse computes the response and host code. Failures do not throw; they come back as
     * a GenerationResponse carrying a negative code, the SDK exception's own code, or -4999 for
     * anything unexpected.
     */
    public static GenerationResponse generate(final byte[] staticVector, final byte[] dynamicVector, final long timeOffset, final int applicationIndex, final String password, final byte[] encryptionKey, final boolean useEncryptionKey, final String challenge, final boolean challengeMode, final String[] dataFields, final boolean signatureMode, final String platformFingerprint, final String serverPublicKey, final boolean hashDataFields, final byte clientScore, final boolean scoreRequired) {
        GenerationResponse out;
        try {
            // Deserialize packet
            CodeResult cr;
            // Challenge, signature fields, server key and card score are all checked here before
            // any code is computed; cr.codes holds the challenges that buildResponse will MAC, or
            // null.
            cr = prepareResult(staticVector, dynamicVector, applicationIndex, password, encryptionKey, useEncryptionKey, challenge, challengeMode, dataFields, signatureMode, serverPublicKey, hashDataFields, platformFingerprint, clientScore, scoreRequired);
            if (cr.getReturnCode() != 0) {
                // A rejected request still returns the serialized state together with the PIN
                // attempts left from the PIN check, and the state is wiped only after
                // serialization.
                out = new GenerationResponse(cr.getReturnCode(), cr.state.properties.serialNumber, PacketCodec.serialize(cr.state), cr.attemptLeft, null, null);
                cr.state.wipeSecrets();
            } else {
                // generate the code(s)
                out = buildResponse(cr.state, applicationIndex, cr.codes, platformFingerprint, timeOffset, false, clientScore);

                // Wipe secrets in memory!
                cr.state.wipeSecrets();
            }
        } catch (DigipassException dse) {
            // Error codes carried by the SDK exception are passed through unchanged.
            out = new GenerationResponse(dse.getErrorCode());
        } catch (Exception e) {
            Logger.logError("Unknown error", e);
            // Any other exception is logged and becomes the catch-all code -4999 with the cause
            // attached.
            out = new GenerationResponse(-4999, e);
        }
        return out;
    }

    /**
     * Rebuilds the state and turns the raw request into a CodeResult holding the return code, the
     * state, the list of challenges to MAC and the PIN attempts left. Checks run in a fixed order
     * and the first failure returns or breaks out, except the card score checks at the end, which
     * run after the challenge checks and replace their result.
     */
    private static CodeResult prepareResult(final byte[] staticVector, final byte[] dynamicVector, final int applicationIndex, final String password, final byte[] encryptionKey, final boolean useEncryptionKey, final String challenge, final boolean challengeMode, final String[] dataFields, final boolean signatureMode, final String serverPublicKey, final boolean hashDataFields, final String platformFingerprint, final byte clientScore, final boolean scoreRequired) {
        // deserialize packet
        DigipassActivator state;
        // With useEncryptionKey the caller passes key material in encryptionKey and no PIN check is made.
        // Otherwise the PIN in password must validate and unlock the key.
        if (useEncryptionKey) {
            // Builds the state from both vectors and the supplied key; a state that is not usable
            // stops here with -4031 before any application lookup.
            state = PacketCodec.buildVerified(staticVector, dynamicVector, encryptionKey);
            if (!state.isUsable()) {
                return new CodeResult(-4031, state, null, 0);
            }
            // This update from the key happens before the application checks, so it is applied
            // even when a later check fails.
            PinValidator.updateState(state, null, null, encryptionKey, null);
        } else {
            state = PacketCodec.buildFromPair(staticVector, dynamicVector);
            if (!state.isUsable()) {
                return new CodeResult(-4031, state, null, 0);
            }
        }

        CodeResult cr;
        // application index validation, 100 selects the current application
        if (applicationIndex != 100 && (applicationIndex <= 0 || applicationIndex > state.applicationCount)) {
            // Reached for index 0, negative indices and indices above applicationCount; 100 skips
            // the range check.
            cr = new CodeResult(-4032, state, null, 0);
        } else {
            CodeDefinition application = state.getApplication(applicationIndex);

            // An application that is not enabled stops the request before any key material is
            // unwrapped.
            if (!application.enabled) {
                // application has not been activated
                cr = new CodeResult(-4033, state, null, 0);
            } else if (state.properties.compositeChallengeRequired && UtilitiesSDK.isNullOrEmpty(platformFingerprint)) {
                // A state that requires a composite challenge cannot produce codes without a
                // platform fingerprint; null and empty are treated alike.
                cr = new CodeResult(-4064, state, null, 0);
            } else {
                byte[] secret;
                if (!useEncryptionKey) {
                    // Retrieving key of verified authentication
                    ValidationResponse response = PinValidator.validateAttempt(password, state, platformFingerprint);
                    // The PIN check also yields the unlocking key; a wrong PIN returns its code
                    // and attempts left at once, skipping every later check.
                    if (response.getReturnCode() != 0) {
                        return new CodeResult(response.getReturnCode(), state, null, response.getAttemptLeft());
                    }
                    // secret is the unlocking key returned by the successful PIN check.
                    secret = response.getEncryptionKey();
                } else {
                    // Only the first 16 bytes of encryptionKey are used as the unlocking key, so encryptionKey must
                    // hold at least 16 bytes here.
                    secret = new byte[16];
                    System.arraycopy(encryptionKey, 0, secret, 0, secret.length);
                }

                // Default slots: primaryKey receives the unwrapped key and key2 holds the wrapped
                // copy. applyTruncation picks the key slot by the same dpPlus and index 100 rule,
                // so the two choices must stay in step.
                byte[] kb = state.state.primaryKey;
                byte[] kbnx = state.state.key2;

                if (application.dpPlus) {
                    kb = state.state.secondaryKey;
                    kbnx = state.state.bytesTag51;
                } else if (application.index == 100) {
                    kb = state.state.ocraKey;
                    kbnx = state.state.bytesTag64;
                }

                // The wrapped value is decrypted with the 16-byte unlocking key and its first 16
                // bytes overwrite the chosen slot; from here on the state carries the plain
                // working key until wipeSecrets runs.
                byte[] st = UtilitiesSDK.decrypt((byte) 3, (byte) 2, secret, null, kbnx).getOutputData();
                System.arraycopy(st, 0, kb, 0, 16);

                // Wipe ST value after decryption
                UtilitiesSDK.resetBytesArray(st);
                UtilitiesSDK.resetBytesArray(secret);

                // Categories 2 and 3 demand challenge or signature mode; other category values
                // place no such demand.
                int pinRequirement = application.category;
                // Each failing check sets cr and leaves this block with break validation; falling
                // through to the end means every check passed and cr carries the final challenge
                // list.
                validation:
                {
                    if (pinRequirement == 2 && !challengeMode && !signatureMode) {
                        cr = new CodeResult(-4034, state, null, 0);
                        break validation;
                    }
                    if (pinRequirement == 3 && !challengeMode && !signatureMode) {
                        cr = new CodeResult(-4038, state, null, 0);
                        break validation;
                    }

                    // Stays null when neither mode is on; buildMessage later treats a null list as
                    // one empty challenge.
                    String[] challenges = null;
                    // If PIN is required. We check if it is well formed
                    if (challengeMode) {
                        if (challenge == null) {
                            cr = new CodeResult(-4034, state, null, 0);
                            break validation;
                        }
                        // The challenge uses the limits of the first data field; with min 4 and
                        // max 8, "123" gives -4035 and "1234" goes on to the format check.
                        if (challenge.length() < application.minLengths[0] || challenge.length() > application.maxLengths[0]) {
                            cr = new CodeResult(-4035, state, null, 0);
                            break validation;
                        }
                        if (!isValidInput(application, challenge)) {
                            cr = new CodeResult(-4044, state, null, 0);
                            break validation;
                        }
                        challenges = new String[]{challenge};
                    }

                    if (signatureMode) {
                        if (dataFields == null) {
                            cr = new CodeResult(-4036, state, null, 0);
                            break validation;
                        }
                        // More fields than the application defines give -4037 before any field is
                        // inspected.
                        if (dataFields.length > application.dataFieldNumber) {
                            cr = new CodeResult(-4037, state, null, 0);
                            break validation;
                        }
                        // Hashed signing only checks each field for null, a length of at most
                        // 32000 and a reduced character set (space, '%' to '?', letters in either
                        // case and '_'). The fields are then concatenated without separators and
                        // reduced to one 16-character hexadecimal challenge; if every field is
                        // empty the challenge list becomes null.
                        if (hashDataFields) {
                            // All the challenges are concatenated and hashed
                            int size = 0;
                            cr = null;
                            // The label lets an invalid character leave both loops at once; a null
                            // or too long field leaves only the outer loop, which is enough
                            // because cr is then non-null.
                            challengeLoop:
                            for (int i = 0; i < dataFields.length; i++) {
                                String dataField = dataFields[i];
                                if (dataField == null) {
                                    cr = new CodeResult(-4038, state, null, 0);
                                    break;
                                }
                                if (dataField.length() > 32000) {
                                    cr = new CodeResult(-4039, state, null, 0);
                                    break;
                                }
                                for (int j = 0; j < dataField.length(); j++) {
                                    char c = dataField.charAt(j);
                                    if (c < ' ' || c > ' ' && c < '%' || c > '?' && c < 'A'
                                            || c > 'Z' && c < '_' || c > '_' && c < 'a'
                                            || c > 'z') {
                                        cr = new CodeResult(-4044, state, null, 0);
                                        break challengeLoop;
                                    }
                                }
                                size += dataField.length();
                            }
                            // cr is still null only when every field passed.
                            if (cr == null) {
                                String[] res;
                                if (size != 0) {
                                    StringBuffer sb = new StringBuffer();
                                    for (int i = 0; i < dataFields.length; i++) {
                                        sb.append(dataFields[i]);
                                    }
                                    res = new String[]{hashToCode(sb.toString())};
                                } else {
                                    res = null;
                                }
                                cr = new CodeResult(0, state, res, 0);
                            }
                            if (cr.getReturnCode() != 0) {
                                break validation;
                            }
                            challenges = cr.codes;
                        } else {
                            // Unhashed signing walks every data-field slot of the application: a
                            // given field must fit that slot's length range and character set, and
                            // a slot with no field given is allowed only when its minimum length
                            // is 0.
                            boolean emptyChallengeAllowed = false;
                            for (int i = 0; i < application.dataFieldNumber; i++) {
                                if (i < dataFields.length) {
                                    String dataField = dataFields[i];
                                    if (dataField == null) {
                                        cr = new CodeResult(-4038, state, null, 0);
                                        break validation;
                                    }
                                    if (dataField.length() < application.minLengths[i] || dataField.length() > application.maxLengths[i]) {
                                        cr = new CodeResult(-4039, state, null, 0);
                                        break validation;
                                    }
                                    if (!isValidInput(application, dataField)) {
                                        cr = new CodeResult(-4044, state, null, 0);
                                        break validation;
                                    }
                                    // an empty challenge may only be followed by empty challenges
                                    if (emptyChallengeAllowed && !UtilitiesSDK.isNullOrEmpty(dataField)) {
                                        cr = new CodeResult(-4065, state, null, 0);
                                        break validation;
                                    }
                                    // Once a field is empty, every later given field must be empty
                                    // too: {"12", "", "34"} fails with -4065 while {"12", "34",
                                    // ""} passes.
                                    emptyChallengeAllowed = UtilitiesSDK.isNullOrEmpty(dataField);
                                } else if (application.minLengths[i] > 0) {
                                    cr = new CodeResult(-4037, state, null, 0);
                                    break validation;
                                }
                            }
                            // The caller's array itself becomes the challenge list, empty entries
                            // included; writeDataBlocks skips empty entries after the first.
                            challenges = dataFields;
                        }
                    }

                    // With a server key the challenge list shrinks to a single hashed value over
                    // the upper-cased key followed by the first challenge only, so later
                    // challenges or data fields no longer reach the MAC.
                    if (serverPublicKey != null) {
                        if (serverPublicKey.length() > 1024) {
                            cr = new CodeResult(-4045, state, null, 0);
                        } else {
                            StringBuffer resultSb = new StringBuffer();
                            resultSb.append(serverPublicKey.toUpperCase());
                            if (challenges != null && challenges.length != 0) {
                                resultSb.append(challenges[0]);
                            }
                            cr = new CodeResult(0, state, new String[]{hashToCode(resultSb.toString())}, 0);
                        }
                        if (cr.getReturnCode() != 0) {
                            break validation;
                        }
                        // Update the challenge array to save the modification done previously
                        challenges = cr.codes;
                    }
                    // Reached only when every check passed; challenges may be null here.
                    cr = new CodeResult(0, state, challenges, 0);
                }

                // These card checks run after the validation block and overwrite cr, including an
                // error set inside it. clientScore is a signed byte, so only 0 to 7 are accepted.
                if (scoreRequired && !application.properties.cardEnabled) {
                    // The card value is asked for whereas it is not enabled for this application
                    cr = new CodeResult(-4080, state, null, 0);
                } else if (clientScore < 0 || clientScore > 7) {
                    // the card value is not in the range [00..07]
                    cr = new CodeResult(-4081, state, null, 0);
                }
            }
        }
        return cr;
    }

    /**
     * Checks every character against the application's alphabet. With the ocra flag, format 1
     * allows letters in either case and digits, other formats digits only. Otherwise the input is
     * upper-cased first; without shifting and for formats other than 1 and 2 only hexadecimal
     * digits pass, else '%' to '?', 'A' to 'Z' and '_'. An empty string is valid.
     */
    private static boolean isValidInput(CodeDefinition application, String challenge) {
        boolean res = false;
        CodeProperties p = application.properties;
        if (!p.ocra) {
            challenge = challenge.toUpperCase();
        }
        for (int i = 0; i < challenge.length(); i++) {
            char c = challenge.charAt(i);
            if (p.ocra ? p.challengeFormat == 1L
                    ? (c < '0' || c > '9') && (c < 'A' || c > 'Z') && (c < 'a' || c > 'z')
                    : c < '0' || c > '9'
                    : !p.shiftChallenge && p.challengeFormat != 1L && p.challengeFormat != 2L
                    ? (c < '0' || c > '9') && (c < 'A' || c > 'F')
                    : (c < '%' || c > '?') && (c < 'A' || c > 'Z') && c != '_') {
                return res;
            }
        }
        res = true;// The string is well formed
        return res;
    }

    /**
     * Hashes the text's bytes in the platform default charset and folds the digest to 8 bytes:
     * bytes 16 to 31 are xored onto 0 to 15, then 8 to 15 onto 0 to 7, so the digest must be at
     * least 32 bytes. Byte 0 of the result is d0^d8^d16^d24, and the 16 hex characters returned
     * encode exactly the 8 folded bytes.
     */
    private static String hashToCode(final String xdata) {
        // Generate hash
        byte[] res = UtilitiesSDK.hash((byte) 3, xdata.getBytes()).getOutputData();

        xorBlocks(res, res, 16, 16);
        xorBlocks(res, res, 8, 8);

        // Return hexadecimal formated hash result
        return UtilitiesSDK.bytesToHexa(res).substring(0, 16);
    }

    /**
     * Xors length bytes of b2, starting at index2, into out from index 0. out and b2 may be the
     * same array as long as index2 is at least length, because no byte is read after it has been
     * written.
     */
    private static void xorBlocks(byte[] out, final byte[] b2, final int index2, final int length) {
        for (int i = 0; i < length; i++) {
            out[i] ^= b2[i + index2];
        }
    }

    /**
     * Computes the response from a validated state. It builds the 16-byte block t, of which
     * formatting reads only the first 8 bytes, mixes in card score, token value and time or event
     * counter, MACs it with the challenge message, then formats the digits, splits response and
     * host code, adds the card checksum and check digit, and serializes the state. fromDerivation
     * is only forwarded to deriveTokenValue.
     */
    private static GenerationResponse buildResponse(DigipassActivator state, int applicationIndex, String[] challenges, String platformFingerprint, long timeOffset, boolean fromDerivation, byte clientScore) {
        CodeDefinition application = state.getApplication(applicationIndex);
        CodeProperties p = application.properties;
        // Set on every path below: the calendar byte, the last digit of the time step count, or 0.
        byte event;

        // When a challenge is longer than 8 characters, enable the second half and the shifting
        if (!p.shiftChallenge && p.challengeFirstHalf) {
            // bState becomes true when any data field allows more than 8 characters. The changes
            // below are written into application.properties itself, not a copy, so they last for
            // the rest of the call and reach buildMessage and writeDataBlocks.
            boolean bState = false;
            for (int i = 0; i < application.dataFieldNumber; i++) {
                if (application.maxLengths[i] > 8) {
                    bState = true;
                    break;
                }
            }

            if (bState) {
                // For nibble-packed formats 0 and 3, eight digits fill the first half, so longer
                // input switches on the second half and chaining.
                if ((p.challengeFormat == 0L || p.challengeFormat == 3L) && !p.challengeSecondHalf) {
                    p.challengeSecondHalf = true;
                    p.macChaining = true;
                }
                // For character formats 1 and 2 with the second half already on, longer input
                // moves to shifted blocks with a one-byte separator and pad byte 0xDD (both
                // nibbles 13).
                if ((p.challengeFormat == 1L || p.challengeFormat == 2L) && p.challengeSecondHalf) {
                    p.shiftChallenge = true;
                    p.separatorLength = 1L;
                    p.macChaining = true; // Force the enable shifting
                    p.padNibble = 13L;
                    p.padHighNibble = 13L;
                }
            }
        }

        // Key diversification applies only to ordinary applications: not dpPlus and not index 1 or
        // 100.
        if (!application.dpPlus && application.index != 1 && application.index != 100
                && (state.properties.diversifyKey || state.properties.compositeChallengeRequired)) {
            // Store into memory the calculated new K from the whole data (K and counter)
            byte[] sumK;

            if (!state.properties.compositeChallengeRequired) {
                // Calculate hash on the whole data (ST, serial and counter)
                ByteArrayOutputStream data = new ByteArrayOutputStream();

                // Add ST to the array
                data.write(state.state.primaryKey, 0, 16);

                // Add application serial to the array
                data.write(state.properties.serialNumber.getBytes(), 0, 10);

                // Add the 12 digits of the counter to the array
                data.write(application.counterText.getBytes(), 0, 12);
                // The hashed input is 38 bytes: 16 key bytes, 10 serial characters and 12 counter
                // characters; a shorter serial or counter text makes write throw.
                byte[] inputToHash = data.toByteArray();
                sumK = UtilitiesSDK.hash((byte) 3, inputToHash).getOutputData();

                data.reset();

                // Wipe out transaction data
                UtilitiesSDK.resetBytesArray(inputToHash);
            } else {
                StringBuffer message = new StringBuffer();
                // Composite mode derives from the first 10 counter characters plus the key version
                // as at least two digits; counter text starting "0000000042" with version 7 gives
                // "000000004207".
                message.append(application.counterText.substring(0, 10));

                // Append the key version on two digits
                byte keyVersion = state.state.keyVersion;
                if (keyVersion < 10) {
                    message.append('0');
                }
                byte[] input = message.append(keyVersion).toString().getBytes();
                sumK = KeyDerivation.derive(state.state.primaryKey, input);
            }

            // Copy the K value
            System.arraycopy(sumK, 0, state.state.primaryKey, 0, 16);

            // Only the first 16 bytes of the derived value replace primaryKey, so every later MAC
            // in this call uses the diversified key; the full derived buffer is then zeroed.
            UtilitiesSDK.resetBytesArray(sumK);
        }

        // Computed from the platform fingerprint before t is built; fromDerivation is passed
        // straight through.
        byte[] tokenValue = DigipassActivator.deriveTokenValue(state, application, platformFingerprint, fromDerivation);
        byte[] t = new byte[16];
        p = application.properties;

        // if card enabled, encrypt the card value into t
        if (p.cardEnabled) {
            // The score sits in the last byte of an otherwise zero 8-byte block, and the MAC of
            // that block becomes the starting value of t; without a card t starts as zeros.
            byte[] nsec = new byte[8];
            nsec[7] = clientScore;
            // au is true, so a finalTripleDes application skips its closing chain step here and
            // falls back to the finalDes step if that flag is set.
            applyTruncation(state, application, t, nsec, true);
        }

        // A non-null token value is xored into t[4..7] through a copy; a null one leaves t as it
        // is.
        if (tokenValue != null) {
            byte[] lowWord = new byte[4];
            System.arraycopy(t, 4, lowWord, 0, 4);
            xorBlocks(lowWord, tokenValue, 0, 4);
            System.arraycopy(lowWord, 0, t, 4, 4);
        }

        // Retrieve the UNIX time and add the offset
        long clock = System.currentTimeMillis() / 1000L + timeOffset;

        // With chaining on a time-based low-word application, t is MACed once more before the time
        // is mixed in.
        if (p.macChaining && p.timeBased && p.useLowWord) {
            byte[] buffer = new byte[8];
            System.arraycopy(t, 0, buffer, 0, buffer.length);
            applyTruncation(state, application, t, buffer, true);
        }

        // Calendar mode replaces the counter logic: t takes BCD date and time bytes, and event
        // becomes t[7] after the optional hourOnly copy.
        if (p.calendarMode) {
            byte[] ts = new byte[8];

            if (p.calendarMode) {
                Calendar instance = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                instance.setTime(new Date(clock * 1000L));

                // GMT date and time as BCD: years from 1900, month, day, hour and hundredths of an hour
                int year = instance.get(Calendar.YEAR) - 1900;
                int month = instance.get(Calendar.MONTH) + 1;
                int dayOfMonth = instance.get(Calendar.DAY_OF_MONTH);
                int hour = instance.get(Calendar.HOUR_OF_DAY);
                int minute = instance.get(Calendar.MINUTE) * 60;
                // Hundredths of an hour: 30 min 36 s gives (36 + 1800) / 36 = 51, so the value
                // ranges from 0 to 99.
                int time = (instance.get(Calendar.SECOND) + minute) / 36;
                // Each value becomes two BCD nibbles, so month 11 gives 0x11 and hour 9 gives
                // 0x09; ts[0] to ts[2] stay zero.
                ts[3] = (byte) (year % 10 + (year / 10 << 4));
                ts[4] = (byte) (month % 10 + (month / 10 << 4));
                ts[5] = (byte) ((dayOfMonth / 10 << 4) + dayOfMonth % 10);
                ts[6] = (byte) ((hour / 10 << 4) + hour % 10);
                ts[7] = (byte) (time % 10 + (time / 10 << 4));
            }
            // The low word overwrites t[4..7] with month, day, hour and time, and the high word
            // t[0..3] with three zeros and the year byte, replacing whatever the card score or
            // token value put there.
            if (p.useLowWord) {
                System.arraycopy(ts, 4, t, 4, 4);
            }
            if (p.useHighWord) {
                System.arraycopy(ts, 0, t, 0, 4);
            }
            // hourOnly replaces the hundredths byte with the hour byte, so the code input changes
            // only once an hour.
            if (p.hourOnly) {
                t[7] = t[6];
            }
            event = t[7];
        } else {
            // Counter selected
            if (p.eventBased) {
                // The counter is incremented before use and wraps from 4294967295 to 0; it is
                // stored back on the application, so the next call continues from the new value.
                long counter = application.eventCounter + 1L;
                if (counter == 4294967296L) {
                    counter = 0L;
                }
                // ocra applications do not mix the counter into t; writeOcraSuite writes it into
                // the message instead.
                if (!p.ocra) {
                    xorBlocks(t, CryptoHelper.longToBytes4(counter), 0, 4);
                }
                application.eventCounter = counter;
            }
            if (p.timeBased) {
                long t4 = p.timeStep;
                long t2;
                // Steps above 7 mean 15 seconds shifted left by step % 8 (step 9 gives clock /
                // 30); steps up to 7 mean a shift of step + 3 (step 0 gives clock / 8). In
                // hmacMode the step count is xored into t[0..3].
                if (p.hmacMode) {
                    if (p.timeStep > 7L) {
                        t2 = clock / 15L >> (int) (t4 % 8L);
                    } else {
                        t2 = clock >> (int) (t4 + 3L);
                    }
                    // xor in big-endian
                    t[0] ^= (byte) (t2 >> 24 & 0xFFL);
                    t[1] ^= (byte) (t2 >> 16 & 0xFFL);
                    t[2] ^= (byte) (t2 >> 8 & 0xFFL);
                    t[3] ^= (byte) (t2 & 0xFFL);
                } else {
                    // Without hmacMode the shift rule clock >> (step + 3) is used and the step
                    // count lands in t[4..7].
                    t2 = clock >> (int) (t4 + 3L);
                    // xor in big-endian
                    t[4] ^= (byte) (t2 >> 24 & 0xFFL);
                    t[5] ^= (byte) (t2 >> 16 & 0xFFL);
                    t[6] ^= (byte) (t2 >> 8 & 0xFFL);
                    t[7] ^= (byte) (t2 & 0xFFL);
                }
                // The last decimal digit of the step count becomes the time digit shown in the
                // code; t2 = 123456789 gives 9.
                event = (byte) (t2 % 10L);
            } else {
                event = 0;
            }
        }

        // A further chaining pass when word or time mixing and challenge input are both active, so
        // the challenge MAC starts from an encrypted t.
        if (p.macChaining && (p.useHighWord || p.timeBased || p.useLowWord) && (p.shiftChallenge || p.challengeFirstHalf || p.challengeSecondHalf)) {
            byte[] buffer = new byte[8];
            System.arraycopy(t, 0, buffer, 0, buffer.length);
            applyTruncation(state, application, t, buffer, true);
        }

        // Stores wall-clock seconds without timeOffset.
        application.valueTag53 = System.currentTimeMillis() / 1000L;

        // Pairs t with the time digit; data is the same array as t, not a copy.
        CheckedBlock checkedBlock = new CheckedBlock(t, event);

        t = checkedBlock.data;
        // buildMessage may xor challenge data into t, copy t into the message and zero it, and
        // applyTruncation then overwrites t with the MAC, so t carries the MAC from here on.
        byte[] nsec = buildMessage(state, application, t, challenges);
        applyTruncation(state, application, t, nsec, false);

        p = application.properties;
        // Folding xors the second 4 bytes into the first 4 and leaves t[4..7] unchanged.
        if (p.foldResult) {
            t[0] ^= t[4];
            t[1] ^= t[5];
            t[2] ^= t[6];
            t[3] ^= t[7];
        }
        byte[] code1;
        // Decimal format 2 without shown digits needs no digit insertion.
        if (application.codeFormat == 2 && !p.showTimeDigit && !p.showCounterDigit) {
            code1 = formatCode(application, t);
        } else if (p.calendarMode) {
            // Calendar codes fold bytes 0 and 1 into 2 and 3 and bytes 6 and 7 into 4 and 5, then
            // put the time byte at position 6 and scramble bytes 4 to 6; for format 2 the digits
            // are first moved left by two bytes.
            t[2] ^= t[0];
            t[3] ^= t[1];
            t[4] ^= t[6];
            t[5] ^= t[7];
            code1 = formatCode(application, t);
            if (application.codeFormat == 2) {
                System.arraycopy(code1, 2, code1, 0, 8);
            }
            code1[6] = checkedBlock.checkDigit;
            scramble(code1);
        } else {
            code1 = formatCode(application, t);
            // Set the time digit in the first position
            if (p.timeBased && (application.codeFormat != 2 || p.showTimeDigit)) {
                p = application.properties;
                // The time digit goes in position 0: as the high nibble for format 1, as an ASCII
                // digit for format 0, and for format 2 only when showTimeDigit is set. Time digit
                // 7 with format 0 gives code1[0] = '7'.
                int value = checkedBlock.checkDigit;
                if (application.codeFormat == 1) {
                    code1[0] = (byte) ((value << 4) + (code1[0] & 0xF));
                } else if (application.codeFormat == 0) {
                    value += '0';
                    code1[0] = (byte) value;
                } else if (application.codeFormat == 2 && p.showTimeDigit) {
                    code1[0] = (byte) Integer.toString(value).charAt(0);
                }
            }

            // Set the counter value in the second position
            if (p.eventBased && (application.codeFormat != 2 || p.showCounterDigit)) {
                p = application.properties;
                // The counter digit is eventCounter % 10 of the already incremented counter;
                // format 1 puts it in the low nibble of byte 0, next to the time digit, while
                // formats 0 and 2 use position 1.
                int counter1 = (byte) (application.eventCounter % 10L);
                if (application.codeFormat == 1) {
                    code1[0] = (byte) (counter1 + (code1[0] & 0xF0));
                } else if (application.codeFormat == 0) {
                    counter1 += '0';
                    code1[1] = (byte) counter1;
                } else if (application.codeFormat == 2 && p.showCounterDigit) {
                    code1[1] = (byte) Integer.toString(counter1).charAt(0);
                }
            }
        }

        // first is the response, second the host code.
        CryptoHelper current = splitDigits(state, application, code1);
        // The card checksum is set before the check digit is appended, so the check digit covers
        // it.
        String response = appendCheckDigit(application, applyChecksum(current.first, clientScore, application));
        String hostCode = current.second;

        // The state is serialized here, after counters and tags were updated and before the caller
        // wipes secrets.
        return new GenerationResponse(0, state.properties.serialNumber, PacketCodec.serialize(state), 0, response, hostCode);
    }

    /**
     * Builds the bytes that applyTruncation MACs. Without any challenge flag the message is just
     * the first 8 bytes of t; with one, hmacMode puts those bytes first and the ocra flag selects
     * writeOcraSuite over writeDataBlocks. Whenever t is copied into the message it is zeroed
     * right after.
     */
    private static byte[] buildMessage(DigipassActivator state, CodeDefinition application, byte[] t, String[] challenges) {
        CodeProperties p = application.properties;

        ByteArrayOutputStream nsec = new ByteArrayOutputStream();

        boolean challengeMode = (p.challengeFirstHalf || p.challengeSecondHalf || p.shiftChallenge);
        // A challenge-mode application given no challenge still MACs one empty challenge.
        if (challengeMode && challenges == null) {
            challenges = new String[]{""};
        }

        if (challengeMode) {
            // In hmacMode t leads the message and is zeroed, so writeDataBlocks then xors
            // challenge data into a zero t.
            if (p.hmacMode) {
                // Add the T value to the beginning of the data
                nsec.write(t, 0, 8);
                for (int i = 0; i < 8; i++) {
                    t[i] = 0;
                }
            }

            if (p.ocra) {
                writeOcraSuite(application, challenges, nsec);
            } else {
                writeDataBlocks(state, application, t, nsec, challenges);
            }
        } else {
            nsec.write(t, 0, 8);
            for (int i = 0; i < 8; i++) {
                t[i] = 0;
            }
        }
        return nsec.toByteArray();
    }

    /**
     * Turns challenges into 8-byte blocks appended to nsec. Shifted mode streams all challenges
     * through one byte buffer, separating them and padding the last to a multiple of 8; otherwise
     * each challenge is packed into 16 bytes whose enabled halves are xored into t and written as
     * one block. Only blocks written before t is first zeroed carry t's earlier content. With
     * chaining, a value derived from the encrypted zero block is finally xored into the last
     * block.
     */
    private static void writeDataBlocks(DigipassActivator state, CodeDefinition application, byte[] t, ByteArrayOutputStream nsec, String[] challenges) {
        CodeProperties p = application.properties;
        // bytes of the previous challenge that did not fill a whole block
        byte[] inputDataCode = new byte[8];
        // inputDataCode and size carry up to 7 leftover bytes from one challenge into the next,
        // since shifted blocks can span challenge boundaries.
        int size = 0;

        for (int i = 0; i < challenges.length; i++) {
            String currentElement = challenges[i];
            // Empty entries after the first are skipped and add no separator or block; a null or
            // empty first entry is processed as "".
            if (UtilitiesSDK.isNullOrEmpty(currentElement)) {
                if (i != 0) {
                    continue;
                }
                currentElement = "";
            }

            currentElement = currentElement.toUpperCase();
            byte[] inputData = new byte[32];

            // With separator length 1, "12345" then "678" gives 5 bytes plus 1 zero separator,
            // kept as 6 leftover bytes; the second pass adds 3 bytes and 7 pad bytes and writes
            // two blocks.
            if (p.shiftChallenge) {
                System.arraycopy(inputDataCode, 0, inputData, 0, size);
                System.arraycopy(currentElement.getBytes(), 0, inputData, size, currentElement.length());

                int inputDataLength = currentElement.length() + size;
                int padding;

                // A challenge followed by an empty one is padded as if it were the last.
                if (i != challenges.length - 1 && !UtilitiesSDK.isNullOrEmpty(challenges[i + 1])) {
                    for (padding = 0; padding < p.separatorLength; padding++) {
                        inputData[padding + inputDataLength] = 0;
                    }
                } else {
                    // Pad bytes combine padHighNibble and padNibble, so 13 and 13 give 0xDD; a
                    // length already a multiple of 8 gets no padding.
                    for (padding = 0; (padding + inputDataLength) % 8 != 0; padding++) {
                        inputData[padding + inputDataLength] = (byte) ((p.padHighNibble << 4) + p.padNibble);
                    }

                    // For an empty first challenge with nothing buffered, the block is filled with
                    // eight pad bytes, each holding padNibble in both nibbles, and padding becomes
                    // 8 so exactly one block is written.
                    if (!p.hmacMode && !p.calendarMode && (p.aesMode || p.tripleDes || !application.finalTripleDes) && p.macChaining && i == 0 && inputDataLength == 0) {
                        for (int j = currentElement.length(); j < 16; j++) {
                            if ((j & 1) == 1) {
                                inputData[j >> 1] = (byte) (inputData[j >> 1] + p.padNibble);
                            } else {
                                inputData[j >> 1] = (byte) ((byte) p.padNibble << 4);
                            }
                        }
                        padding = 8;
                    }
                }
                int pending = inputDataLength + padding;
                size = pending % 8;

                // Each full block is xored into t, the buffer moves down by 8, and t is written
                // then zeroed.
                while (pending >= 8) {
                    for (int j = 0; j < 8; j++) {
                        t[j] ^= inputData[j];
                    }
                    for (int j = 8; j < pending; j++) {
                        inputData[j - 8] = inputData[j];
                    }

                    pending -= 8;

                    nsec.write(t, 0, 8);

                    for (int j = 0; j < 8; j++) {
                        t[j] = 0;
                    }
                }
                // Save the values that are waiting to be processed
                if (size != 0) {
                    // After the loop pending is below 8 and equals size.
                    System.arraycopy(inputData, 0, inputDataCode, 0, pending);
                }

                // At least one block has to be written
                if (nsec.size() == 0 && size == 0) {
                    // If nothing has been written and no bytes wait, t itself is written as one
                    // block, so the message is not left empty.
                    nsec.write(t, 0, 8);
                    for (int j = 0; j < 8; j++) {
                        t[j] = 0;
                    }
                }
            } else {
                // Non-shifted packing into 16 bytes: format 0 left-aligns nibbles, format 3
                // right-aligns them, formats 1 and 2 store one 6-bit character per byte, and pad
                // nibbles fill the rest. With padNibble 15, format 0 turns "1234" into 0x12 0x34
                // followed by 0xFF bytes.
                if (p.challengeFirstHalf || p.challengeSecondHalf) {
                    byte[] challengeBytes = currentElement.getBytes();
                    inputData = new byte[16];
                    switch ((int) p.challengeFormat) {
                        case 0:
                            for (int i1 = 0; i1 < challengeBytes.length; i1++) {
                                inputData[i1 >> 1] ^= encodeNibble(challengeBytes[i1], i1);
                            }
                            for (int i1 = challengeBytes.length; i1 < inputData.length; i1++) {
                                inputData[i1 >> 1] ^= keyNibble(p, i1);
                            }
                            break;
                        case 1:
                            xorPadded(inputData, challengeBytes, p, (byte) (p.padNibble << 4));
                            break;
                        case 2:
                            xorPadded(inputData, challengeBytes, p, (byte) 48);
                            break;
                        // Format 3 right-aligns, so with padNibble 15 "1234" lands in bytes 6 and
                        // 7 after six 0xFF bytes.
                        case 3:
                            for (int i1 = 0; i1 < inputData.length - challengeBytes.length; i1++) {
                                inputData[i1 >> 1] ^= keyNibble(p, i1);
                            }
                            for (int i1 = inputData.length - challengeBytes.length; i1 < inputData.length; i1++) {
                                inputData[i1 >> 1] ^= encodeNibble(challengeBytes[i1 - (inputData.length - challengeBytes.length)], i1);
                            }
                            break;
                        default:
                            break;
                    }
                }

                if (p.challengeFirstHalf) {
                    t[0] ^= inputData[0];
                    t[1] ^= inputData[1];
                    t[2] ^= inputData[2];
                    t[3] ^= inputData[3];
                }
                if (p.challengeSecondHalf) {
                    t[4] ^= inputData[4];
                    t[5] ^= inputData[5];
                    t[6] ^= inputData[6];
                    t[7] ^= inputData[7];
                }
                // Each challenge adds exactly one block here, whichever halves are enabled.
                nsec.write(t, 0, 8);

                for (int j = 0; j < 8; j++) {
                    t[j] = 0;
                }
            }
        }
        // Chaining finish: the zero block is MACed with the application key, doubled as a 64-bit
        // value with 0x1B folded into the last byte when the top bit falls out, and xored into the
        // final block of the message.
        if (p.macChaining && (p.shiftChallenge || p.challengeFirstHalf || p.challengeSecondHalf) && (p.aesMode || p.tripleDes || !application.finalTripleDes)) {
            byte[] nres = new byte[8];

            // nres is both source and target, so an 8-byte zero block is encrypted in place.
            applyTruncation(state, application, nres, nres, false);

            // Extract the MSB bit of the nres
            byte msbts = (byte) (nres[0] & 0x80);

            // big-endian value of nres
            long mres = 0;
            mres = ((long) (nres[0] & 0xFF) << 56) +
                    ((long) (nres[1] & 0xFF) << 48) +
                    ((long) (nres[2] & 0xFF) << 40) +
                    ((long) (nres[3] & 0xFF) << 32) +
                    ((long) (nres[4] & 0xFF) << 24) +
                    ((long) (nres[5] & 0xFF) << 16) +
                    ((long) (nres[6] & 0xFF) << 8) +
                    ((long) (nres[7] & 0xFF));

            // Shift left by one bit and store back the value
            mres <<= 1;
            nres[0] = (byte) (mres >> 56);
            nres[1] = (byte) (mres >> 48);
            nres[2] = (byte) (mres >> 40);
            nres[3] = (byte) (mres >> 32);

            nres[4] = (byte) (mres >> 24);
            nres[5] = (byte) (mres >> 16);
            nres[6] = (byte) (mres >> 8);
            nres[7] = (byte) mres;

            // nres[0] = 0x80 with all other bytes zero shifts to all zeros, then the last byte
            // becomes 0x1B.
            if (msbts != 0) {
                nres[7] ^= 0x1B;
            }
            // xor the last block of nsec with the shifted value
            byte[] tmp = nsec.toByteArray();
            byte[] ttmp = new byte[8];
            // nsec must already hold at least 8 bytes here.
            System.arraycopy(tmp, tmp.length - ttmp.length, ttmp, 0, ttmp.length);
            xorBlocks(ttmp, nres, 0, ttmp.length);

            nsec.reset();
            nsec.write(tmp, 0, tmp.length - ttmp.length);
            nsec.write(ttmp, 0, ttmp.length);
        }
    }

    /**
     * Appends the suite text, a zero byte, an optional 8-byte counter and the challenge padded to
     * 128 bytes. responseLength 6, eventBased, a format other than 1, max length 8 and no time
     * give "OCRA-1:HOTP-SHA1-6:C-QN08".
     */
    private static void writeOcraSuite(CodeDefinition application, String[] challenges, ByteArrayOutputStream nsec) {
        byte[] mres3;
        CodeProperties p = application.properties;
        StringBuffer ocraSuiteBuffer = new StringBuffer();
        CodeProperties p5 = application.properties;

        ocraSuiteBuffer.append("OCRA-1:HOTP-SHA1-");
        ocraSuiteBuffer.append(application.responseLength);

        ocraSuiteBuffer.append(p5.eventBased ? ":C-Q" : ":Q");
        // Specify the data type
        ocraSuiteBuffer.append(p5.challengeFormat == 1L ? 'A' : 'N');
        // Specify the length of the data on two digits
        byte dataLength = application.maxLengths[0];
        if (dataLength < 10) {
            ocraSuiteBuffer.append('0');
        }
        ocraSuiteBuffer.append(dataLength);

        // Add time step
        if (p5.timeBased) {
            // Step values map to seconds as in buildResponse: above 7 give 15 << (step % 8), below
            // 3 give 8 << step. Step 9 gives "30S", 10 gives "1M", 1 gives "16S", and 3 to 7 give
            // "???".
            long step = p5.timeStep;
            long t2;
            if (step > 7L) {
                t2 = 15 << (int) (step % 8L);
            } else if (step < 3L) {
                t2 = 8L << (int) step;
            } else {
                t2 = 0L;
            }

            String timePart = t2 == 0L ? "???" : t2 < 60L ? t2 + "S" : t2 / 60L + "M";

            ocraSuiteBuffer.append("-T");
            ocraSuiteBuffer.append(timePart);
        }

        String nSec1 = ocraSuiteBuffer.toString();

        nsec.write(nSec1.getBytes(), 0, nSec1.length());

        // Separator byte
        nsec.write(0);

        // Counter on 8 bytes
        if (p.eventBased) {
            // The counter is the value buildResponse has just incremented, written big-endian as 4
            // zero bytes followed by its low 32 bits.
            byte[] counter = CryptoHelper.longToBytes4(application.eventCounter);

            for (int i = 0; i < 4; i++) {
                nsec.write(0);
            }

            nsec.write(counter, 0, counter.length);
        }
        String challenge = challenges[0];
        // Decimal challenges become their hexadecimal value, left-aligned in 16 bytes with a zero
        // nibble added on odd length: "1234" is 0x4D2, giving bytes 0x4D 0x20, while "5" becomes
        // "05", one byte 0x05. An empty challenge gives 16 zero bytes.
        if (p.challengeFormat == 0L) {
            // Decimal challenge converted to hexadecimal
            if (challenge.length() > 16) {
                mres3 = null;
            } else if (challenge.length() == 0) {
                mres3 = new byte[16];
            } else {
                String mres1 = new BigInteger(challenge, 10).toString(16).toUpperCase();
                if (mres1.length() == 1) {
                    mres1 = "0" + mres1;
                }

                // Right zero padding the value
                byte[] xxx = UtilitiesSDK.hexaToBytes(mres1.length() % 2 != 0 ? mres1 + "0" : mres1);
                mres3 = new byte[16];
                System.arraycopy(xxx, 0, mres3, 0, xxx.length);
            }
        } else {
            // alphanumeric challenge is directly pasted into bytes
            mres3 = new byte[16];
            // Alphanumeric challenges are copied as their bytes, so at most 16 characters fit.
            System.arraycopy(challenge.getBytes(), 0, mres3, 0, challenge.length());
        }

        // The 16 challenge bytes are followed by 112 zero bytes, so the challenge field is always
        // 128 bytes.
        nsec.write(mres3, 0, mres3.length);

        // Pad the challenge to 128 bytes
        for (int i = 0; i < 128 - mres3.length; i++) {
            nsec.write(0);
        }

        if (p.timeBased) {
            for (int i = 0; i < 4; i++) {
                nsec.write(0);
            }
            nsec.write(nsec.toByteArray(), 0, 4);
        }
    }

    /**
     * Maps a digit or upper-case hex letter to its nibble, placed high for even positions and low
     * for odd; characters above '9' count from 'A' as 10. 'B' at index 2 gives 0xB0 and '7' at
     * index 3 gives 0x07.
     */
    private static byte encodeNibble(byte challengeByte, int i12) {
        int a1 = (challengeByte > '9') ? 'A' - 10 : '0';
        return (i12 & 1) == 0 ? (byte) (challengeByte - a1 << 4) : (byte) (challengeByte - a1);
    }

    /**
     * Pad nibble for position i12, placed like encodeNibble's output so that xoring neighbouring
     * positions into a zero byte fills both nibbles.
     */
    private static byte keyNibble(CodeProperties p, int i12) {
        return (i12 & 1) == 0 ? (byte) (p.padNibble << 4) : (byte) p.padNibble;
    }

    /**
     * Xors up to 8 characters into inputData, one per byte, keeping their low 6 bits, and fills
     * the bytes from the challenge length up to index 7 with padNibble ORed with delimChar. 'A'
     * (0x41) becomes 0x01, and padNibble 13 with delimChar 0x30 gives fill bytes 0x3D.
     */
    private static void xorPadded(byte[] inputData, byte[] challengeBytes, CodeProperties p, byte delimChar) {
        for (int i1 = 0; i1 < challengeBytes.length; i1++) {
            // Clear the bits [6,7]
            inputData[i1] ^= (byte) (challengeBytes[i1] & 0x3F);
            if (i1 == 7) {
                break;
            }
        }
        for (int i1 = challengeBytes.length; i1 < 8; i1++) {
            inputData[i1] ^= (byte) (p.padNibble | delimChar);
        }
    }

    /**
     * MACs source into target with the application's key slot. hmacMode runs HMAC-SHA1 keyed with
     * target bytes 4 to 7 plus the key, over source (its first 4 bytes behind 4 zeros when source
     * is 8 bytes, otherwise everything after its first 8), and leaves a 31-bit value in
     * target[4..7] with target[0..9] cleared around it. Block mode chains encryptions over 8-byte
     * blocks. au only affects the closing step.
     */
    private static void applyTruncation(final DigipassActivator state, final CodeDefinition application, final byte[] target, final byte[] source, final boolean au) {

        final CodeProperties p = application.properties;
        byte[] kblock = state.state.primaryKey;

        if (application.dpPlus) {
            kblock = state.state.secondaryKey;
        } else if (application.index == 100) {
            kblock = state.state.ocraKey;
        }

        // if using SHA-1
        if (p.hmacMode) {

            byte[] nres;
            if (source.length == 8) {
                nres = new byte[8];
                System.arraycopy(source, 0, nres, 4, 4);
            } else {
                // skip the first 8 bytes
                nres = new byte[source.length - 8];
                System.arraycopy(source, 8, nres, 0, nres.length);
            }

            // concatenate the four bytes from target and K
            byte[] m = new byte[20];
            System.arraycopy(target, 4, m, 0, 4);
            // The key buffer is 20 bytes, so kblock must be at most 16 bytes long.
            System.arraycopy(kblock, 0, m, 4, kblock.length);

            Digest digest = new SHA1Digest();
            byte[] sum = new byte[digest.getDigestSize()];
            HMac hmac = new HMac(digest);
            hmac.init(new KeyParameter(m));
            hmac.update(nres, 0, nres.length);
            hmac.doFinal(sum, 0);

            // Apply dynamic truncation on target
            for (int i = 0; i < 10; i++) {
                target[i] = 0;
            }

            // The low nibble of the last digest byte picks the offset, so 0x5A selects bytes 10 to
            // 13, and the top bit of the first copied byte is cleared.
            final int offset = (sum[19] & 0x0F);
            System.arraycopy(sum, offset, target, 4, 4);
            target[4] &= (byte) 0x7F;
            UtilitiesSDK.resetBytesArray(m);
        } else {
            System.arraycopy(source, 0, target, 0, 8);

            // One encryption per full 8-byte block: a 16-byte source is encrypted, xored with
            // bytes 8 to 15 and encrypted again; trailing bytes beyond a multiple of 8 are not
            // used.
            for (int i = 8; i <= source.length; i += 8) {
                if (p.aesMode) {
                    encryptHalf(target, kblock);
                } else {
                    encryptBlock(target, kblock);

                    if (p.tripleDes) {
                        chainEncrypt(target, kblock);
                    }
                }

                if (i < source.length) {
                    xorBlocks(target, source, i, 8);
                }
            }
        }
        // Only the plain single-block mode gets a closing step: finalTripleDes applies unless au
        // is set, otherwise finalDes.
        if (!p.tripleDes && !p.aesMode && !p.hmacMode) {
            if (application.finalTripleDes && !au) {
                chainEncrypt(target, kblock);
            } else if (p.finalDes) {
                encryptBlock(target, kblock);
            }
        }
    }

    /**
     * Encrypts the first 8 bytes of target with the full key through a 16-byte buffer holding them
     * twice, then writes the xor of the two output halves back into target[0..7].
     */
    private static void encryptHalf(final byte[] target, final byte[] kblock) {
        // The 8 bytes block is duplicated to fill an AES block
        byte[] ectBuffer = new byte[16];

        System.arraycopy(target, 0, ectBuffer, 0, 8);
        System.arraycopy(target, 0, ectBuffer, ectBuffer.length / 2, 8);

        byte[] encrypted = UtilitiesSDK.encrypt((byte) 3, (byte) 2, kblock, null, ectBuffer).getOutputData();

        // fold the two halves of the result
        for (int i = 0; i < 8; i++) {
            target[i] = (byte) (encrypted[i] ^ encrypted[i + 8]);
        }
    }

    /**
     * Encrypts the first 8 bytes of target with the first 8 key bytes, copies the output back from
     * index 0, and zeroes the temporary key copy.
     */
    private static void encryptBlock(final byte[] target, final byte[] kblock) {
        byte[] iv;
        byte[] key = CryptoHelper.subArray(kblock, 0, 8);
        if (target.length == 16) {
            iv = CryptoHelper.subArray(target, 0, target.length / 2);
        } else {
            iv = new byte[8];
            System.arraycopy(target, 0, iv, 0, 8);
        }

        final byte[] data = UtilitiesSDK.encrypt((byte) 1, (byte) 2, key, null, iv).getOutputData();

        System.arraycopy(data, 0, target, 0, data.length);
        // reset temp key
        UtilitiesSDK.resetBytesArray(key);
    }

    /**
     * Decrypts the first 8 bytes of c with key bytes 8 to 15, encrypts the result with bytes 0 to
     * 7 and writes it back, so kblock needs at least 16 bytes.
     */
    private static void chainEncrypt(final byte[] c, final byte[] kblock) {
        // get two halfs of kblock
        final byte[] a = CryptoHelper.subArray(kblock, 0, 8);
        final byte[] b = CryptoHelper.subArray(kblock, 8, 8);

        byte[] iv;
        if (c.length == 16) {
            iv = CryptoHelper.subArray(c, 0, c.length / 2);
        } else {
            iv = new byte[8];
            System.arraycopy(c, 0, iv, 0, 8);
        }

        // decrypt with the second half, then encrypt with the first half
        final byte[] data = UtilitiesSDK.encrypt((byte) 1, (byte) 2, a, null,
                UtilitiesSDK.decrypt((byte) 1, (byte) 2, b, null, iv).getOutputData()).getOutputData();

        System.arraycopy(data, 0, c, 0, data.length);

        // reset temp keys
        UtilitiesSDK.resetBytesArray(a);
        UtilitiesSDK.resetBytesArray(b);
    }

    /**
     * Turns the MAC block into code bytes per codeFormat: 0 gives 16 ASCII decimal digits, 2 gives
     * decimal digits from two 32-bit values either packed into 8 bytes or as 16 ASCII bytes, 1
     * gives the raw 8 bytes followed by zeros; any other format gives 16 zero bytes. Format 0
     * changes t itself.
     */
    private static byte[] formatCode(CodeDefinition application, byte[] t) {
        CodeProperties p = application.properties;
        byte[] code1 = new byte[16];

        if (application.codeFormat == 0) {
            // bring each nibble back to a decimal digit
            int decimalMaxValueWithoutNullPaddingLength = p.calendarMode ? 6 : 10;
            // Nibbles of 10 or more lose 10, or 6 in calendar mode, to become digits: 0xC7 becomes
            // 0x27 and then "27", or 0x67 in calendar mode.
            for (int i = 0; i < 8; i++) {
                if ((t[i] & 0xFF) >= 160) {
                    t[i] -= (decimalMaxValueWithoutNullPaddingLength << 4);
                }
                if ((t[i] & 0x0F) >= 10) {
                    t[i] -= decimalMaxValueWithoutNullPaddingLength;
                }
            }

            for (int i = 0; i < 8; i++) {
                code1[(i << 1)] = (byte) ((t[i] >> 4 & 0x0F) + '0');
                code1[(i << 1) + 1] = (byte) ((t[i] & 0x0F) + '0');
            }
        } else if (application.codeFormat == 2) {
            final byte[] firstHalf = CryptoHelper.subArray(t, 0, (t.length / 2));

            if ((firstHalf.length % 4) != 0) {
                throw new IllegalArgumentException("Bytes array must be 4 bytes multiple");
            }

            final String hexaString = UtilitiesSDK.bytesToHexa(firstHalf);

            // each group of 4 bytes becomes a 10 digits decimal number
            StringBuffer sb = new StringBuffer();

            // Each 8-hex-digit group is read as an unsigned 32-bit number and zero-padded to 10
            // digits, so 00000001 gives 0000000001 and FFFFFFFF gives 4294967295; the first 4 of
            // the 20 digits are then dropped.
            for (int i = 0; i < hexaString.length(); i += 8) {
                final String substr = hexaString.substring(i, i + 8);
                String str = Long.toString(Long.parseLong(substr, 16));

                for (int k = 0; k < (10 - str.length()); k++) {
                    sb.append('0');
                }
                sb.append(str);
            }

            String s2 = sb.toString().substring(4);

            // Without shown digits the 16 digits are packed two per byte into 8 bytes; otherwise
            // their ASCII bytes fill all 16.
            if (!p.showCounterDigit && !p.showTimeDigit) {
                code1 = new byte[8];
                System.arraycopy(UtilitiesSDK.hexaToBytes(s2), 0, code1, 0, 8);
            } else {
                System.arraycopy(s2.getBytes(), 0, code1, 0, 16);
            }
        } else if (application.codeFormat == 1) {
            System.arraycopy(t, 0, code1, 0, 8);
        }
        return code1;
    }

    /**
     * Six rounds over bytes 4 to 6: each byte is replaced by the table entry at its unsigned
     * value, then the 24 bits are rotated by one nibble. Only these three bytes change.
     */
    private static void scramble(byte[] code1) {
        byte[] token = new byte[2];

        for (int k = 0; k < 6; k++) {
            for (int i = 0; i < 3; i++) {
                token[0] = (byte) ((code1[i + 4] & 0xF0) >> 4);
                token[1] = (byte) (code1[i + 4] & 0x0F);
                code1[i + 4] = (byte) sboxTable[(token[0] << 4) + token[1]];
            }
            // rotate the nibbles of bytes [4,5,6] by one nibble
            byte t0 = (byte) (code1[6] & 0x0F);
            // The rotation moves nibbles to the right, so 0x12 0x34 0x56 becomes 0x61 0x23 0x45.
            code1[6] = (byte) (((code1[5] & 0x0F) << 4) + ((code1[6] & 0xF0) >> 4));
            code1[5] = (byte) (((code1[4] & 0x0F) << 4) + ((code1[5] & 0xF0) >> 4));
            code1[4] = (byte) ((t0 << 4) + ((code1[4] & 0xF0) >> 4));
        }
    }

    /**
     * Picks the digits for response plus host code from the formatted bytes. Calendar codes
     * shorter than 14 digits take the last digits of the first 14, other codes the leading digits.
     * Format 1 text pads each byte to two hex digits except in calendar mode.
     */
    private static CryptoHelper splitDigits(DigipassActivator state, CodeDefinition application, byte[] code1) {
        CodeProperties p = application.properties;
        CryptoHelper cryptoHelper;

        int maxLength = application.responseLength + application.hostCodeLength;
        if (application.codeFormat == 1) {
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < code1.length; i++) {
                String substring = Integer.toHexString(code1[i] & 0xFF);
                if ((!p.calendarMode) && (substring.length() == 1)) {
                    sb.append('0');
                }
                sb.append(substring);
            }
            String xx = sb.toString().toUpperCase();
            cryptoHelper = splitCodeParts(application, (p.calendarMode && maxLength < 14) ? xx.substring(14 - maxLength, 14) : xx.substring(0, maxLength));
        } else if (application.codeFormat == 0) {
            String digits = (p.calendarMode && maxLength < 14) ? (new String(code1, 14 - maxLength, maxLength)) : (new String(code1, 0, maxLength));
            cryptoHelper = splitCodeParts(application, digits);
        } else {
            int tcLength = (application.responseLength + application.hostCodeLength);
            String tc;
            String nsecString;

            // Packed format 2 reads the digits as the hex text of the bytes and keeps the last
            // tcLength of them, host code first.
            if (!p.showCounterDigit && !p.showTimeDigit) {
                String unsignedString = UtilitiesSDK.bytesToHexa(code1);
                String code5 = unsignedString.substring(unsignedString.length() - tcLength);
                tc = code5.substring(0, application.hostCodeLength);
                nsecString = code5.substring(application.hostCodeLength);
            } else {
                String tcParams = new String(code1, 0, tcLength);
                if (p.calendarMode) {
                    tc = tcParams.substring(0, application.hostCodeLength);
                    nsecString = tcParams.substring(application.hostCodeLength);
                } else {
                    nsecString = tcParams.substring(0, application.responseLength);
                    tc = tcParams.substring(application.responseLength);
                }
            }
            cryptoHelper = new CryptoHelper(nsecString, tc);
        }
        return cryptoHelper;
    }

    /**
     * Calendar codes put the host code first, others the response first; "12345678" with response
     * length 6 and host length 2 gives response "123456" and host "78", or in calendar mode host
     * "12" and response "345678".
     */
    private static CryptoHelper splitCodeParts(CodeDefinition application, String str) {
        String nsec, tc;
        CodeProperties p = application.properties;
        int i1 = application.responseLength;
        int i2 = application.hostCodeLength;
        if (p.calendarMode) {
            tc = str.substring(0, i2);
            nsec = str.substring(i2);
        } else {
            nsec = str.substring(0, i1);
            tc = str.substring(i1);
        }
        return new CryptoHelper(nsec, tc);
    }

    /**
     * When checkDigit is set, appends one digit from computeCheckDigit over the code's characters.
     * Formats other than 1 pass the ASCII characters and append the returned character's digit
     * value; format 1 re-encodes the hex text as upper-case hex characters and appends the
     * returned character as a lower-case hex digit.
     */
    private static String appendCheckDigit(CodeDefinition application, String t) {
        if (application.checkDigit) {

            byte[] tmp;
            boolean isRadixType = application.codeFormat != 1;

            if (isRadixType) {
                tmp = t.getBytes();
            } else {
                byte[] t1 = UtilitiesSDK.hexaToBytes(t);
                tmp = new byte[t1.length << 1];
                // one nibble per byte
                for (int i = 0; i < t1.length; i++) {
                    tmp[i * 2 + 1] = (byte) (t1[i] & 0xF);
                    tmp[i * 2] = (byte) ((t1[i] >> 4) & 0xF);
                }
                // nibbles to hexadecimal characters
                for (int s = 0; s < tmp.length; s++) {
                    byte nibble = tmp[s];
                    // Nibbles 0 to 9 map to '0' to '9' (48 + n) and 10 to 15 to 'A' to 'F' (55 +
                    // n).
                    tmp[s] = (byte) ((nibble > 9 ? 55 : 48) + nibble);
                }
            }
            int c = DigipassActivator.computeCheckDigit(tmp, tmp.length, isRadixType);
            if (isRadixType) {
                c -= '0';
                t = t + c;
            } else {
                t = t + Integer.toHexString(CryptoHelper.hexCharToNibble((byte) c));
            }
        }
        return t;
    }

    /**
     * With a card, the third character is replaced by the sum of all other characters, read as
     * hex, plus clientScore, modulo 16 for format 1 and modulo 10 otherwise. "123456" with score 3
     * gives 1+2+4+5+6+3 = 21, so "121456". The code needs at least 3 characters.
     */
    private static String applyChecksum(String code, byte clientScore, CodeDefinition application) {
        if (application.properties.cardEnabled) {
            int a1 = 0;
            // sum of all digits except the third one
            for (int i = 0; i < code.length(); i++) {
                if (i != 2) {
                    a1 += Integer.parseInt(code.substring(i, i + 1), 16);
                }
            }
            a1 += clientScore;
            a1 = (application.codeFormat != 0 && application.codeFormat != 2) ? a1 % 16 : a1 % 10;
            // Set the checksum at the third place
            code = code.substring(0, 2) + Integer.toHexString(a1) + code.substring(3, code.length());
        }
        return code;
    }

    /**
     * Computes the normal response in challenge mode, then adds a device-bound token value to it
     * digit by digit and appends the response digits without their check digit, followed by a new
     * check digit. Like generate, it reports failures through the return code.
     */
    public static GenerateDerivationCodeResponse generateDerivationCode(byte[] staticVector, byte[] dynamicVector, long timeOffset, int applicationIndex, String password, byte[] encryptionKey, boolean useEncryptionKey, String challenge, String platformFingerprint) {
        GenerateDerivationCodeResponse out;
        try {
            CodeResult cr;
            // Challenge mode is forced on, a null challenge becomes "", and there are no data
            // fields, server key or card score, so only the challenge checks apply.
            cr = prepareResult(staticVector, dynamicVector, applicationIndex, password, encryptionKey, useEncryptionKey, challenge == null ? "" : challenge, true, null, false, null, false, platformFingerprint, (byte) 0, false);
            if (cr.getReturnCode() != 0) {
                out = derivationError(cr.getReturnCode(), cr.state, null, cr.attemptLeft);
                cr.state.wipeSecrets();
            } else {
                DigipassActivator state = cr.state;
                CodeDefinition application = state.getApplication(applicationIndex);

                if (!DigipassActivator.hasDerivableApplication(state, application.dpPlus)) {
                    out = derivationError(-4063, state, null, 0);
                    cr.state.wipeSecrets();
                } else {
                    byte ap = DigipassActivator.getApplicationKind(application);
                    // Derivation is refused with -4063 for application kind 5 and for kind 3 with
                    // more than one data field; the other cases also need a platform fingerprint.
                    if (ap != 5 && (ap != 3 || application.dataFieldNumber <= 1)) {
                        if (UtilitiesSDK.isNullOrEmpty(platformFingerprint)) {
                            out = derivationError(-4064, state, null, 0);
                            cr.state.wipeSecrets();
                        } else {
                            // fromDerivation is true, both here and in the token value read below.
                            GenerationResponse response = buildResponse(state, applicationIndex, cr.codes, platformFingerprint, timeOffset, true, (byte) 0);
                            String resCode = null;
                            if (cr.getReturnCode() == 0) {
                                String rr = response.getResponse();

                                application = state.getApplication(applicationIndex);

                                // The token value is read as an unsigned 32-bit number in decimal,
                                // so FF FF FF FF gives "4294967295", and is left-padded with zeros
                                // up to deviceIdDigitsNumber digits.
                                String rr2 = Long.toString(CryptoHelper.bytesToUnsignedInt(DigipassActivator.deriveTokenValue(state, application, platformFingerprint, true)));

                                // left pad the derived value with zeros
                                if (state.properties.deviceIdDigitsNumber != 0) {
                                    int signLength = state.properties.deviceIdDigitsNumber - rr2.length();
                                    if (signLength > 0) {
                                        for (int i = 0; i < signLength; i++) {
                                            rr2 = "0" + rr2;
                                        }
                                    }
                                }

                                // number of response digits without the check digit
                                int c;
                                // c excludes the check digit, which is recomputed over the new
                                // code below.
                                if (application.checkDigit) {
                                    c = rr.length() - 1;
                                } else {
                                    c = rr.length();
                                }

                                String dataAsString = "";

                                // Digit i of the token value is added to response digit i,
                                // wrapping around the response when the token value is longer.
                                // Response "1234" and token "98765": 1+9, 2+8, 3+7 and 4+6 all
                                // give 0, the fifth reuses 1 for 1+5 = 6, so the code is "00006" +
                                // "1234" plus a check digit.
                                for (int i = 0; i < rr2.length(); i++) {
                                    int micro;
                                    if (i < c) {
                                        micro = i;
                                    } else {
                                        micro = i % c;
                                    }
                                    String digit = rr.substring(micro, micro + 1);
                                    // add the derived digit to the response digit, modulo 10
                                    dataAsString = dataAsString + ((application.codeFormat == 1 ? Integer.parseInt(digit, 16) : Integer.parseInt(digit)) + (rr2.charAt(i) - 48)) % 10;
                                }
                                resCode = appendCheckDigit(application, dataAsString + rr.substring(0, c));
                                // flagTag58 is set on the state only when a derivation code was
                                // made.
                                state.state.flagTag58 = true;
                            }
                            // Success also goes through derivationError, which only packs the
                            // code, serial, serialized state and attempts left.
                            out = derivationError(cr.getReturnCode(), state, resCode, 0);
                            cr.state.wipeSecrets();
                        }
                    } else {
                        out = derivationError(-4063, state, null, 0);
                        cr.state.wipeSecrets();
                    }
                }
            }
        } catch (DigipassException dse) {
            out = new GenerateDerivationCodeResponse(dse.getErrorCode());
        } catch (Exception e) {
            Logger.logError("Unknown error", e);
            out = new GenerateDerivationCodeResponse(-4999, e);
        }
        return out;
    }

    /**
     * Wraps any outcome, error or success, into a derivation response with the serial number and
     * the serialized state; derivationCode is null on errors.
     */
    private static GenerateDerivationCodeResponse derivationError(int errorCode, DigipassActivator state, String derivationCode, int attemptLeft) {
        return new GenerateDerivationCodeResponse(errorCode, state.properties.serialNumber, PacketCodec.serialize(state), attemptLeft, derivationCode);
    }

    /*
        Internal class to store intermediary results from prepareResult.
     */
    public static final class CodeResult extends DigipassResponse {
        /**
         * State rebuilt from the vectors; failure results carry it too, and both callers serialize
         * and wipe it.
         */
        DigipassActivator state;
        /**
         * Challenges to MAC; null on errors and when no challenge applies.
         */
        String[] codes;
        /**
         * PIN attempts left, taken only from a failed PIN check and 0 otherwise.
         */
        int attemptLeft;

        public CodeResult(int errorCode, DigipassActivator state, String[] codes, int attemptLeft) {
            super(errorCode);
            this.state = state;
            this.codes = codes;
            this.attemptLeft = attemptLeft;
        }
    }

    /*
       Internal class to store the block and its event digit.
    */
    public static final class CheckedBlock {
        /**
         * The working block t itself, shared with buildResponse.
         */
        byte[] data;
        /**
         * The time digit, or the calendar byte, later placed into the code.
         */
        byte checkDigit;

        public CheckedBlock(byte[] data, byte checkDigit) {
            this.data = data;
            this.checkDigit = checkDigit;
        }
    }

    /*
        Internal class to store intermediary results of code splitting, with byte and table helpers.
     */
    public static class CryptoHelper {
        /**
         * Response digits when built by splitDigits.
         */
        String first;
        /**
         * Host code digits when built by splitDigits.
         */
        String second;

        /**
         * Transforms a 16 bytes block with the given encodings and lookup tables.
         */
        public static void transformBlock(byte[] input, byte[] output, BitMatrix inputEncoding, byte[][][][] inputMasks,
                byte[][][][] firstTable, byte[][][][][] firstMixTable, byte[][][][][] roundTables,
                byte[][][][][][] roundMixTables, byte[][][][][] secondRoundTables, byte[][][][][][] secondRoundMixTables,
                byte[][][][] lastTable, byte[][][][][] lastMixTable, BitMatrix outputEncoding, byte[][][][] outputMasks) {
            // The input is transposed into rows, passed through inputEncoding and per-cell input
            // masks, then one wide table and mix step, nine rounds each made of shiftRows plus two
            // narrow table and mix steps, a final shiftRows with a wide step, output masks,
            // outputEncoding and a transpose back. Table arguments must have the shapes the
            // loaders below fill.
            int[] dimensions = {4, 4};
            byte[][] stateMatrix = (byte[][]) Array.newInstance(byte.class, dimensions);
            byte[][][] narrowState = newByteArray3(4, 4, 4);
            byte[][][] wideState = newByteArray3(4, 4, 16);
            byte[][][][] inputTable = newMatrixTable();
            byte[][][][] outputTable = newStateTable();
            // The masks are copied into freshly allocated tables before prepareInputTable and
            // prepareOutputTable act on those copies.
            MaskTables.copyTable(inputTable, inputMasks);
            MaskTables.copyTable(outputTable, outputMasks);
            MaskTables.prepareInputTable(inputTable);
            MaskTables.prepareOutputTable(outputTable);
            byte[] columns = new byte[16];
            for (int row = 0; row < 4; row++) {
                for (int column = 0; column < 4; column++) {
                    // Input byte column * 4 + row goes to cell (row, column), so input[1] lands in
                    // row 1, column 0.
                    columns[(row << 2) + column] = input[column * 4 + row];
                }
            }
            byte[] encoded = inputEncoding.transform(columns);
            for (int row = 0; row < 4; row++) {
                for (int column = 0; column < 4; column++) {
                    stateMatrix[row][column] = sboxLookup(encoded[(row << 2) + column], inputTable[row][column]);
                }
            }
            fillMatrixInverse(wideState, stateMatrix, firstTable);
            mixColumnsWide(stateMatrix, wideState, firstMixTable);
            for (int round = 0; round < 9; round++) {
                shiftRows(stateMatrix);
                fillMatrix(narrowState, stateMatrix, roundTables[round]);
                mixColumns(stateMatrix, narrowState, roundMixTables[round]);
                fillMatrix(narrowState, stateMatrix, secondRoundTables[round]);
                mixColumns(stateMatrix, narrowState, secondRoundMixTables[round]);
            }
            shiftRows(stateMatrix);
            fillMatrixInverse(wideState, stateMatrix, lastTable);
            mixColumnsWide(stateMatrix, wideState, lastMixTable);
            byte[] masked = new byte[16];
            for (int row = 0; row < 4; row++) {
                for (int column = 0; column < 4; column++) {
                    masked[(row << 2) + column] = sboxLookup(stateMatrix[row][column], outputTable[row][column]);
                }
            }
            byte[] decoded = outputEncoding.transform(masked);
            for (int row = 0; row < 4; row++) {
                for (int column = 0; column < 4; column++) {
                    // The inverse transpose restores the input's byte order.
                    output[column * 4 + row] = decoded[(row << 2) + column];
                }
            }
        }

        /**
         * Returns a 4x4xdepth array.
         */
        public static byte[][][] newByteArray3(int rows, int columns, int depth) {
            // rows and columns are ignored; the first two dimensions are always 4.
            int[] dimensions = {4, 4, depth};
            return (byte[][][]) Array.newInstance(byte.class, dimensions);
        }

        /**
         * Returns a copy of the array, or null.
         */
        public static byte[] copyOf(byte[] source) {
            byte[] result;
            if (source == null) {
                result = null;
            } else {
                result = new byte[source.length];
                System.arraycopy(source, 0, result, 0, source.length);
            }
            return result;
        }

        /**
         * Rotating left by n bytes
         */
        public static void rotateWord(byte[] word, int n) {
            // Only n of 1, 2 or 3 rotates; any other n leaves word unchanged. {a, b, c, d} with n
            // = 1 becomes {b, c, d, a}, and n = 3 gives {d, a, b, c}.
            if (n == 1) {
                byte c = word[0];
                word[0] = word[1];
                word[1] = word[2];
                word[2] = word[3];
                word[3] = c;
            } else if (n == 2) {
                byte c0 = word[0];
                byte c1 = word[1];
                word[0] = word[2];
                word[1] = word[3];
                word[2] = c0;
                word[3] = c1;
            } else if (n == 3) {
                byte c = word[3];
                word[3] = word[2];
                word[2] = word[1];
                word[1] = word[0];
                word[0] = c;
            }
        }

        /**
         * Returns a 4x4x{@code third}x16 array.
         */
        public static byte[][][][] newByteArray4(int first, int second, int third, int fourth) {
            // Only the last-but-one argument is used. The dimensions are always 4 x 4 x third x 16.
            int[] dimensions = {4, 4, third, 16};
            return (byte[][][][]) Array.newInstance(byte.class, dimensions);
        }

        /**
         * Returns a hexadecimal digit's value, or -1.
         */
        public static byte hexCharToNibble(byte c) {
            // 'c' and 'C' both give 12.
            byte result = -1;
            if (c >= 48 && c <= 57) {
                result = (byte) (c - 48);
            } else if (c >= 97 && c <= 102) {
                result = (byte) (c - 97 + 10);
            } else if (c >= 65 && c <= 70) {
                result = (byte) (c - 65 + 10);
            }
            return result;
        }

        /**
         * second is ignored and that dimension is always 4; the other arguments set their
         * dimensions.
         */
        public static byte[][][][][] newByteArray5(int first, int second, int third, int fourth, int fifth) {
            int[] dimensions = {first, 4, third, fourth, fifth};
            return (byte[][][][][]) Array.newInstance(byte.class, dimensions);
        }

        /**
         * Returns a 9x4x4x3x2x128 array.
         */
        public static byte[][][][][][] newByteArray6(int first, int second, int third, int fourth, int fifth,
                                                   int sixth) {
            // All arguments are ignored.
            int[] dimensions = {9, 4, 4, 3, 2, 128};
            return (byte[][][][][][]) Array.newInstance(byte.class, dimensions);
        }

        /**
         * Returns true if all the bits in x are set.
         */
        public static boolean hasAllBits(long x, long bits) {
            // x = 0b1011 with bits = 0b0011 gives true; bits = 0b0100 gives false.
            return (x & bits) == bits;
        }

        /**
         * Returns a mask with the n lowest bits set.
         */
        public static long lowBitsMask(int n) {
            // The remainder binds before the shift, so the shift is (64 - n) % 64: n = 4 gives 0xF
            // and n = 64 a shift of 0, all 64 bits.
            return -1L >>> (64 - n) % 64;
        }

        /**
         * Retrieves a sub array.
         */
        public static byte[] subArray(byte[] array, int from, int len) {
            // from must index an existing element, so even len 0 is rejected on an empty array or
            // with from equal to the length.
            if (array == null || from < 0 || from >= array.length || len < 0
                    || from + len > array.length) {
                throw new IllegalArgumentException("Invalid parameters");
            }
            byte[] res = new byte[len];
            System.arraycopy(array, from, res, 0, len);
            return res;
        }

        public static void shiftRows(byte[][] c) {
            // Row r rotates left by r bytes; row 0 stays.
            rotateWord(c[1], 1);
            rotateWord(c[2], 2);
            rotateWord(c[3], 3);
        }

        public static byte[][][][] newMatrixTable() {
            // 4x4x2x16: two 16-entry nibble tables per cell, the shape sboxLookup reads.
            return newByteArray4(4, 4, 2, 16);
        }

        public static byte sboxLookup(byte value, byte[][] sboxArray) {
            // The high nibble is looked up in table 0 and shifted back up, the low nibble in table
            // 1; 0x3A reads sboxArray[0][3] and sboxArray[1][10].
            return (byte) (sboxArray[1][(byte) (value & 0xf) & 0xff] | sboxArray[0][(value & 0xff) >>> 4 & 0xff] << 4);
        }

        /**
         * Combines two nibbles and applies the table lookup.
         */
        public static byte nibbleLookup(byte highNibble, byte lowNibble, byte[] ps) {
            // The two nibbles form an index 0 to 255 into a 128-byte table holding two 4-bit
            // entries per byte: below 128 the low nibble of ps[i], otherwise the high nibble of
            // ps[i - 128]. 0x9 and 0x2 give 146, read as the high nibble of ps[18].
            int i = (byte) (highNibble << 4 | lowNibble) & 0xff;
            return i < 128 ? (byte) (ps[i] & 0xf) : (byte) (ps[i % 128] >>> 4 & 0xf);
        }

        /**
         * NibbleLookup on the high and on the low nibbles, stuck together in a new byte.
         */
        public static byte twoNibbleLookup(byte highNibble, byte lowNibble, byte[][] ps) {
            // High nibbles of both inputs index ps[0] for the result's high nibble, low nibbles
            // index ps[1] for its low nibble.
            return (byte) (nibbleLookup((byte) ((highNibble & 0xff) >>> 4), (byte) ((lowNibble & 0xff) >>> 4), ps[0]) << 4
                    | nibbleLookup((byte) (highNibble & 0xf), (byte) (lowNibble & 0xf), ps[1]));
        }

        public static byte[][][][] newStateTable() {
            // Same 4x4x2x16 shape as newMatrixTable, used for the output masks.
            return newByteArray4(4, 4, 2, 16);
        }

        /**
         * sbox must be 4x4x256x4, the per-round shape loadRoundTables fills; c is only read.
         */
        public static void fillMatrix(byte[][][] narrowState, byte[][] c, byte[][][][] sbox) {
            for (int row = 0; row < 4; row++) {
                for (int column = 0; column < 4; column++) {
                    for (int oo = 0; oo < 4; oo++) {
                        int i = c[row][column] & 0xff;
                        // Spreads each state byte into 4 looked-up bytes, transposed into
                        // narrowState[oo][column][row].
                        narrowState[oo][column][row] = sbox[row][column][i][oo];
                    }
                }
            }
        }

        /**
         * Converts a decimal string to hexadecimal, 10 digits at a time.
         */
        public static String decimalToPacked(String source) {
            StringBuffer code = new StringBuffer();
            // Works from the right: each full group of 10 digits becomes 8 hex characters, so
            // "0000000255" gives "000000FF", and remaining leading digits are converted without
            // padding, so "12345678901" gives "1" + "8BD03835".
            for (int i = 0; i < source.length() / 10; i++) {
                int from = source.length() - (i + 1) * 10;
                String conversion = longToHex(Long.parseLong(source.substring(from, from + 10)));
                // each group is 8 hexadecimal characters
                int j;
                for (j = 0; j < 8 - conversion.length(); j++) {
                    code.insert(0, '0');
                }
                // Padding zeros go in at the front and the group text right after them, placing
                // each new group ahead of the lower groups already converted.
                code.insert(j, conversion);
            }

            int remaining = source.length() % 10;
            if (remaining != 0) {
                code.insert(0, longToHex(Long.parseLong(source.substring(0, remaining))));
            }
            return code.toString();
        }

        /**
         * Each state byte selects 16 bytes from its cell's 256-entry table; byte k lands in
         * wideState[k / 4][k % 4] at slot row * 4 + column. sbox must be 4x4x256x16 as
         * loadTable65536 fills.
         */
        public static void fillMatrixInverse(byte[][][] wideState, byte[][] c, byte[][][][] sbox) {
            for (int row = 0; row < 4; row++) {
                for (int column = 0; column < 4; column++) {
                    int fromColumn = (row << 2) + column;
                    for (int index = 0; index < 16; index++) {
                        int i = c[row][column] & 0xff;
                        wideState[index / 4][index % 4][fromColumn] = sbox[row][column][i][index];
                    }
                }
            }
        }

        /**
         * Loads a 512 bytes table.
         *
         * @return 0 if no error or 2100 if the buffer size is wrong
         */
        public static int loadSmallTable(byte[] buffer, byte[][][][] sboxArray) {
            // 512 = 4 * 4 * 2 * 16 bytes, read in order with the last index fastest; on a size
            // mismatch the table is left as it was.
            int result = 0;
            if (buffer.length != 512) {
                result = 2100;
            } else {
                int i = 0;
                for (int row = 0; row < 4; row++) {
                    for (int column = 0; column < 4; column++) {
                        for (int fromColumn = 0; fromColumn < 2; fromColumn++) {
                            for (int toColumn = 0; toColumn < 16; toColumn++) {
                                sboxArray[row][column][fromColumn][toColumn] = buffer[i++];
                            }
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Each output cell folds its four narrowState bytes from index 3 down to 0, combining the
         * running value with the next byte through that step's nibble tables; s must be
         * 4x4x3x2x128.
         */
        public static void mixColumns(byte[][] c, byte[][][] narrowState, byte[][][][][] s) {
            for (int row = 0; row < 4; row++) {
                for (int oo = 0; oo < 4; oo++) {
                    c[row][oo] = narrowState[row][oo][3];
                    for (int k = 2; k != -1; k--) {
                        c[row][oo] = twoNibbleLookup(narrowState[row][oo][k], c[row][oo], s[row][oo][k]);
                    }
                }
            }
        }

        /**
         * Returns the big-endian unsigned value of 4 bytes.
         */
        public static long bytesToUnsignedInt(byte[] unsigned) {
            // Big-endian: 00 00 01 02 gives 258 and FF FF FF FF gives 4294967295.
            if (unsigned == null) {
                throw new IllegalArgumentException("Bytes array cannot be null");
            }
            if (unsigned.length != 4) {
                throw new IllegalArgumentException("Bytes array size must be 4");
            }
            return ((long) (unsigned[0] & 0xFF) << 24) + ((long) (unsigned[1] & 0xFF) << 16)
                    + ((long) (unsigned[2] & 0xFF) << 8) + (unsigned[3] & 0xFF);
        }

        /**
         * Loads a 65536 bytes table.
         *
         * @return 0 if no error or 2100 if the buffer size is wrong
         */
        public static int loadTable65536(byte[] buffer, byte[][][][] table) {
            // 65536 = 4 * 4 * 256 * 16 bytes, the shape fillMatrixInverse reads.
            int rc = 0;
            if (buffer.length != 65536) {
                rc = 2100;
            } else {
                int i = 0;
                for (int row = 0; row < 4; row++) {
                    for (int column = 0; column < 4; column++) {
                        for (int fromColumn = 0; fromColumn < 256; fromColumn++) {
                            for (int toColumn = 0; toColumn < 16; toColumn++) {
                                table[row][column][fromColumn][toColumn] = buffer[i++];
                            }
                        }
                    }
                }
            }
            return rc;
        }

        /**
         * Same fold as mixColumns over 16 bytes, from index 15 down to 0; s must be 4x4x15x2x128.
         */
        public static void mixColumnsWide(byte[][] c, byte[][][] wideState, byte[][][][][] s) {
            for (int row = 0; row < 4; row++) {
                for (int oo = 0; oo < 4; oo++) {
                    c[row][oo] = wideState[row][oo][15];
                    for (int k = 14; k != -1; k--) {
                        c[row][oo] = twoNibbleLookup(wideState[row][oo][k], c[row][oo], s[row][oo][k]);
                    }
                }
            }
        }

        /**
         * Loads a 61440 bytes table.
         *
         * @return 0 if no error or 2100 if the buffer size is wrong
         */
        public static int loadTable61440(byte[] data, byte[][][][][] table) {
            // 61440 = 4 * 4 * 15 * 2 * 128 bytes, the shape mixColumnsWide reads.
            int rc = 0;
            if (data.length != 61440) {
                rc = 2100;
            } else {
                int j = 0;
                for (int row = 0; row < 4; row++) {
                    for (int column = 0; column < 4; column++) {
                        for (int fromColumn = 0; fromColumn < 15; fromColumn++) {
                            for (int toColumn = 0; toColumn < 2; toColumn++) {
                                for (int oo = 0; oo < 128; oo++) {
                                    table[row][column][fromColumn][toColumn][oo] = data[j++];
                                }
                            }
                        }
                    }
                }
            }
            return rc;
        }

        /**
         * Converts the low 32 bits of a long to 4 big-endian bytes.
         */
        public static byte[] longToBytes4(long i) {
            // Higher bits are dropped, so 0x100000001 gives 00 00 00 01; buildResponse and
            // writeOcraSuite use it for the event counter.
            return new byte[]{
                    (byte) (i >> 24),
                    (byte) (i >> 16),
                    (byte) (i >> 8),
                    (byte) i};
        }

        /**
         * Loads a 147456 bytes table.
         *
         * @return 0 if no error or 2100 if the buffer size is wrong
         */
        public static int loadRoundTables(byte[] buffer, byte[][][][][] rounds) {
            // 147456 = 9 * 4 * 4 * 256 * 4 bytes, one 4x4x256x4 table per round.
            int rc = 0;
            if (buffer.length != 147456) {
                rc = 2100;
            } else {
                int k = 0;
                for (int i = 0; i < 9; i++) {
                    for (int j = 0; j < 4; j++) {
                        for (int jp = 0; jp < 4; jp++) {
                            for (int kp = 0; kp < 256; kp++) {
                                for (int ip = 0; ip < 4; ip++) {
                                    rounds[i][j][jp][kp][ip] = buffer[k++];
                                }
                            }
                        }
                    }
                }
            }
            return rc;
        }

        /**
         * Transforms a long to its hexadecimal representation.
         */
        public static String longToHex(long value) {
            // Reads the value as unsigned, 4 bits at a time from the low end, so there are no
            // leading zeros: 255 gives "FF", 0 gives "0" and -1 gives sixteen F's. Only the first
            // 16 table characters are ever used.
            int index = 64;
            final char[] tab = {
                    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A',
                    'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L',
                    'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W',
                    'X', 'Y', 'Z'};
            char[] buffer = new char[64];
            do {
                buffer[--index] = tab[(int) (0xfL & value)];
                value >>>= 4;
            } while (value != 0L);

            return new String(buffer, index, 64 - index);
        }

        /**
         * Loads a 110592 bytes table.
         *
         * @return 0 if no error or 2100 if the buffer size is wrong
         */
        public static int loadMixTables(byte[] buffer, byte[][][][][][] roundTable) {
            // 110592 = 9 * 4 * 4 * 3 * 2 * 128 bytes, one mixColumns table set per round.
            int result = 0;
            if (buffer.length != 110592) {
                result = 2100;
            } else {
                int j = 0;
                for (int k = 0; k < 9; k++) {
                    for (int c = 0; c < 4; c++) {
                        for (int b = 0; b < 4; b++) {
                            for (int kp = 0; kp < 3; kp++) {
                                for (int jp = 0; jp < 2; jp++) {
                                    for (int ip = 0; ip < 128; ip++) {
                                        roundTable[k][c][b][kp][jp][ip] = buffer[j++];
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Loads a 147456 bytes table.
         *
         * @return 0 if no error or 2100 if the buffer size is wrong
         */
        public static int loadInverseRoundTables(byte[] buffer, byte[][][][][] rounds) {
            // Same size check and layout as loadRoundTables.
            int rc = 0;
            if (buffer.length != 147456) {
                rc = 2100;
            } else {
                int k = 0;
                for (int i = 0; i < 9; i++) {
                    for (int j = 0; j < 4; j++) {
                        for (int jp = 0; jp < 4; jp++) {
                            for (int kp = 0; kp < 256; kp++) {
                                for (int ip = 0; ip < 4; ip++) {
                                    rounds[i][j][jp][kp][ip] = buffer[k++];
                                }
                            }
                        }
                    }
                }
            }
            return rc;
        }

        /**
         * Loads a 110592 bytes table.
         *
         * @return 0 if no error or 2100 if the buffer size is wrong
         */
        public static int loadInverseMixTables(byte[] buffer, byte[][][][][][] roundTable) {
            // Same size check and layout as loadMixTables.
            int result = 0;
            if (buffer.length != 110592) {
                result = 2100;
            } else {
                int j = 0;
                for (int k = 0; k < 9; k++) {
                    for (int c = 0; c < 4; c++) {
                        for (int b = 0; b < 4; b++) {
                            for (int kp = 0; kp < 3; kp++) {
                                for (int jp = 0; jp < 2; jp++) {
                                    for (int ip = 0; ip < 128; ip++) {
                                        roundTable[k][c][b][kp][jp][ip] = buffer[j++];
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Loads a 65536 bytes table.
         *
         * @return 0 if no error or 2100 if the buffer size is wrong
         */
        public static int loadInverseTable65536(byte[] buffer, byte[][][][] table) {
            // Same size check and layout as loadTable65536.
            int rc = 0;
            if (buffer.length != 65536) {
                rc = 2100;
            } else {
                int i = 0;
                for (int row = 0; row < 4; row++) {
                    for (int column = 0; column < 4; column++) {
                        for (int fromColumn = 0; fromColumn < 256; fromColumn++) {
                            for (int toColumn = 0; toColumn < 16; toColumn++) {
                                table[row][column][fromColumn][toColumn] = buffer[i++];
                            }
                        }
                    }
                }
            }
            return rc;
        }

        /**
         * Loads a 61440 bytes table.
         *
         * @return 0 if no error or 2100 if the buffer size is wrong
         */
        public static int loadInverseTable61440(byte[] data, byte[][][][][] table) {
            // Same size check and layout as loadTable61440.
            int rc = 0;
            if (data.length != 61440) {
                rc = 2100;
            } else {
                int j = 0;
                for (int row = 0; row < 4; row++) {
                    for (int column = 0; column < 4; column++) {
                        for (int fromColumn = 0; fromColumn < 15; fromColumn++) {
                            for (int toColumn = 0; toColumn < 2; toColumn++) {
                                for (int oo = 0; oo < 128; oo++) {
                                    table[row][column][fromColumn][toColumn][oo] = data[j++];
                                }
                            }
                        }
                    }
                }
            }
            return rc;
        }

        /**
         * Loads a 512 bytes table.
         *
         * @return 0 if no error or 2100 if the buffer size is wrong
         */
        public static int loadInverseSmallTable(byte[] buffer, byte[][][][] sboxArray) {
            // Same size check and layout as loadSmallTable.
            int result = 0;
            if (buffer.length != 512) {
                result = 2100;
            } else {
                int i = 0;
                for (int row = 0; row < 4; row++) {
                    for (int column = 0; column < 4; column++) {
                        for (int fromColumn = 0; fromColumn < 2; fromColumn++) {
                            for (int toColumn = 0; toColumn < 16; toColumn++) {
                                sboxArray[row][column][fromColumn][toColumn] = buffer[i++];
                            }
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Returns the little-endian value of 8 bytes.
         */
        public static long littleEndianLong(byte b0, byte b1, byte b2, byte b3, byte b4, byte b5, byte b6, byte b7) {
            // Bytes 01 00 00 00 00 00 00 00 give 1, and b7 = 0x80 sets the sign bit of the result.
            return (b0 & 0xffL) + ((b1 & 0xffL) << 8) + ((b2 & 0xffL) << 16) + ((b3 & 0xffL) << 24)
                    + ((b4 & 0xffL) << 32) + ((b5 & 0xffL) << 40) + ((b6 & 0xffL) << 48) + ((b7 & 0xffL) << 56);
        }

        /**
         * Returns the little-endian value of 4 bytes.
         */
        public static int littleEndianInt(byte b0, byte b1, byte b2, byte b3) {
            // Bytes are masked before shifting, so FF 00 00 00 gives 255 rather than -1.
            return (b0 & 0xff) + ((b1 & 0xff) << 8) + ((b2 & 0xff) << 16) + ((b3 & 0xff) << 24);
        }

        /**
         * Reads a bit matrix from its serialized form.
         */
        public static BitMatrix parseBitMatrix(byte[] data) {
            // Layout: little-endian int rows at offset 0, columns at 4, wordsPerRow at 8, a 16-bit
            // bitOffset at 24, a 64-bit lastWordMask at 28, then rows * columns 64-bit words from
            // offset 44 in row order. Bytes 12 to 23, 26, 27 and 36 to 43 are not read.
            int rows = littleEndianInt(data[0], data[1], data[2], data[3]);
            int columns = littleEndianInt(data[4], data[5], data[6], data[7]);
            BitMatrix matrix = new BitMatrix(rows, columns);
            matrix.rows = rows;
            matrix.columns = columns;
            matrix.wordsPerRow = littleEndianInt(data[8], data[9], data[10], data[11]);
            matrix.bitOffset = (short) ((data[24] & 0xff) + ((data[25] & 0xff) << 8));
            matrix.lastWordMask = littleEndianLong(data[28], data[29], data[30], data[31], data[32], data[33], data[34], data[35]);
            int position = 44;
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < columns; column++) {
                    matrix.bits[row][column] = littleEndianLong(data[position], data[position + 1], data[position + 2],
                            data[position + 3], data[position + 4], data[position + 5], data[position + 6],
                            data[position + 7]);
                    // data must hold 44 + 8 * rows * columns bytes.
                    position += 8;
                }
            }
            return matrix;
        }

        public CryptoHelper(String first, String second) {
            this.first = first;
            this.second = second;
        }
    }
}
