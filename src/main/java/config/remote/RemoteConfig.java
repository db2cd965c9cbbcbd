package config.remote;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/** A thin name over the Remote Config stand-in (issue 5). */
public final class RemoteConfig {
    private static final RemoteConfig INSTANCE = new RemoteConfig();

    public static RemoteConfig getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled(String key) {
        return FirebaseRemoteConfig.getInstance().getBoolean(key);
    }
}
