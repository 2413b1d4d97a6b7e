/*
 * Keeps two flags that turn true once the game calls product loading or purchase restoring, and
 * are never cleared. getIntegrationResult prints both inside a brace block, one per tab-indented
 * line.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.internal.integration.DiagnosticInfo;

/** Records whether the game ever loaded products and restored purchases, for the integration report. */
public final class BillingDiagnostic extends DiagnosticInfo {

    private boolean isLoadProductsCalled;
    private boolean isRestoreTransactionsCalled;

    /**
     * Only code inside this class can create an instance.
     */
    private BillingDiagnostic() {
    }

    public void loadProducts() {
        isLoadProductsCalled = true;
    }

    public void restoreTransactions() {
        isRestoreTransactionsCalled = true;
    }

    @Override
    public String getIntegrationResult() {
        return "MRGSBilling{\n"
                + "\tisLoadProductsCalled: " + isLoadProductsCalled + "\n"
                + "\tisRestoreTransactionsCalled: " + isRestoreTransactionsCalled + "\n"
                + "}";
    }
}
