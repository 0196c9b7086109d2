package com.cyvevex.digipass.sdk.models;

/**
 * Marker interface of the classes that work on the token model.
 */
public interface DigipassModel {
}
