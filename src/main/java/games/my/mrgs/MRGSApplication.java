package games.my.mrgs;

import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGSApplicationImpl;

/** Facts about the running app: the ids given at init and the package's version. */
public abstract class MRGSApplication {

    public static MRGSApplication getInstance() {
        return MRGSApplicationImpl.getInstance();
    }

    public abstract String getAppId();

    public abstract String getAppSecret();

    public abstract String getApplicationVersion();

    public abstract String getApplicationBuild();

    public abstract String getApplicationBundleName();

    @Nullable
    public abstract String getPackageName();
}
