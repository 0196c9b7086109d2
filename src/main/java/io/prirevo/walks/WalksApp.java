/*
 * Extends PluginLoaderActivity, adding only a no-argument constructor that calls its parent's.
 */
package io.prirevo.walks;

import io.prirevo.android.PluginLoaderActivity;

public class WalksApp extends PluginLoaderActivity {

    public WalksApp() {
        super();
    }
}
