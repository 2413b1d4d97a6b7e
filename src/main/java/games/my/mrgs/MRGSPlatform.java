package games.my.mrgs;

import androidx.annotation.NonNull;

/** The store/platform the app is built for; stored in settings by platformName. */
public enum MRGSPlatform {
    ANDROID("android"),
    AMAZON("amazon"),
    SAMSUNG("samsung"),
    HUAWEI("huawei"),
    FACEBOOK_CLOUD("facebook_cloud"),
    RSTORE("rstore");

    @NonNull
    public final String platformName;

    MRGSPlatform(@NonNull String platformName) {
        this.platformName = platformName;
    }

    /** Finds a platform by its platformName; throws IllegalArgumentException for any other name. */
    @NonNull
    public static MRGSPlatform from(String name) {
        for (MRGSPlatform platform : values()) {
            if (platform.platformName.equals(name)) {
                return platform;
            }
        }
        throw new IllegalArgumentException("Unknown MRGS platform: " + name);
    }
}
