/*
 * Plugin contract: receives forwarded activity results and is initialised with two native handles.
 */
package io.prirevo.android;

import android.content.Intent;

public interface SpPluginInterface
{
	public void onActivityResult(int requestCode, int resultCode, Intent data);
	
	public void initPlugins(long nativeLoader, long jniEnv);
}
