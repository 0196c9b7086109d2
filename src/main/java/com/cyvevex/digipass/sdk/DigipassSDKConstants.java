package com.cyvevex.digipass.sdk;

/**
 * Marker interface of the SDK classes. The return codes, statuses and record tags are written as
 * literals at each use, so no constant is declared here.
 */
public interface DigipassSDKConstants {
}
