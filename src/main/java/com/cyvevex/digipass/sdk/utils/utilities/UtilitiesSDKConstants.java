package com.cyvevex.digipass.sdk.utils.utilities;

/**
 * Marker interface of the classes that use the utilities. Mechanisms (1 DES, 2 triple DES, 3 AES),
 * modes (1 ECB, 2 CBC, 3 CFB, 4 CTR) and hash algorithms (1 MD5, 2 SHA-1, 3 SHA-256) are passed
 * as literals, so no constant is declared here.
 */
public interface UtilitiesSDKConstants {
}
