/*
 * Factory for the COPPA error objects that are reported to result listeners. Each call builds a
 * new MRGSError with a fixed code and message. Codes 0, 1, 3 and 5 are produced here, while
 * CoppaIml uses code 4 when a request fails.
 */
package games.my.mrgs.coppa;

import games.my.mrgs.MRGSError;

@SuppressWarnings("unused")
public abstract class MRGSCOPPAException {

    public static MRGSError unknownError() {
        return new MRGSError(0, "Unknown error");
    }

    public static MRGSError activityNotFound() {
        return new MRGSError(1, "Activity is null");
    }

    public static MRGSError appIdNotSet() {
        return new MRGSError(3, "AppId or AppSecret is not set");
    }

    public static MRGSError userClosed() {
        return new MRGSError(5, "User closed the COPPA dialog");
    }

}
