/* Stand-in for the SIP engine's Factory (org.linphone.core): makes the Core. */
package org.linphone.core;

import android.content.Context;

public class Factory {
    private static final Factory INSTANCE = new Factory();

    public static Factory instance() {
        return INSTANCE;
    }

    /**
     * A new Core whose Config is read from the factory file, then from the config file (both
     * optional, ini-style); it stays in memory from then on.
     */
    public Core createCore(String configPath, String factoryConfigPath, Context context) {
        Config config = new Config();
        config.load(factoryConfigPath);
        config.load(configPath);
        return new CoreImpl(config);
    }
}
