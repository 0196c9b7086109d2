/*
 * Plugins are appended to the inherited pInterfaceList in list order, each built with this
 * activity as its one constructor argument. The CPU ABI only changes that order: x86 and other
 * devices share the same seven names, with the first two swapped.
 */
package io.prirevo.android;

import android.os.Build;
import android.os.Bundle;

import java.lang.reflect.Constructor;
import java.util.Vector;

/**
 * PluginLoaderActivity extends SpratAndroidActivity and loads the known plugin classes
 * by reflection, registering every one that is present with a single public constructor.
 */

public class PluginLoaderActivity extends SpratAndroidActivity {
	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Build.CPU_ABI is deprecated, hence the suppression above; it holds the primary ABI name.
		String devicePlat = Build.CPU_ABI;
		if(devicePlat.startsWith("x86")){
			String[] currentPlayers = {
					"com.cyvevex.digipass.sdk.smartfaceplugin.PluginImp",
					"com.cyvevex.digipass.sdk.devicebinding.PluginImp",
					"com.cyvevex.digipass.sdk.securestorage.PluginImp",
					"com.facebook.android.smartfaceplugin.PluginImp",
					"com.google.analytic.smartfaceplugin.PluginImp",
					"com.kofax.smartfaceplugin.PluginImp",
					"com.kobil.ast.smartfaceplugin.PluginImp"};
			for(int i=0;i<currentPlayers.length;i++){
				try{
					// An absent class makes forName throw; the catch below then skips it, as it
					// does constructor, argument or cast exceptions, so a missing plugin or one
					// that fails to build drops only that entry.
					Class<?> clazz = Class.forName(currentPlayers[i]);
					Constructor[] c = clazz.getConstructors();
					if(c.length==1){
						// Created only once a qualifying class is found while the list is still
						// null, so it may remain null.
						if(pInterfaceList==null)
							pInterfaceList = new Vector<SpPluginInterface>();	
						if(!c[0].isAccessible())
						{
							c[0].setAccessible(true);
						}
						SpPluginInterface pluginObject = (SpPluginInterface)c[0].newInstance(this);
						pInterfaceList.add(pluginObject);
					}
				}
				catch (Exception e) {
				}
				
			}
		}else{
			// Same names with the first two in the other order.
			String[] currentPlayers = {
					"com.cyvevex.digipass.sdk.devicebinding.PluginImp",
					"com.cyvevex.digipass.sdk.smartfaceplugin.PluginImp",
					"com.cyvevex.digipass.sdk.securestorage.PluginImp",
					"com.facebook.android.smartfaceplugin.PluginImp",
					"com.google.analytic.smartfaceplugin.PluginImp",
					"com.kofax.smartfaceplugin.PluginImp",
					"com.kobil.ast.smartfaceplugin.PluginImp"};
			for(int i=0;i<currentPlayers.length;i++){
				try{
					Class<?> clazz = Class.forName(currentPlayers[i]);
					Constructor[] c = clazz.getConstructors();
					if(c.length==1){
						if(pInterfaceList==null)
							pInterfaceList = new Vector<SpPluginInterface>();	
						if(!c[0].isAccessible())
						{
							c[0].setAccessible(true);
						}
						SpPluginInterface pluginObject = (SpPluginInterface)c[0].newInstance(this);
						pInterfaceList.add(pluginObject);
					}
				}
				catch (Exception e) {
				}
				
			}
		}
	}
}
