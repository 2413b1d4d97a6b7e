/*
 * Records whether the advertising load and show calls have happened and turns this into diagnostic
 * text: a summary block and recommendations. loadContent and showContent only set flags, which the
 * two report methods read later.
 */
package games.my.mrgs.advertising.internal;

import games.my.mrgs.internal.integration.DiagnosticInfo;

@SuppressWarnings("SameReturnValue")
final class AdsDiagnostic extends DiagnosticInfo {

    private boolean isLoadContentCalled;
    private boolean isShowContentCalled;

    private AdsDiagnostic() {}

    public void loadContent() {
        isLoadContentCalled = true;
    }

    public void showContent() {
        isShowContentCalled = true;
    }

    @Override
    public String getIntegrationResult() {
        // isEnabled is printed as a constant true; only the two call flags vary.
        return "MRGSAdvertising{\n" +
                "\tisEnabled: " + true + "\n" +
                "\tisLoadContentCalled: " + isLoadContentCalled + "\n" +
                "\tisShowContentCalled: " + isShowContentCalled + "\n" +
                "}";
    }

    @Override
    public String getRecommendations() {
        // The result stays empty when both calls or neither call was seen. A message is added only
        // when exactly one of the two calls was seen.
        String result = "";

        if (isShowContentCalled && !isLoadContentCalled) {
            result += "Only show advertising method call detected. You should call load advertising method before show advertising method.\n";
        }
        if (isLoadContentCalled && !isShowContentCalled) {
            result += "Only load advertising method call was detected. You should call show method to display mrgs advertising.\n";
        }

        return result;
    }
}
