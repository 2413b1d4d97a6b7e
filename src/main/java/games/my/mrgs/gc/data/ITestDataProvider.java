package games.my.mrgs.gc.data;

/**
 * Whether a provider holds fresh campaign data.
 */
public interface ITestDataProvider {
    boolean isDataAvailable();
}
