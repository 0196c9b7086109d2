/*
 * Exposes the SDK to the script engine: building the plugin hands each class in a fixed list, one
 * at a time, to SMFJS.createJSInterface. The two engine callbacks do nothing, so the constructor
 * is where all the work happens.
 */
package com.cyvevex.digipass.sdk.smartfaceplugin;

import android.app.Activity;
import android.content.Intent;

import com.cyvevex.digipass.api.DP4Java;
import com.cyvevex.digipass.api.DigipassOutput;
import com.cyvevex.digipass.managers.VDS_ApplicationError;
import com.cyvevex.digipass.managers.VDS_FADManager;
import com.cyvevex.digipass.managers.VDS_PINManager;
import com.cyvevex.digipass.sdk.models.CodeDefinition;
import com.cyvevex.digipass.sdk.models.PacketCodec;
import com.cyvevex.digipass.sdk.models.SecureChannelMessage;
import com.cyvevex.digipass.sdk.obfuscated.DigipassActivator;
import com.cyvevex.digipass.sdk.obfuscated.OcraGenerator;
import com.cyvevex.digipass.sdk.obfuscated.PinValidator;
import com.cyvevex.digipass.sdk.obfuscated.SecureChannelCrypto;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.DigipassPropertiesResponse;
import com.cyvevex.digipass.sdk.responses.DigipassResponse;
import com.cyvevex.digipass.sdk.responses.GenerateDerivationCodeResponse;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;
import com.cyvevex.digipass.sdk.responses.GenericResponse;
import com.cyvevex.digipass.sdk.responses.ManageApplicationResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelParseResponse;
import com.cyvevex.digipass.sdk.responses.ValidationResponse;
import com.cyvevex.digipass.util.VDS_Crypto;
import com.cyvevex.digipass.util.VDS_Utils;

import io.prirevo.android.SpPluginInterface;
import io.prirevo.plugin.SMFJS;

/**
 * The SDK's plugin, loaded by name by PluginLoaderActivity. Its constructor registers the SDK's
 * entry classes and the result types their methods hand back with the engine; they reach it once
 * SMFJSHandler.initialize() runs.
 */
public class PluginImp implements SpPluginInterface
{
	/**
	 * The constructor registers exactly the classes in this array, in array order. Nested types
	 * are listed on their own, as DigipassPropertiesResponse.Application is. A class left out here
	 * is not registered by this plugin.
	 */
	private static final Class[] entryClasses = {
		DigipassActivator.class, OcraGenerator.class, PinValidator.class, SecureChannelCrypto.class,
		PacketCodec.class, DP4Java.class, VDS_PINManager.class, VDS_FADManager.class,
		VDS_Crypto.class, VDS_Utils.class,
		DigipassResponse.class, ActivationResponse.class, DigipassPropertiesResponse.class,
		DigipassPropertiesResponse.Application.class, GenerateDerivationCodeResponse.class,
		GenerationResponse.class, GenericResponse.class, ManageApplicationResponse.class,
		SecureChannelParseResponse.class, ValidationResponse.class, SecureChannelMessage.class,
		CodeDefinition.class, DigipassOutput.class, VDS_ApplicationError.class};

	/**
	 * The activity argument is not used. Any exception from createJSInterface leaves the
	 * constructor through its throws clause, which stops the loop at the failing class, so later
	 * classes in the array are not registered.
	 */
	public PluginImp(Activity activity) throws Exception
	{
		for (int i = 0; i < entryClasses.length; i++)
			SMFJS.createJSInterface(entryClasses[i]);
	}

	/**
	 * Activity results are ignored by this plugin.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	/**
	 * The native loader and JNI environment handles are not used, because all registration is done
	 * in the constructor.
	 */
	public void initPlugins(long nativeLoader, long jniEnv)
	{
	}
}
