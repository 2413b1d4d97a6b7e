package games.my.mrgs;

import games.my.mrgs.internal.DeviceImpl;
import games.my.mrgs.utils.optional.Consumer;

/** Facts about the device: its SDK id, locale, screen and network. */
public abstract class MRGSDevice {

    public static MRGSDevice getInstance() {
        return DeviceImpl.getInstance();
    }

    /** Hands the device's persistent SDK id (generated once) to the callback. */
    public abstract void getOpenUDID(Consumer<String> callback);

    public abstract String getCountry();

    public abstract String getLanguage();

    /** 0 when offline, 1 on Wi-Fi, 2 on another network. */
    public abstract int getReachability();

    public abstract int getScreenWidth();

    public abstract int getScreenHeight();

    public abstract int getApplicationWidth();

    public abstract int getApplicationHeight();

    /** Graphics adapter facts, built with GraphicsInfoImpl's builder. */
    public abstract static class GraphicsInfo {

        public GraphicsInfo() {
        }

        public abstract String getId();

        public abstract String getName();

        public abstract String getType();

        public abstract String getVendor();

        public abstract String getVendorId();

        public abstract String getVersion();

        public abstract String getMemorySize();

        public abstract Boolean isMultiThreaded();

        public abstract String getShaderLevel();

        public interface Builder {
            Builder setId(String id);

            Builder setName(String name);

            Builder setType(String type);

            Builder setVendor(String vendor);

            Builder setVendorId(String vendorId);

            Builder setVersion(String version);

            Builder setMemorySize(String memorySize);

            Builder setMultiThreaded(Boolean multiThreaded);

            Builder setShaderLevel(String shaderLevel);

            GraphicsInfo build();
        }
    }
}
