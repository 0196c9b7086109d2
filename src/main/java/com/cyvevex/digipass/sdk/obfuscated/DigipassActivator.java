/*
 * Turns an activation message, or a static vector plus a separate activation code, into an
 * activated token state, and also offers read-only property views and small edits of saved state.
 * Public entry points validate hex text and lengths, load a DigipassActivator through PacketCodec,
 * and hand over to activateInternal. That method checks and unpacks the activation and
 * reactivation codes, optionally decrypts them with a key hashed from a nonce and activation
 * password, decrypts the application keys with the master key, re-encrypts them under a cipher key
 * taken from the caller or derived from the password, and serializes the new state. The public
 * entry points report problems as negative codes inside response objects instead of throwing, and
 * secret arrays are zeroed once a response has been built.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import org.bouncycastle.crypto.params.DESParameters;

import com.cyvevex.digipass.sdk.DigipassSDKConstants;
import com.cyvevex.digipass.sdk.models.CodeDefinition;
import com.cyvevex.digipass.sdk.models.DigipassException;
import com.cyvevex.digipass.sdk.models.DigipassModel;
import com.cyvevex.digipass.sdk.models.DigipassProperties;
import com.cyvevex.digipass.sdk.models.DigipassState;
import com.cyvevex.digipass.sdk.models.PacketCodec;
import com.cyvevex.digipass.sdk.models.SecureChannelMessage;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.DigipassPropertiesResponse;
import com.cyvevex.digipass.sdk.responses.ManageApplicationResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelParseResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.responses.UtilitiesSDKSecureChannelParseResponse;
import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessage;

/**
 * Holds one token's parsed properties, its mutable state and a fixed table of crypto applications.
 * The static methods build instances through PacketCodec, change them, and serialize them back
 * into the response they return.
 */
public class DigipassActivator implements DigipassSDKConstants, DigipassModel {
    /**
     * Eight slots are created by the constructor, but only the first applicationCount entries are
     * filled. Every loop in this class stops at applicationCount and reads entries without a null
     * check.
     */
    private CodeDefinition[] applications;
    /**
     * Number of filled slots at the front of applications. It also bounds the index range that
     * setApplicationEnabled accepts.
     */
    public int applicationCount;
    /**
     * Kept outside the applications table and reached through getApplication(100).
     * getDigipassProperties reports it separately as the activation crypto application.
     */
    public CodeDefinition defaultApplication;
    public DigipassProperties properties;
    public DigipassState state;

    /**
     * Parses a secure channel message with UtilitiesSDK and copies each field into the SDK's own
     * message type. A return code of 0 yields a response holding that copy; any other code yields
     * an error response with no message.
     */
    public static SecureChannelParseResponse parseSecureChannel(String appSecureChannelMessage) {
        SecureChannelParseResponse response;
        UtilitiesSDKSecureChannelParseResponse utilitiesParseResponse = UtilitiesSDK.parseSecureChannelMessage(appSecureChannelMessage);
        if (utilitiesParseResponse.getReturnCode() == 0) {
            UtilitiesSDKSecureChannelMessage utilitiesMessage = utilitiesParseResponse.getMessage();
            SecureChannelMessage securechannelMessage = new SecureChannelMessage();
            securechannelMessage.authenticationTag = utilitiesMessage.authenticationTag;
            securechannelMessage.body = utilitiesMessage.body;
            securechannelMessage.encrypted = utilitiesMessage.encrypted;
            securechannelMessage.messageType = utilitiesMessage.messageType;
            securechannelMessage.nonce = utilitiesMessage.nonce;
            securechannelMessage.protectionType = utilitiesMessage.protectionType;
            securechannelMessage.protocolVersion = utilitiesMessage.protocolVersion;
            securechannelMessage.rawData = utilitiesMessage.rawData;
            securechannelMessage.serialNumber = utilitiesMessage.serialNumber;
            response = new SecureChannelParseResponse(0, securechannelMessage);
        } else {
            // map the utilities error codes to the SDK error codes
            switch (utilitiesParseResponse.getReturnCode()) {
                case -4215:
                    response = new SecureChannelParseResponse(-4069);
                    break;
                case -4214:
                    response = new SecureChannelParseResponse(-4068);
                    break;
                case -4213:
                    response = new SecureChannelParseResponse(-4067);
                    break;
                // Codes outside the three mapped ones become -4999, and the cause from the
                // utilities layer is kept for diagnosis.
                default:
                    response = new SecureChannelParseResponse(-4999, utilitiesParseResponse.getCause());
                    break;
            }
        }
        return response;
    }

    /**
     * Builds the token from both vectors, flips one application's enabled flag, and returns the
     * re-serialized state. The status must be 1 or 3, and appIndex must lie between 1 and
     * applicationCount. On a bad status (-4031) or a bad index (-4032), the response still carries
     * the state serialized without changes.
     */
    public static ManageApplicationResponse setApplicationEnabled(byte[] staticVector, byte[] dynamicVector, int appIndex, boolean enable) {
        ManageApplicationResponse response;
        try {
            DigipassActivator agent = PacketCodec.buildFromPair(staticVector, dynamicVector);
            if (!agent.isUsable()) {
                response = new ManageApplicationResponse(-4031, PacketCodec.serialize(agent));
            } else if (appIndex <= 0 || appIndex > agent.applicationCount) {
                response = new ManageApplicationResponse(-4032, PacketCodec.serialize(agent));
            } else {
                // The range check above counts table entries, but getApplication matches on each
                // entry's stored index field, not on its position in the table.
                CodeDefinition selectedApp = agent.getApplication(appIndex);
                // The change exists only in this in-memory instance. Callers see it only through
                // the vector that serialize produces on the next line.
                selectedApp.enabled = enable;
                response = new ManageApplicationResponse(0, PacketCodec.serialize(agent));
            }
            return response;
        } catch (DigipassException dpe) {
            return new ManageApplicationResponse(dpe.getErrorCode());
        } catch (Exception exc) {
            Logger.logError("Unknown error", exc);
            return new ManageApplicationResponse(-4999, exc);
        }
    }

    /**
     * Sets up empty properties and state, eight empty application slots and a default application.
     * PacketCodec is expected to fill these in and to set applicationCount.
     */
    public DigipassActivator() {
        this.properties = new DigipassProperties();
        this.state = new DigipassState();
        this.applications = new CodeDefinition[8];
        this.defaultApplication = new CodeDefinition();
    }

    public CodeDefinition[] getApplications() {
        return this.applications;
    }

    /**
     * Reports whether any of the first applicationCount applications is enabled, stopping at the
     * first enabled one. It returns false when the count is 0.
     */
    public boolean hasActiveApplication() {
        boolean res = false;
        int i = 0;
        while (true) {
            if (i >= this.applicationCount) {
                break;
            }
            CodeDefinition currentApp = this.applications[i];
            if (!currentApp.enabled) {
                i++;
            } else {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * Zeroes the key material held in state and properties in place, so the arrays keep their
     * lengths. Callers use this instance only to serialize or return after this call, never for
     * further crypto.
     */
    public void wipeSecrets() {
        UtilitiesSDK.resetBytesArray(this.state.encryptedPasswordKey);
        UtilitiesSDK.resetBytesArray(this.state.key2);
        UtilitiesSDK.resetBytesArray(this.state.dpPlusEncryptedPasswordKey);
        UtilitiesSDK.resetBytesArray(this.state.bytesTag51);
        UtilitiesSDK.resetBytesArray(this.properties.masterKey);
        UtilitiesSDK.resetBytesArray(this.state.deviceKey);
        UtilitiesSDK.resetBytesArray(this.state.deviceMacKey);
        UtilitiesSDK.resetBytesArray(this.state.payloadKey);
        UtilitiesSDK.resetBytesArray(this.state.payloadMacKey);
    }

    /**
     * Public activation from a hex static vector and a separate activation code. Checks run in a
     * fixed order so that the first failing check picks the error code. The vector is then
     * hex-decoded, and the work passes to activateInternal with no nonce.
     */
    public static ActivationResponse activate(String staticVectorHexaString, String serialNumberSuffix, String activationCode, String reactivationCode, String activationPassword, String password, byte[] encryptionKey, boolean useEncryptionKey, boolean dpPlus, String platformFingerprint, byte[] dynamicVector) {
        try {
            int validation = 0;
            if (staticVectorHexaString == null) {
                validation = -4001;
            } else if (staticVectorHexaString.length() <= 4) {
                validation = -4002;
            } else if (((byte) (staticVectorHexaString.charAt(3) - '0')) > 7) {
                if (staticVectorHexaString.length() < 182 || staticVectorHexaString.length() > 1916) {
                    validation = -4002;
                } else if (dynamicVector != null && (dynamicVector.length < 80 || dynamicVector.length > 300)) {
                    validation = -4005;
                }
            } else if (staticVectorHexaString.length() != 112) {
                validation = -4002;
            } else if (dynamicVector != null && dynamicVector.length != 56) {
                validation = -4005;
            }
            // The hex check runs only after the length checks, so a bad length takes priority over
            // bad characters.
            if (validation == 0 && !UtilitiesSDK.isHexaDecimal(staticVectorHexaString)) {
                validation = -4003;
            }
            if (validation == 0 && serialNumberSuffix == null) {
                validation = -4009;
            }
            // The suffix must be exactly 7 characters. loadWithSerialSuffix adds it to the first 3
            // characters of the stored serial, giving the 10 characters that cryptApplicationKey
            // indexes.
            if (validation == 0 && serialNumberSuffix.length() != 7) {
                validation = -4010;
            }
            if (validation == 0 && activationCode == null) {
                validation = -4011;
            }
            // On this path the nonce is always null, so only the activation password length is
            // compared with 512. An empty or null password counts as 0.
            if (validation == 0 && (UtilitiesSDK.isNullOrEmpty(activationPassword) ? 0 : activationPassword.length()) > 512) {
                validation = -4022;
            }
            ParsedInput decodeResult;
            if (validation != 0) {
                decodeResult = new ParsedInput(validation);
            } else {
                decodeResult = new ParsedInput(0, UtilitiesSDK.hexaToBytes(staticVectorHexaString));
            }
            if (decodeResult.code != 0) {
                return errorResponse(decodeResult.code);
            }
            // Passing a null nonce means key derivation in activateInternal depends on
            // activationPassword alone.
            return activateInternal(serialNumberSuffix, activationCode, reactivationCode, activationPassword, null, password, encryptionKey, useEncryptionKey, dpPlus, platformFingerprint, decodeResult.bytes, dynamicVector);
        } catch (DigipassException e) {
            return errorResponse(e.getErrorCode());
        } catch (Exception exc) {
            Logger.logError("Unknown error", exc);
            return fatalResponse(-4999, exc);
        }
    }

    /**
     * Reads properties without changing anything. With both vectors null, it parses the header of
     * an activation message. With only a static vector, it parses that. With both vectors, it
     * rebuilds the saved state. Each field is then copied into the response, and the application
     * table is converted entry by entry.
     */
    public static DigipassPropertiesResponse getDigipassProperties(byte[] staticVector, byte[] dynamicVector, String activationMessage) {
        DigipassPropertiesResponse response;
        try {
            DigipassActivator agent;
            // The message is validated first, so getHeaderBytes receives well-formed hex of an
            // accepted length.
            if (staticVector == null && dynamicVector == null) {
                int validation = validateActivationCode(activationMessage);
                if (validation != 0) {
                    throw new DigipassException(validation);
                }
                agent = PacketCodec.parse(getHeaderBytes(activationMessage));
            } else if (dynamicVector == null) {
                agent = PacketCodec.parse(staticVector);
            } else {
                agent = PacketCodec.buildFromPair(staticVector, dynamicVector);
            }
            response = new DigipassPropertiesResponse(0);
            response.setVersion(agent.properties.version);
            response.setStatus(agent.state.status);
            response.setSerialNumber(agent.properties.serialNumber);
            response.setPasswordMandatory(agent.properties.flagTag3);
            response.setPasswordProtected(agent.state.flagTag55);
            response.setPasswordMinLength(agent.properties.valueTag4);
            response.setPasswordMaxLength(agent.properties.valueTag5);
            response.setWeakPasswordControl(agent.properties.rejectTrivial);
            response.setPasswordCheckLevel(agent.properties.checkMode);
            // True when penaltyAction is 0. That is the setting under which checkReactivation
            // wipes the secrets and sets status 2 once reactivation attempts run out.
            response.setPenaltyResetAction(agent.properties.penaltyAction == 0);
            response.setPasswordFatal(agent.properties.passwordFatal);
            response.setPasswordFatalCounter(agent.state.attemptsLeft);
            response.setReactivationFatal(agent.properties.reactivationFatal);
            response.setReactivationFatalCounter(agent.state.reactivationFatalCounter);
            // Passing false looks only at applications whose dpPlus flag is off.
            response.setTokenDerivationSupported(hasDerivableApplication(agent, false));
            response.setHighSecurity(agent.properties.highSecurity);
            response.setDpPlusHighSecurity(agent.properties.dpPlusHighSecurity);
            response.setActivationCodeFormatHexa(agent.properties.activationCodeFormatHexa);
            response.setUseChecksumForActivationCode(agent.properties.useChecksumForActivationCode);
            // Current time in whole seconds since the Unix epoch.
            response.setUtcTime(System.currentTimeMillis() / 1000L);
            response.setMasterKey(agent.properties.masterKey);
            response.setIterationNumber(agent.properties.iterations);
            response.setIterationPower(agent.properties.valueTag56);
            response.setUseSecretDerivation(agent.properties.flagTag6);
            response.setStorageVersion(agent.state.stateVersion);
            response.setCreationVersion(agent.state.valueTag57);
            response.setTokenDerivationActivated(agent.state.flagTag58);
            response.setPasswordDerivationActivated(agent.state.flagTag59);
            response.setMultiDeviceActivationEnabled(agent.properties.multiDeviceActivationEnabled);
            response.setActivationCryptoApplication(toApplication(agent.defaultApplication));
            response.setDeviceIdBitsNumber(agent.properties.valueTag62);
            response.setDeviceType(agent.state.valueTag63);
            response.setSequenceNumber(agent.state.valueTag65);
            response.setPayloadKeyType(agent.state.valueTag67);
            response.setSecureChannelEnabled(agent.state.flagTag69);
            // The array is sized to applicationCount, so the unused table slots are not reported.
            DigipassPropertiesResponse.Application[] responseApplications = new DigipassPropertiesResponse.Application[agent.applicationCount];
            CodeDefinition[] applications = agent.getApplications();
            for (int i = 0; i < agent.applicationCount; i++) {
                responseApplications[i] = toApplication(applications[i]);
            }
            response.setApplications(responseApplications);
        } catch (DigipassException dpe) {
            // Validation failures and codec errors arrive as DigipassException and keep their own
            // code; anything else is logged and reported as -4999.
            response = new DigipassPropertiesResponse(dpe.getErrorCode());
        } catch (Exception exc) {
            Logger.logError("Unknown error", exc);
            response = new DigipassPropertiesResponse(-4999, exc);
        }
        return response;
    }

    /**
     * Converts one application into its response form. A null input gives an Application left at
     * its default values.
     */
    private static DigipassPropertiesResponse.Application toApplication(CodeDefinition currentApplication) {
        DigipassPropertiesResponse.Application application = new DigipassPropertiesResponse.Application();
        if (currentApplication != null) {
            application.setIndex(currentApplication.index);
            application.setName(currentApplication.label);
            application.setEnabled(currentApplication.enabled);
            application.setDpPlus(currentApplication.dpPlus);
            application.setResponseLength(currentApplication.responseLength);
            application.setHostCodeLength(currentApplication.hostCodeLength);
            application.setCheckDigit(currentApplication.checkDigit);
            application.setDataFieldNumber(currentApplication.dataFieldNumber);
            application.setDataFieldsMinLength(currentApplication.minLengths);
            application.setDataFieldsMaxLength(currentApplication.maxLengths);
            application.setEventCounter(currentApplication.eventCounter);
            application.setLastTimeUsed(currentApplication.valueTag53);
            application.setTimeBased(currentApplication.properties.timeBased);
            application.setEventBased(currentApplication.properties.eventBased);
            application.setOutputType(currentApplication.codeFormat);
            application.setCodeword(currentApplication.properties.codeword);
            long timeStepCode = currentApplication.properties.timeStep;
            // The time step in seconds comes from the time step code. With showTimeDigit (bit 27) set
            // and a code above 7, it is 15 shifted left by (code mod 8); otherwise it is 8 shifted
            // left by the code. For example, code 2 gives 8 << 2 = 32, and extended code 9 gives
            // 15 << 1 = 30.
            application.setTimeStep(currentApplication.properties.showTimeDigit && timeStepCode > 7L ? 15 << (int) (timeStepCode % 8L) : 8 << (int) timeStepCode);
            // Categories 1 to 4 map to two-letter mode labels. Any other category leaves the mode
            // unset.
            switch (currentApplication.category) {
                case 1:
                    application.setAuthenticationMode("RO");
                    break;
                case 2:
                    application.setAuthenticationMode("CR");
                    break;
                case 3:
                    application.setAuthenticationMode("SG");
                    break;
                case 4:
                    application.setAuthenticationMode("MM");
                    break;
                default:
                    break;
            }
            application.setScoreCapable(currentApplication.properties.cardEnabled);
        }
        return application;
    }

    /**
     * Core activation. It loads state, resolves the cipher key, validates the codes, removes
     * checksums and packs decimal codes, and optionally decrypts with a key derived from the nonce
     * and password. It then recovers one or two application keys with the master key, checks them,
     * stores event counters, and encrypts the 16-byte key block under the cipher key. Every return
     * path after key resolution zeroes the agent secrets and the cipher key.
     */
    private static ActivationResponse activateInternal(String serialNumberSuffix, String activationCode, String reactivationCode, String activationPassword, String nonce, String password, byte[] encryptionKey, boolean useEncryptionKey, boolean dpPlus, String platformFingerprint, byte[] staticVector, byte[] dynamicVector) {
        DigipassActivator agent = loadWithSerialSuffix(staticVector, dynamicVector, serialNumberSuffix);
        ActivationResponse returnObject;
        // Activation through this path is refused outright when multi-device activation is on.
        if (agent.properties.multiDeviceActivationEnabled) {
            agent.wipeSecrets();
            return errorResponse(-4078);
        }
        PinValidator.KeyResponse keyResponse = resolveKey(agent, password, encryptionKey, useEncryptionKey, platformFingerprint);
        if (keyResponse.getReturnCode() != 0) {
            agent.wipeSecrets();
            return errorResponse(keyResponse.getReturnCode());
        }
        byte[] cipherKey = keyResponse.key;
        boolean hasDerivationInput = !UtilitiesSDK.isNullOrEmpty(activationPassword) || !UtilitiesSDK.isNullOrEmpty(nonce);
        // One code block for normal security and two for high security; the dpPlus flag chooses
        // which high-security flag applies.
        int activationCodeNumber = (dpPlus ? !agent.properties.dpPlusHighSecurity : !agent.properties.highSecurity) ? 1 : 2;
        // Expected length of the raw code. For example, hex format with high security and a
        // checksum needs 16 * 2 + 1 = 33 characters. Decimal format with single security and no
        // checksum needs 20.
        int rawActivationCodeExpectedSize = ((agent.properties.activationCodeFormatHexa ? 16 : 20) * activationCodeNumber) + (agent.properties.useChecksumForActivationCode ? 1 : 0);
        int errorStatus;
        if (activationCode.length() != rawActivationCodeExpectedSize) {
            errorStatus = -4012;
        } else if (agent.properties.activationCodeFormatHexa ? !UtilitiesSDK.isHexaDecimal(activationCode) : !UtilitiesSDK.isDecimal(activationCode)) {
            errorStatus = -4013;
        } else if (agent.properties.useChecksumForActivationCode && !checkChecksum(serialNumberSuffix + activationCode, agent.properties.activationCodeFormatHexa)) {
            errorStatus = -4023;
        } else if (!UtilitiesSDK.isNullOrEmpty(reactivationCode)) {
            // Format errors are reported as -4021 when a password or nonce was supplied, and as
            // -4015 otherwise.
            if (agent.properties.activationCodeFormatHexa ? !UtilitiesSDK.isHexaDecimal(reactivationCode) : !UtilitiesSDK.isDecimal(reactivationCode)) {
                errorStatus = hasDerivationInput ? -4021 : -4015;
            } else if (agent.properties.version >= 8 || !hasDerivationInput) {
                boolean parityCheck = agent.properties.activationCodeFormatHexa;
                String counterToCheck;
                // Old-version decimal counters are first packed, then verified with the hex
                // check-digit alphabet.
                if (agent.properties.version <= 7 && !parityCheck) {
                    counterToCheck = OcraGenerator.CryptoHelper.decimalToPacked(reactivationCode);
                    parityCheck = true;
                } else {
                    counterToCheck = reactivationCode;
                }
                errorStatus = checkChecksum(counterToCheck, parityCheck) ? 0 : -4016;
            } else {
                errorStatus = 0;
            }
        } else {
            errorStatus = 0;
        }
        if (errorStatus != 0) {
            agent.wipeSecrets();
            UtilitiesSDK.resetBytesArray(cipherKey);
            return errorResponse(errorStatus);
        }
        // The trailing check character was verified above and is not part of the key data.
        if (agent.properties.useChecksumForActivationCode) {
            activationCode = activationCode.substring(0, activationCode.length() - 1);
        }
        // Only version 8 and later strip the reactivation checksum here. Old versions drop their
        // last character after packing, at the reactivationData step below.
        if (!UtilitiesSDK.isNullOrEmpty(reactivationCode) && agent.properties.version >= 8) {
            reactivationCode = reactivationCode.substring(0, reactivationCode.length() - 1);
        }
        // Decimal codes are packed before any hex decoding, so everything after this step works on
        // hex text.
        if (!agent.properties.activationCodeFormatHexa) {
            activationCode = OcraGenerator.CryptoHelper.decimalToPacked(activationCode);
            if (!UtilitiesSDK.isNullOrEmpty(reactivationCode)) {
                reactivationCode = OcraGenerator.CryptoHelper.decimalToPacked(reactivationCode);
            }
        }
        // For version 7 and below, the last character of the packed reactivation code is dropped
        // before it is used as data.
        String reactivationData = !UtilitiesSDK.isNullOrEmpty(reactivationCode) && agent.properties.version <= 7 ? reactivationCode.substring(0, reactivationCode.length() - 1) : reactivationCode;
        ActivationPair activationPair = new ActivationPair(activationCode, reactivationData);
        String serialInput = activationPair.serialPart;
        String responseInput = activationPair.dataPart;
        DerivedKeys derivedKeys;
        // True when at least one of nonce and activation password is non-empty.
        if ((UtilitiesSDK.isNullOrEmpty(activationPassword) ? 0 : activationPassword.length()) + (UtilitiesSDK.isNullOrEmpty(nonce) ? 0 : nonce.length()) != 0) {
            // the activation code and the reactivation data are protected by a key derived from the nonce and the activation password
            String nonceText = UtilitiesSDK.isNullOrEmpty(nonce) ? "" : nonce;
            // Hash type 2 over the nonce text followed by the password text. Only the first 16
            // bytes are kept as the data-field key, and the full digest is zeroed right away.
            byte[] digest = UtilitiesSDK.hash((byte) 2, new StringBuilder().append(nonceText).append(UtilitiesSDK.isNullOrEmpty(activationPassword) ? "" : activationPassword).toString().getBytes()).getOutputData();
            byte[] dataFieldsKey = new byte[16];
            System.arraycopy(digest, 0, dataFieldsKey, 0, dataFieldsKey.length);
            UtilitiesSDK.resetBytesArray(digest);
            String decryptedCode;
            if (agent.properties.version <= 7) {
                // For version 7 and below the master key itself is stored encrypted, and it is
                // replaced in place by its decryption before it is used in cryptApplicationKey.
                byte[] buff = UtilitiesSDK.decrypt((byte) 2, (byte) 1, dataFieldsKey, null, agent.properties.masterKey).getOutputData();
                System.arraycopy(buff, 0, agent.properties.masterKey, 0, buff.length);
                UtilitiesSDK.resetBytesArray(buff);
                // The code is decrypted in 16-hex-character blocks with padding mode 1. A second
                // block is added only under high security.
                decryptedCode = decryptSegment(serialInput, dataFieldsKey, (byte) 1, 0, 16);
                if (agent.properties.highSecurity) {
                    decryptedCode = decryptedCode + decryptSegment(serialInput, dataFieldsKey, (byte) 1, 16, 16);
                }
            } else {
                // Newer versions decrypt the whole code in one call with padding mode 2.
                decryptedCode = decryptSegment(serialInput, dataFieldsKey, (byte) 2, 0, serialInput.length());
            }
            // Decrypts the event counter text with the same key. Its output replaces
            // responseInput, which storeEventCounters reads later through secondKey.
            DecodeResult decodeResult = decodeDataFields(agent, responseInput, dataFieldsKey, dpPlus);
            UtilitiesSDK.resetBytesArray(dataFieldsKey);
            if (decodeResult.code != 0) {
                UtilitiesSDK.resetBytesArray(dataFieldsKey);
                derivedKeys = new DerivedKeys(decodeResult.code);
            } else {
                responseInput = decodeResult.data;
                UtilitiesSDK.resetBytesArray(dataFieldsKey);
                decodeResult.data = null;
                derivedKeys = new DerivedKeys(0, decryptedCode, responseInput);
            }
        } else {
            // Without derivation input, the packed codes are used as they stand.
            derivedKeys = new DerivedKeys(0, serialInput, responseInput);
        }
        if (derivedKeys.code != 0) {
            agent.wipeSecrets();
            UtilitiesSDK.resetBytesArray(cipherKey);
            activationPair.serialPart = null;
            activationPair.dataPart = null;
            return errorResponse(derivedKeys.code);
        }
        boolean hasPassword = !UtilitiesSDK.isNullOrEmpty(password);
        // firstKey holds the hex key material; secondKey holds the encoded event counters, or null
        // when none were given.
        String key1 = derivedKeys.firstKey;
        String key2 = derivedKeys.secondKey;
        byte[] keyHexaBytes = UtilitiesSDK.hexaToBytes(key1);
        byte[] activationKey1 = new byte[8];
        System.arraycopy(keyHexaBytes, 0, activationKey1, 0, activationKey1.length);
        // The first 8 bytes are decrypted with the master key and a serial-based IV.
        byte[] derivedKey = cryptApplicationKey(agent, activationKey1, false);
        // A non-null result ends activation with that response. A null result means status is now
        // 1, or 3 if the penalty branch was taken.
        returnObject = checkReactivation(derivedKey, agent);
        if (returnObject != null) {
            UtilitiesSDK.resetBytesArray(keyHexaBytes);
            UtilitiesSDK.resetBytesArray(activationKey1);
            UtilitiesSDK.resetBytesArray(derivedKey);
        } else {
            // The 16-byte block gets the first derived key in its low half and, when computed, the
            // second key in its high half.
            byte[] encapsulatedKey1 = new byte[16];
            System.arraycopy(derivedKey, 0, encapsulatedKey1, 0, derivedKey.length);
            // The second key is computed only when some application is enabled and status is
            // exactly 1. After the status-3 penalty branch it is skipped.
            if (agent.hasActiveApplication() && agent.isActivated()) {
                // With a single activation key, the second half comes from encrypting the first
                // key under the master key. With two keys, bytes 8 to 15 of the key material are
                // decrypted instead.
                boolean singleKey = dpPlus ? !agent.properties.dpPlusHighSecurity : !agent.properties.highSecurity;
                byte[] activationKey2 = new byte[8];
                if (!singleKey) {
                    System.arraycopy(keyHexaBytes, activationKey1.length, activationKey2, 0, activationKey2.length);
                }
                byte[] derivedKey2 = cryptApplicationKey(agent, singleKey ? activationKey1 : activationKey2, singleKey);
                returnObject = checkReactivation(derivedKey2, agent);
                if (returnObject != null) {
                    UtilitiesSDK.resetBytesArray(keyHexaBytes);
                    UtilitiesSDK.resetBytesArray(activationKey1);
                    UtilitiesSDK.resetBytesArray(derivedKey);
                    UtilitiesSDK.resetBytesArray(encapsulatedKey1);
                    UtilitiesSDK.resetBytesArray(activationKey2);
                    UtilitiesSDK.resetBytesArray(derivedKey2);
                } else {
                    System.arraycopy(derivedKey2, 0, encapsulatedKey1, derivedKey.length, derivedKey2.length);
                    UtilitiesSDK.resetBytesArray(activationKey2);
                    UtilitiesSDK.resetBytesArray(derivedKey2);
                }
            }
            if (returnObject == null) {
                // Event counters are stored only after both keys have passed their checks.
                int counterStatus = storeEventCounters(key2, agent, hasDerivationInput, dpPlus);
                if (counterStatus != 0) {
                    UtilitiesSDK.resetBytesArray(keyHexaBytes);
                    UtilitiesSDK.resetBytesArray(activationKey1);
                    UtilitiesSDK.resetBytesArray(derivedKey);
                    UtilitiesSDK.resetBytesArray(encapsulatedKey1);
                    returnObject = errorResponse(counterStatus);
                } else {
                    // The 16-byte block is encrypted with the cipher key. The first 16 output
                    // bytes go into bytesTag51 for dpPlus, and into key2 otherwise.
                    System.arraycopy(UtilitiesSDK.encrypt((byte) 3, (byte) 2, cipherKey, null, encapsulatedKey1).getOutputData(), 0, dpPlus ? agent.state.bytesTag51 : agent.state.key2, 0, 16);
                    // A successful activation restores the full password and reactivation attempt
                    // counters and records whether a password protects the key.
                    agent.state.attemptsLeft = agent.properties.passwordFatal;
                    agent.state.reactivationFatalCounter = agent.properties.reactivationFatal;
                    agent.state.flagTag55 = hasPassword;
                    // The state is serialized here, before wipeSecrets below, so the returned
                    // vector carries the encrypted keys rather than zeroed arrays.
                    returnObject = statusResponse(0, agent, 0);
                    UtilitiesSDK.resetBytesArray(keyHexaBytes);
                    UtilitiesSDK.resetBytesArray(activationKey1);
                    UtilitiesSDK.resetBytesArray(derivedKey);
                    UtilitiesSDK.resetBytesArray(encapsulatedKey1);
                }
            }
        }
        // Only successful responses echo the input static vector.
        if (returnObject.getReturnCode() == 0) {
            returnObject.setStaticVector(staticVector);
        }
        // Runs on every path that reaches this point, including the reactivation failure
        // responses.
        agent.wipeSecrets();
        UtilitiesSDK.resetBytesArray(cipherKey);
        activationPair.serialPart = null;
        activationPair.dataPart = null;
        derivedKeys.firstKey = null;
        derivedKeys.secondKey = null;
        return returnObject;
    }

    /**
     * Loads state and sets the serial number. With no dynamic vector, this is a first-time load,
     * so the storage version is set to 4, and valueTag57 is set to 0 for version 7 and below or to
     * 4 otherwise. With a dynamic vector, the saved state is rebuilt.
     */
    static DigipassActivator loadWithSerialSuffix(byte[] staticVector, byte[] dynamicVector, String serialSuffix) {
        DigipassActivator agent;
        if (dynamicVector == null) {
            agent = PacketCodec.parse(staticVector);
            agent.state.stateVersion = 4;
            if (agent.properties.version <= 7) {
                agent.state.valueTag57 = 0;
            } else {
                agent.state.valueTag57 = 4;
            }
        } else {
            agent = PacketCodec.buildFromPair(staticVector, dynamicVector);
        }
        // The first 3 characters of the stored serial are kept and the 7-character suffix is
        // appended. For example, stored "ABC0000000" with suffix "1234567" gives "ABC1234567".
        agent.properties.serialNumber = agent.properties.serialNumber.substring(0, 3) + serialSuffix;
        return agent;
    }

    /**
     * Status 0 means the token has never been activated.
     */
    public boolean isNew() {
        return this.state.status == 0;
    }

    /**
     * Status 1 means activated. checkReactivation sets it whenever the key check passes.
     */
    public boolean isActivated() {
        return this.state.status == 1;
    }

    /**
     * Status 3, set by the penalty branch of checkReactivation, still counts as usable. Status 2,
     * the lockout, does not.
     */
    public boolean isUsable() {
        return this.state.status == 1 || this.state.status == 3;
    }

    /**
     * Negative when timeStamp, in seconds, is already in the past.
     */
    public static long secondsUntil(long timeStamp) {
        long result = timeStamp - (System.currentTimeMillis() / 1000);
        return result;
    }

    /**
     * Returns 0 for a 16-byte key, -4007 for null and -4008 for any other length.
     */
    public static int checkKeyLength(byte[] key) {
        int errorCode = 0;
        if (key == null) {
            return -4007;
        }
        if (key.length != 16) {
            errorCode = -4008;
        }
        return errorCode;
    }

    /**
     * Index 100 is reserved for the default application. Other indexes are matched against each
     * entry's stored index, not its position in the table. It returns null when nothing matches.
     */
    public CodeDefinition getApplication(int applicationIndex) {
        if (applicationIndex == 100) {
            return this.defaultApplication;
        }
        for (int i = 0; i < this.applicationCount; i++) {
            CodeDefinition currentApplication = this.applications[i];
            if (currentApplication.index == applicationIndex) {
                return currentApplication;
            }
        }
        return null;
    }

    /**
     * Chooses the cipher key that protects the stored application keys. It is either the caller's
     * 16-byte encryption key or a key derived from the password by PinValidator.
     */
    static PinValidator.KeyResponse resolveKey(DigipassActivator agent, String password, byte[] encryptionKey, boolean useEncryptionKey, String platformFingerprint) {
        PinValidator.KeyResponse keyResponse;
        byte[] computedKey;
        if (useEncryptionKey) {
            int result = checkKeyLength(encryptionKey);
            if (result != 0) {
                return new PinValidator.KeyResponse(result, null);
            }
            computedKey = new byte[16];
            // A copy is returned because activateInternal zeroes the cipher key when it finishes,
            // which would otherwise wipe the caller's array.
            System.arraycopy(encryptionKey, 0, computedKey, 0, computedKey.length);
            PinValidator.updateState(agent, null, null, encryptionKey, null);
        } else {
            PinValidator.KeyResponse keyResponse2 = PinValidator.computeResult(password, agent, platformFingerprint);
            if (keyResponse2.getReturnCode() != 0) {
                return keyResponse2;
            }
            computedKey = keyResponse2.key;
        }
        keyResponse = new PinValidator.KeyResponse(0, computedKey);
        return keyResponse;
    }

    /**
     * Checks an activation message before any parsing: null gives -4017, non-hex gives -4019, and
     * a wrong length gives -4018.
     */
    public static int validateActivationCode(String activationMessage) {
        if (activationMessage == null) {
            return -4017;
        }
        if (!UtilitiesSDK.isHexaDecimal(activationMessage)) {
            return -4019;
        }
        // Messages of four characters or fewer, and those whose fourth character reads above 7,
        // use the long-format range. Short messages therefore fail with -4018.
        if (activationMessage.length() <= 4 || ((byte) (activationMessage.charAt(3) - '0')) > 7) {
            if (activationMessage.length() < 205 || activationMessage.length() > 1964) {
                return -4018;
            }
            return 0;
        } else if (activationMessage.length() != 146 && activationMessage.length() != 142 && activationMessage.length() != 166 && activationMessage.length() != 158) {
            return -4018;
        } else {
            return 0;
        }
    }

    /**
     * Returns the header bytes that form the static vector at the start of an activation message.
     * Throws -4018 when the message is shorter than the header it declares.
     */
    public static byte[] getHeaderBytes(String activationMessage) throws DigipassException {
        int staticVectorHexaStringOffset;
        byte staticVectorVersion = (byte) (activationMessage.charAt(3) - '0');
        if (staticVectorVersion >= 8) {
            // the header length is encoded in the third and fourth bytes
            byte[] buff = UtilitiesSDK.hexaToBytes(activationMessage.substring(0, 8));
            // The header length in bytes is the big-endian value in bytes 2 and 3, plus the 4
            // bytes read here. For example, 0x00 0x5B gives 91 + 4 = 95 bytes, which is 190 hex
            // characters.
            staticVectorHexaStringOffset = ((buff[2] & 255) << 8) + (buff[3] & 255) + 4;
        } else {
            // Old versions use a fixed 56-byte header, the same size as the 112-character static
            // vector that activate requires.
            staticVectorHexaStringOffset = 56;
        }
        // The offset counts bytes, so it is doubled to get a length in hex characters.
        if (activationMessage.length() >= staticVectorHexaStringOffset << 1) {
            return UtilitiesSDK.hexaToBytes(activationMessage.substring(0, staticVectorHexaStringOffset << 1));
        }
        throw new DigipassException(-4018);
    }

    /**
     * Treats the last character as a check digit over the rest. letters selects the hex alphabet;
     * otherwise the decimal one is used.
     */
    private static boolean checkChecksum(String activationCode, boolean letters) {
        char check = activationCode.charAt(activationCode.length() - 1);
        String verifyPart = activationCode.substring(0, activationCode.length() - 1);
        return check == (char) computeCheckDigit(verifyPart.getBytes(), verifyPart.length(), !letters);
    }

    /**
     * Hex-decodes a slice of the code, decrypts it with the given padding mode, and returns the
     * result as hex. Both intermediate arrays are zeroed.
     */
    private static String decryptSegment(String activationCode, byte[] key, byte padding, int offset, int length) {
        byte[] diversifierInput = UtilitiesSDK.hexaToBytes(activationCode.substring(offset, offset + length));
        byte[] buff = UtilitiesSDK.decrypt((byte) 2, padding, key, null, diversifierInput).getOutputData();
        String decrypted = UtilitiesSDK.bytesToHexa(buff);
        UtilitiesSDK.resetBytesArray(diversifierInput);
        UtilitiesSDK.resetBytesArray(buff);
        return decrypted;
    }

    /**
     * Decrypts the encoded event counter text. The text has one hex length digit per counter,
     * followed by encrypted hex data. The result keeps the same length-digits-then-values layout,
     * now in plain form. An empty input gives code 0 with null data.
     */
    private static DecodeResult decodeDataFields(DigipassActivator agent, String encodedDataFields, byte[] key, boolean forAccount2) {
        String dataFields = null;
        if (!UtilitiesSDK.isNullOrEmpty(encodedDataFields)) {
            byte encodedLength = 0;
            // For the dpPlus account, exactly one counter is expected; otherwise there is one for
            // each enabled, event-based application without dpPlus.
            if (forAccount2) {
                encodedLength = 1;
            } else {
                CodeDefinition[] applications = agent.getApplications();
                for (int i = 0; i < agent.applicationCount; i++) {
                    CodeDefinition currentApplication = applications[i];
                    if (currentApplication.enabled && !currentApplication.dpPlus && currentApplication.properties.eventBased) {
                        encodedLength = (byte) (encodedLength + 1);
                    }
                }
            }
            // The text must at least hold the length digits.
            if (encodedDataFields.length() < encodedLength) {
                return new DecodeResult(-4020);
            }
            String encodedLength2 = encodedDataFields.substring(0, encodedLength);
            String rawDataFieldsToDecrypt = encodedDataFields.substring(encodedLength);
            // An odd number of hex digits gets a trailing "0" so it can be decoded, and the extra
            // digit is cut from the plain text later.
            boolean isOdd2 = rawDataFieldsToDecrypt.length() % 2 != 0;
            byte[] diversifierInput2 = UtilitiesSDK.hexaToBytes(isOdd2 ? rawDataFieldsToDecrypt + "0" : rawDataFieldsToDecrypt);
            // Version 7 and below require exactly 32 bytes of encrypted data.
            if (agent.properties.version <= 7 && diversifierInput2.length != 32) {
                UtilitiesSDK.resetBytesArray(diversifierInput2);
                return new DecodeResult(-4020);
            }
            // Version 7 and below decrypt with mode 2, and newer versions with mode 3.
            byte cryptAlgorithm = agent.properties.version <= 7 ? (byte) 2 : (byte) 3;
            byte[] buff = UtilitiesSDK.decrypt((byte) 2, cryptAlgorithm, key, null, diversifierInput2).getOutputData();
            String decryptedDataFields = UtilitiesSDK.bytesToHexa(buff);
            if (isOdd2) {
                decryptedDataFields = decryptedDataFields.substring(0, decryptedDataFields.length() - 1);
            }
            // Seeding the buffer with the length digits keeps the layout that storeEventCounters
            // reads.
            StringBuffer sb = new StringBuffer(encodedLength2);
            int j = 0;
            for (int i2 = 0; i2 < encodedLength; i2++) {
                // Each length is a single hex digit, so one value spans at most 15 characters.
                int dataFieldLength = Integer.parseInt("" + encodedLength2.charAt(i2), 16);
                if (dataFieldLength + j > decryptedDataFields.length()) {
                    UtilitiesSDK.resetBytesArray(diversifierInput2);
                    UtilitiesSDK.resetBytesArray(buff);
                    // If the lengths run past the data, version 7 and below fall back to the
                    // original encoded text with code 0; newer versions fail with -4020.
                    return agent.properties.version <= 7 ? new DecodeResult(0, encodedDataFields) : new DecodeResult(-4020);
                }
                sb.append(decryptedDataFields.substring(j, j + dataFieldLength));
                j += dataFieldLength;
            }
            dataFields = sb.toString();
            UtilitiesSDK.resetBytesArray(diversifierInput2);
            UtilitiesSDK.resetBytesArray(buff);
        }
        return new DecodeResult(0, dataFields);
    }

    /**
     * Maps a return code to a fixed English message. Codes not listed give "Unknown error code".
     */
    public static String getErrorMessage(int errorCode) {
        String errorMessage;
        switch (errorCode) {
            case -4999:
                errorMessage = "Unknown error: occurs when an unmanaged exception is raised";
                break;
            case -4085:
                errorMessage = "The protection type is not supported";
                break;
            case -4084:
                errorMessage = "The secure channel message body format is incorrect";
                break;
            case -4083:
                errorMessage = "The secure channel message body length is incorrect";
                break;
            case -4082:
                errorMessage = "The secure channel message body is null or empty";
                break;
            case -4081:
                errorMessage = "The score value must be between 0 and 7";
                break;
            case -4080:
                errorMessage = "The Client Score feature is disabled";
                break;
            case -4079:
                errorMessage = "The secure channel is disabled in the DIGIPASS settings";
                break;
            case -4078:
                errorMessage = "The multi-device activation is enabled in the DIGIPASS settings";
                break;
            case -4077:
                errorMessage = "The secure channel message is not dedicated to the current DIGIPASS";
                break;
            case -4076:
                errorMessage = "The DIGIPASS license is incorrect";
                break;
            case -4075:
                errorMessage = "The multi-device activation is disabled in the DIGIPASS settings";
                break;
            case -4074:
                errorMessage = "The platform activation key is invalid because it cannot be validated against its checksum";
                break;
            case -4073:
                errorMessage = "The static vector contained in the secure channel message is not equal to the one provided as parameter";
                break;
            case -4072:
                errorMessage = "The jailbreak status is invalid";
                break;
            case -4071:
                errorMessage = "The signature of the secure channel message is invalid";
                break;
            case -4070:
                errorMessage = "The secure channel message type is incorrect";
                break;
            case -4069:
                errorMessage = "The secure channel message length is incorrect";
                break;
            case -4068:
                errorMessage = "The secure channel message format is incorrect";
                break;
            case -4067:
                errorMessage = "The secure channel message is null";
                break;
            case -4066:
                errorMessage = "The DIGIPASS is not password protected";
                break;
            case -4065:
                errorMessage = "The data fields are not contiguous";
                break;
            case -4064:
                errorMessage = "The platform fingerprint is not defined";
                break;
            case -4063:
                errorMessage = "The token derivation is not supported";
                break;
            case -4059:
                errorMessage = "The initial vector length is incorrect";
                break;
            case -4056:
                errorMessage = "The input data length is incorrect";
                break;
            case -4055:
                errorMessage = "The input data is null";
                break;
            case -4054:
                errorMessage = "The key length is incorrect";
                break;
            case -4053:
                errorMessage = "The key is null";
                break;
            case -4052:
                errorMessage = "The crypto mode is invalid";
                break;
            case -4051:
                errorMessage = "The crypto mechanism is invalid";
                break;
            case -4045:
                errorMessage = "The server public key length is incorrect";
                break;
            case -4044:
                errorMessage = "One of the data fields to sign contains invalid characters";
                break;
            case -4039:
                errorMessage = "One of the data fields to sign length is incorrect";
                break;
            case -4038:
                errorMessage = "One of the data fields to sign is null";
                break;
            case -4037:
                errorMessage = "The number of data fields to sign is invalid";
                break;
            case -4036:
                errorMessage = "The data fields array is null";
                break;
            case -4035:
                errorMessage = "The challenge length is incorrect";
                break;
            case -4034:
                errorMessage = "The challenge is null";
                break;
            case -4033:
                errorMessage = "The crypto application is disabled";
                break;
            case -4032:
                errorMessage = "The crypto application index is invalid";
                break;
            case -4031:
                errorMessage = "The DIGIPASS status is invalid (not activated or locked)";
                break;
            case -4030:
                errorMessage = "The application is locked after too many tries with a wrong password";
                break;
            case -4029:
                errorMessage = "The password cannot be validated";
                break;
            case -4028:
                errorMessage = "The password is weak";
                break;
            case -4027:
                errorMessage = "The password is too long";
                break;
            case -4026:
                errorMessage = "The password is too short";
                break;
            case -4025:
                errorMessage = "The password is null";
                break;
            case -4024:
                errorMessage = "The application has been locked in a reactivation case";
                break;
            case -4023:
                errorMessage = "The activation code is invalid";
                break;
            case -4022:
                errorMessage = "The cumulative size of the activation password and the nonce is too high (limit: 512 bytes)";
                break;
            case -4021:
                errorMessage = "The XERC format is incorrect";
                break;
            case -4020:
                errorMessage = "The XERC length is incorrect";
                break;
            case -4019:
                errorMessage = "The XFAD format is incorrect";
                break;
            case -4018:
                errorMessage = "The XFAD length is incorrect";
                break;
            case -4017:
                errorMessage = "The XFAD is null";
                break;
            case -4016:
                errorMessage = "The event reactivation counter is invalid";
                break;
            case -4015:
                errorMessage = "The event reactivation counter format is incorrect";
                break;
            case -4014:
                errorMessage = "The event reactivation counter length is incorrect";
                break;
            case -4013:
                errorMessage = "The activation code format is incorrect";
                break;
            case -4012:
                errorMessage = "The activation code length is incorrect";
                break;
            case -4011:
                errorMessage = "The activation code is null";
                break;
            case -4010:
                errorMessage = "The serial number suffix length is incorrect";
                break;
            case -4009:
                errorMessage = "The serial number suffix is null";
                break;
            case -4008:
                errorMessage = "The encryption key length is incorrect";
                break;
            case -4007:
                errorMessage = "The encryption key is null";
                break;
            case -4006:
                errorMessage = "The dynamic vector format is incorrect ";
                break;
            case -4005:
                errorMessage = "The dynamic vector length is incorrect";
                break;
            case -4004:
                errorMessage = "The dynamic vector is null";
                break;
            case -4003:
                errorMessage = "The static vector format is incorrect";
                break;
            case -4002:
                errorMessage = "The static vector length is incorrect";
                break;
            case -4001:
                errorMessage = "The static vector is null";
                break;
            case 0:
                errorMessage = "Operation successful";
                break;
            default:
                errorMessage = "Unknown error code";
                break;
        }
        return errorMessage;
    }

    /**
     * Computes one check character over length hex characters, using base 10 or 16 with modulus p
     * + 1. For example, decimal "12": d starts at 10. '1' gives 11, reduced to 1, doubled to 2.
     * '2' gives 4, doubled to 8. The result is 11 - 8 = 3, so it returns '3'.
     */
    public static byte computeCheckDigit(byte[] raw, int length, boolean decimalOnly) {
        if (raw == null || raw.length < length) {
            // -1 signals a short buffer or, inside the loop, a character that hexCharToNibble
            // rejects.
            return (byte) -1;
        }
        byte p = decimalOnly ? (byte) 10 : (byte) 16;
        byte m = (byte) (p + 1);
        byte d = p;
        for (int i = 0; i < length; i++) {
            byte nibble = OcraGenerator.CryptoHelper.hexCharToNibble(raw[i]);
            if (nibble < 0) {
                return (byte) -1;
            }
            // Each step keeps du in 1..p and d in 1..p, so m - d always falls in 1..p.
            byte du = (byte) (d + nibble);
            if (du > p) {
                du = (byte) (du - p);
            }
            d = (byte) (du << 1);
            if (d > m) {
                d = (byte) (d - m);
            }
        }
        // A result equal to p folds to 0, so the digit stays in 0..p-1.
        int cd = (byte) (m - d);
        if (cd == p) {
            cd = 0;
        }
        // Digits 0 to 9 become '0' to '9', and 10 to 15 become 'A' to 'F'.
        return cd < 10 ? (byte) (cd + 48) : (byte) (cd + 65 - 10);
    }

    /**
     * Sorts an application by its data fields. No fields gives 1. A single fixed-length field, or
     * the fixedChallenge flag, gives 2. A first field with minimum length 0 and no data field
     * flags gives 4. Anything else gives 3.
     */
    public static byte classifyApplication(CodeDefinition currentApplication) {
        if (currentApplication.dataFieldNumber == 0) {
            return (byte) 1;
        }
        // Since && binds tighter than ||, fixedChallenge alone is enough for kind 2.
        if (currentApplication.dataFieldNumber == 1 && currentApplication.minLengths[0] == currentApplication.maxLengths[0] || currentApplication.properties.fixedChallenge) {
            return (byte) 2;
        }
        if (currentApplication.dataFieldNumber > 0 && currentApplication.minLengths[0] == 0 && currentApplication.properties.dataFieldFlags == 0L) {
            return (byte) 4;
        }
        return (byte) 3;
    }

    /**
     * The extended mode flag gives kind 5. Some listed codeword values give kinds 1 to 3. All
     * other applications fall back to classifyApplication.
     */
    public static byte getApplicationKind(CodeDefinition currentApplication) {
        if (currentApplication.properties.extendedMode) {
            return (byte) 5;
        }
        // The codeword is compared with bit 25 cleared, so that bit does not change the result.
        long codewordAsInt = (~33554432) & OcraGenerator.CryptoHelper.bytesToUnsignedInt(currentApplication.properties.codeword);
        if (codewordAsInt == 20992 || codewordAsInt == 59393) {
            return (byte) 1;
        }
        if (codewordAsInt == 255 || codewordAsInt == 721104) {
            return (byte) 2;
        }
        if (codewordAsInt == 1037056 || codewordAsInt == 458752 || codewordAsInt == 479232 || codewordAsInt == 196608 || codewordAsInt == 217088 || codewordAsInt == 5439488 || codewordAsInt == 6311936) {
            return (byte) 3;
        }
        return classifyApplication(currentApplication);
    }

    /**
     * True only when flagTag16 is set, at least one application belongs to the chosen account, and
     * every such application passes. To pass, its kind must be 1 to 4, ECC must be off,
     * showTimeDigit must be off, and derivable must be set. The first failing application returns
     * false at once.
     */
    public static boolean hasDerivableApplication(DigipassActivator agent, boolean secondAccount) {
        boolean result = false;
        if (agent.properties.flagTag16) {
            CodeDefinition[] applications = agent.getApplications();
            result = false;
            for (int i = 0; i < agent.applicationCount; i++) {
                CodeDefinition currentApplication = applications[i];
                if ((secondAccount && currentApplication.dpPlus) || (!secondAccount && !currentApplication.dpPlus)) {
                    byte applicationKind = getApplicationKind(currentApplication);
                    // Kind 5, from extended mode, is the only kind excluded here.
                    boolean isValidKindWithNoEcc = (applicationKind == 1 | applicationKind == 2 | applicationKind == 4) | (applicationKind == 3);
                    if (isValidKindWithNoEcc) {
                        isValidKindWithNoEcc = !currentApplication.properties.eccEnabled;
                    }
                    if (isValidKindWithNoEcc) {
                        isValidKindWithNoEcc = !currentApplication.properties.showTimeDigit && currentApplication.properties.derivable;
                    }
                    result = isValidKindWithNoEcc;
                    if (!result) {
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds a 4-byte token value from the platform fingerprint. It returns null when the
     * fingerprint is empty, or when multi-device activation is off and derivation does not apply.
     * forceDerivation bypasses the derivation conditions.
     */
    public static byte[] deriveTokenValue(DigipassActivator agent, CodeDefinition currentApplication, String platformFingerprint, boolean forceDerivation) {
        byte[] tokenValue;
        boolean hasDerivableApplication = hasDerivableApplication(agent, currentApplication.dpPlus);
        boolean isDerivationSupported = forceDerivation || (agent.state.flagTag58 && hasDerivableApplication);
        // Returns null for an empty platform fingerprint, or when neither multi-device activation nor derivation
        // applies.
        if (UtilitiesSDK.isNullOrEmpty(platformFingerprint) || (!agent.properties.multiDeviceActivationEnabled && !isDerivationSupported)) {
            tokenValue = null;
        } else {
            // Takes the first 4 bytes of hash type 3 of the platform fingerprint as an unsigned 32-bit value.
            long token = OcraGenerator.CryptoHelper.bytesToUnsignedInt(OcraGenerator.CryptoHelper.subArray(UtilitiesSDK.hash((byte) 3, platformFingerprint.getBytes()).getOutputData(), 0, 4));
            if (agent.properties.deviceIdDigitsNumber == 0) {
                // Keeps only the top valueTag62 bits, and 5 bits fewer with multi-device
                // activation. For example, with valueTag62 = 20 and multi-device off, the value is
                // shifted right by 12.
                token >>= (32 - agent.properties.valueTag62) + (agent.properties.multiDeviceActivationEnabled ? 5 : 0);
            }
            if (agent.properties.multiDeviceActivationEnabled) {
                // Those 5 freed low bits hold valueTag63, added after shifting the hash bits back
                // up.
                token = agent.state.valueTag63 + (token << 5);
            }
            if (agent.properties.deviceIdDigitsNumber != 0) {
                // A non-zero digit count reduces the token modulo 10 to that power. For example, 6
                // digits keeps token % 1000000.
                long mod = 1;
                for (int i = 0; i < agent.properties.deviceIdDigitsNumber; i++) {
                    mod *= 10;
                }
                token %= mod;
            }
            tokenValue = OcraGenerator.CryptoHelper.longToBytes4(token);
        }
        return tokenValue;
    }

    /**
     * Encrypts or decrypts one application key with the master key, in mode 2, using an IV built
     * from the serial number. For version 7 and below, encrypted output is forced to DES odd
     * parity so that checkReactivation accepts it later.
     */
    private static byte[] cryptApplicationKey(DigipassActivator agent, byte[] applicationKey, boolean encrypt) {
        byte[] serialBytes = agent.properties.serialNumber.getBytes();
        // The serial must be at least 10 bytes. For example, serial "ABC1234567" gives the IV 'A',
        // 'B', 'C', '1'+'2', '3'+'4', '5'+'6', '6', '7'.
        byte[] iv = {serialBytes[0], serialBytes[1], serialBytes[2], (byte) (serialBytes[3] + serialBytes[4]), (byte) (serialBytes[5] + serialBytes[6]), (byte) (serialBytes[7] + serialBytes[8]), serialBytes[8], serialBytes[9]};
        byte[] encryptedKey;
        if (encrypt) {
            encryptedKey = UtilitiesSDK.encrypt((byte) 2, (byte) 2, agent.properties.masterKey, iv, applicationKey).getOutputData();
            if (agent.properties.version <= 7) {
                DESParameters.setOddParity(encryptedKey);
            }
        } else {
            encryptedKey = UtilitiesSDK.decrypt((byte) 2, (byte) 2, agent.properties.masterKey, iv, applicationKey).getOutputData();
        }
        return encryptedKey;
    }

    /**
     * Confirms that a decrypted key is plausible and updates status. It returns null to let
     * activation continue, or a finished response to stop it. Version 8 and later skip the check
     * and always set status 1.
     */
    private static ActivationResponse checkReactivation(byte[] key, DigipassActivator agent) {
        if (agent.properties.version < 8) {
            // a correctly decrypted DES key has odd parity
            byte[] keyCheckTemp = new byte[key.length];
            System.arraycopy(key, 0, keyCheckTemp, 0, key.length);
            DESParameters.setOddParity(keyCheckTemp);
            // The key is valid only when setting odd parity changes no byte.
            boolean keyValid = true;
            int i = 0;
            while (true) {
                if (i < key.length) {
                    if (key[i] == keyCheckTemp[i]) {
                        i++;
                    } else {
                        keyValid = false;
                        break;
                    }
                } else {
                    break;
                }
            }
            UtilitiesSDK.resetBytesArray(keyCheckTemp);
            if (!keyValid) {
                // A never-activated token and a token with reactivationFatal 0 both reject a bad
                // code with -4023 and change no counters.
                if (agent.isNew()) {
                    return errorResponse(-4023);
                }
                if (agent.properties.reactivationFatal == 0) {
                    return errorResponse(-4023);
                }
                // For example, with 3 attempts left, the count drops to 2 and the response carries
                // -4023, the count 2, and the serialized state, so the decrement is kept.
                if (agent.state.reactivationFatalCounter > 0) {
                    agent.state.reactivationFatalCounter--;
                    return statusResponse(-4023, agent, agent.state.reactivationFatalCounter);
                } else if (agent.properties.penaltyAction == 0) {
                    agent.wipeSecrets();
                    agent.state.status = 2;
                    return statusResponse(-4024, agent, 0);
                } else {
                    // With any other penalty action, status becomes 3 and activation continues.
                    // Because isActivated is then false, the second key is never computed.
                    agent.state.status = 3;
                    return null;
                }
            }
        }
        agent.state.status = 1;
        return null;
    }

    /**
     * Parses the decrypted counter text and raises stored event counters. The text has one hex
     * length digit per event-based, enabled application of the chosen account, in table order,
     * followed by the hex counter values. For example, "23" + "0A" + "1F4" gives 10 and 500.
     */
    private static int storeEventCounters(String encodedEventCounters, DigipassActivator agent, boolean hasDerivationInput, boolean forAccount2) {
        if (UtilitiesSDK.isNullOrEmpty(encodedEventCounters)) {
            return 0;
        }
        int eventCountersNumber = 0;
        byte[] eventCountersIds = new byte[8];
        CodeDefinition[] applications = agent.getApplications();
        for (int i = 0; i < agent.applicationCount; i++) {
            CodeDefinition currentApplication = applications[i];
            if (currentApplication.enabled && currentApplication.properties.eventBased && ((forAccount2 && currentApplication.dpPlus) || (!forAccount2 && !currentApplication.dpPlus))) {
                // The ids array has eight entries, the same as the applications table, so it
                // cannot hold more ids than there are applications.
                eventCountersIds[eventCountersNumber] = currentApplication.index;
                eventCountersNumber = (byte) (eventCountersNumber + 1);
            }
        }
        // Text shorter than the number of length digits gives -4014.
        if (encodedEventCounters.length() < eventCountersNumber) {
            return -4014;
        }
        String encodedEventCountersLength = encodedEventCounters.substring(0, eventCountersNumber);
        String rawEventCounters = encodedEventCounters.substring(eventCountersNumber);
        int j = 0;
        for (int i2 = 0; i2 < eventCountersNumber; i2++) {
            int eventCounterLength = Integer.parseInt("" + encodedEventCountersLength.charAt(i2), 16);
            if (eventCounterLength + j > rawEventCounters.length()) {
                // Truncated values are ignored for version 7 and below when derivation input was
                // used; otherwise they give -4014.
                return agent.properties.version <= 7 && hasDerivationInput ? 0 : -4014;
            }
            String rawEventCounter = rawEventCounters.substring(j, j + eventCounterLength);
            byte eventCounterId = eventCountersIds[i2];
            long reactivationCounter = Long.parseLong(rawEventCounter, 16);
            // Counters only move forward; a smaller value in the code leaves the stored counter as
            // it is.
            if (reactivationCounter > agent.getApplication(eventCounterId).eventCounter) {
                agent.getApplication(eventCounterId).eventCounter = reactivationCounter;
            }
            j += eventCounterLength;
        }
        return 0;
    }

    /**
     * Public activation from a single activation message. It splits the message into header,
     * serial suffix and activation code, then runs activateInternal with the given nonce.
     */
    public static ActivationResponse activateFromCode(String xfad, String reactivationCode, String activationPassword, String nonce, String password, byte[] encryptionKey, boolean useEncryptionKey, boolean dpPlus, String platformFingerprint, byte[] dynamicVector) {
        try {
            ActivationCodeParts result = parseActivationCode(xfad, activationPassword, nonce, dynamicVector);
            if (result.code != 0) {
                return errorResponse(result.code);
            }
            // prefix is the 7-character serial suffix and suffix is the rest of the message, the
            // activation code.
            return activateInternal(result.prefix, result.suffix, reactivationCode, activationPassword, nonce, password, encryptionKey, useEncryptionKey, dpPlus, platformFingerprint, result.bytes, dynamicVector);
        } catch (DigipassException e) {
            return errorResponse(e.getErrorCode());
        } catch (Exception exc) {
            Logger.logError("Unknown error", exc);
            return fatalResponse(-4999, exc);
        }
    }

    /**
     * Validates the message, the dynamic vector length and the combined password and nonce length.
     * It then splits the message into header bytes, serial suffix and activation code. Any failure
     * is returned as a code with no parts.
     */
    private static ActivationCodeParts parseActivationCode(String activationMessage, String activationPassword, String nonce, byte[] dynamicVector) {
        int serialStart;
        int serialStep;
        int validation = validateActivationCode(activationMessage);
        if (validation == 0) {
            if (((byte) (activationMessage.charAt(3) - '0')) > 7) {
                if (dynamicVector != null && (dynamicVector.length < 80 || dynamicVector.length > 300)) {
                    validation = -4005;
                }
            } else if (dynamicVector != null && dynamicVector.length != 56) {
                validation = -4005;
            }
            // Unlike activate, this path counts the nonce together with the activation password
            // against the 512 limit.
            if (validation == 0 && (UtilitiesSDK.isNullOrEmpty(activationPassword) ? 0 : activationPassword.length()) + (UtilitiesSDK.isNullOrEmpty(nonce) ? 0 : nonce.length()) > 512) {
                validation = -4022;
            }
        }
        if (validation != 0) {
            return new ActivationCodeParts(validation);
        }
        try {
            byte[] buff = getHeaderBytes(activationMessage);
            // An old-version header stores the suffix across 14 characters, one real character in
            // every second place; newer headers store it as 7 characters in a row.
            if (buff[1] <= 7) {
                serialStart = 1;
                serialStep = 2;
            } else {
                serialStart = 0;
                serialStep = 1;
            }
            int headerLength = buff.length << 1;
            int encryptedSerialLength = 7 * serialStep;
            if (activationMessage.length() < headerLength + encryptedSerialLength) {
                throw new DigipassException(-4018);
            }
            // the serial number suffix follows the header, one character out of each step
            String encryptedSerialPart = activationMessage.substring(headerLength, headerLength + encryptedSerialLength);
            StringBuffer encryptedSerialNumberSuffix = new StringBuffer();
            int j = 0;
            // With start 1 and step 2, characters 1, 3, 5, 7, 9, 11 and 13 of the 14-character
            // part are taken.
            while (j < encryptedSerialLength) {
                encryptedSerialNumberSuffix.append(encryptedSerialPart.charAt(j + serialStart));
                j += serialStep;
            }
            String encryptedSerialNumberSuffix2 = encryptedSerialNumberSuffix.toString();
            // Equal to the header length in hex plus the suffix part. For an old version this is
            // 112 + 14 = 126.
            int activationCodeOffset = ((buff[1] <= 7 ? 2 : 1) * 7) + (buff.length << 1);
            if (activationMessage.length() < activationCodeOffset) {
                throw new DigipassException(-4018);
            }
            String activationCode = activationMessage.substring(activationCodeOffset);
            return new ActivationCodeParts(validation, buff, encryptedSerialNumberSuffix2, activationCode);
        } catch (DigipassException dpe) {
            return new ActivationCodeParts(dpe.getErrorCode());
        }
    }

    /**
     * Error response with no state attached.
     */
    private static ActivationResponse errorResponse(int errorCode) {
        return new ActivationResponse(errorCode);
    }

    /**
     * Always reports -4999 and keeps the cause.
     */
    private static ActivationResponse fatalResponse(int errorCode, Throwable cause) {
        return new ActivationResponse(-4999, cause);
    }

    /**
     * Serializes the agent in its current form, including whatever wipeSecrets has already zeroed.
     */
    private static ActivationResponse statusResponse(int errorCode, DigipassActivator agent, int counter) {
        return new ActivationResponse(errorCode, agent.state.status, PacketCodec.serialize(agent), counter);
    }

    /**
     * Result of validating and hex-decoding the static vector in activate. bytes is set only when
     * code is 0.
     */
    static final class ParsedInput {
        byte[] bytes;
        int code;

        public ParsedInput(int code) {
            this(code, null);
        }

        public ParsedInput(int code, byte[] bytes) {
            this.code = code;
            this.bytes = bytes;
        }
    }

    /**
     * Carries the packed activation code as serialPart and the reactivation data as dataPart.
     * activateInternal clears both references when it finishes.
     */
    static final class ActivationPair {
        String dataPart;
        String serialPart;

        public ActivationPair(String serialPart, String dataPart) {
            this.serialPart = serialPart;
            this.dataPart = dataPart;
        }
    }

    /**
     * firstKey is the hex key material and secondKey the encoded event counter text. Both are null
     * when code is non-zero.
     */
    static final class DerivedKeys {
        int code;
        String firstKey;
        String secondKey;

        public DerivedKeys(int code) {
            this(code, null, null);
        }

        public DerivedKeys(int code, String firstKey, String secondKey) {
            this.code = code;
            this.firstKey = firstKey;
            this.secondKey = secondKey;
        }
    }

    /**
     * Result of decodeDataFields; data may be null when there was no input.
     */
    static final class DecodeResult {
        int code;
        String data;

        /**
         * Records -4020 whatever code is passed; -4020 is also the only code its callers pass.
         */
        public DecodeResult(int code) {
            this(-4020, null);
        }

        public DecodeResult(int code, String data) {
            this.code = code;
            this.data = data;
        }
    }

    /**
     * Result of parseActivationCode: the header bytes, the serial suffix as prefix, and the
     * activation code as suffix.
     */
    static final class ActivationCodeParts {
        int code;
        byte[] bytes;
        String prefix;
        String suffix;

        public ActivationCodeParts(int code) {
            this(code, null, null, null);
        }

        public ActivationCodeParts(int code, byte[] bytes, String prefix, String suffix) {
            this.code = code;
            this.bytes = bytes;
            this.prefix = prefix;
            this.suffix = suffix;
        }
    }
}
