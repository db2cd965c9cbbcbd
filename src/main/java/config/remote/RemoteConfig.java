package config.remote;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/** Reads boolean flags from Firebase Remote Config. */
public final class RemoteConfig {
    private static final RemoteConfig INSTANCE = new RemoteConfig();

    public static RemoteConfig getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled(String key) {
        return FirebaseRemoteConfig.getInstance().getBoolean(key);
    }
}
