package com.gaa.sdk.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the ONEstore in-app purchase SDK's client (the SDK is not served): a store with no
 * paid purchase, for runs and tests. It holds the products that its caller gives it
 * ({@link #addProduct}) and the purchases made; it answers at once, on the caller's thread.
 * <ul>
 * <li>a purchase flow ends unpaid: the listener gets code 1 (the player left without paying).
 * The store has no payment screen; only tests (code of this package under src/test) set
 * {@link #payment}, which pays;</li>
 * <li>purchase queries answer the purchases it holds of the type asked ("inapp" or
 * "subscription"); consume removes one, acknowledge marks it;</li>
 * <li>product queries answer the held products among the ids asked.</li>
 * </ul>
 * The connection always succeeds; the store info is the stand-in's market code.
 */
public class PurchaseClient {
    /** Pays for a purchase flow and gives the purchase made, or null to leave it unpaid. */
    interface Payment {
        PurchaseData pay(PurchaseFlowParams params, ProductDetail product);
    }

    /** Set by tests only: there is no payment in this store. */
    static volatile Payment payment;

    private static final int OK = 0;
    private static final int NOT_PAID = 1;
    private static final int REFUSED = 3;
    private static final Map<String, ProductDetail> PRODUCTS = new ConcurrentHashMap<>();
    private static final List<PurchaseData> PURCHASES = new CopyOnWriteArrayList<>();

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private PurchaseClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** The stand-in's own member: puts a product in the store's catalogue. */
    public static void addProduct(ProductDetail product) {
        PRODUCTS.put(product.getProductId(), product);
    }

    /** The stand-in's own member: empties the catalogue and the purchases. */
    public static void clearStore() {
        PRODUCTS.clear();
        PURCHASES.clear();
    }

    static void hold(PurchaseData purchase) {
        PURCHASES.add(purchase);
    }

    static String newOrderId() {
        return "ONESTORE-STANDIN." + UUID.randomUUID();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public PurchaseClient build() {
            return new PurchaseClient(listener);
        }
    }

    public interface StoreInfoListener {
        void onStoreInfoResponse(IapResult iapResult, String storeCode);
    }

    public interface IapResultListener {
        void onResponse(IapResult iapResult);
    }

    public interface QueryPurchasesListener {
        void onPurchasesResponse(IapResult iapResult, List<PurchaseData> purchases);
    }

    public interface ProductDetailsListener {
        void onProductDetailsResponse(IapResult iapResult, List<ProductDetail> productDetails);
    }

    public interface ConsumeListener {
        void onConsumeResponse(IapResult iapResult, PurchaseData purchaseData);
    }

    public interface AcknowledgeListener {
        void onAcknowledgeResponse(IapResult iapResult, PurchaseData purchaseData);
    }

    public void startConnection(PurchaseClientStateListener stateListener) {
        ready = true;
        stateListener.onSetupFinished(new IapResult(OK, "connected"));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void getStoreInfoAsync(StoreInfoListener storeInfoListener) {
        storeInfoListener.onStoreInfoResponse(new IapResult(OK, ""), "MKT_STAND_IN");
    }

    /** The store app is there and up to date. */
    public void launchUpdateOrInstallFlow(Activity activity, IapResultListener resultListener) {
        resultListener.onResponse(new IapResult(OK, "up to date"));
    }

    /** Opens the store's subscription list (a view intent of the stand-in's own scheme). */
    public void launchManageSubscription(Activity activity, SubscriptionParams params) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("onestore-standin://subscriptions")));
    }

    public void launchPurchaseFlow(Activity activity, PurchaseFlowParams params) {
        ProductDetail product = PRODUCTS.get(String.valueOf(params.productId));
        if (product == null) {
            listener.onPurchasesUpdated(new IapResult(REFUSED, "no such product: " + params.productId), null);
            return;
        }
        Payment paid = payment;
        PurchaseData purchase = paid != null ? paid.pay(params, product) : null;
        if (purchase == null) {
            listener.onPurchasesUpdated(new IapResult(NOT_PAID, "purchase not paid"), null);
            return;
        }
        hold(purchase);
        listener.onPurchasesUpdated(new IapResult(OK, "paid"), Collections.singletonList(purchase));
    }

    public void queryPurchasesAsync(String productType, QueryPurchasesListener queryListener) {
        if (!"inapp".equals(productType) && !"subscription".equals(productType)) {
            queryListener.onPurchasesResponse(new IapResult(REFUSED, "unknown product type: " + productType), null);
            return;
        }
        List<PurchaseData> held = new ArrayList<>();
        for (PurchaseData purchase : PURCHASES) {
            if (productType.equals(purchase.getProductType())) {
                held.add(purchase);
            }
        }
        queryListener.onPurchasesResponse(new IapResult(OK, ""), held);
    }

    public void queryProductDetailsAsync(ProductDetailsParams params, ProductDetailsListener detailsListener) {
        List<ProductDetail> details = new ArrayList<>();
        for (String id : params.productIds) {
            ProductDetail product = PRODUCTS.get(id);
            if (product != null && ("all".equals(params.productType) || product.getType().equals(params.productType))) {
                details.add(product);
            }
        }
        detailsListener.onProductDetailsResponse(new IapResult(OK, ""), details);
    }

    public void consumeAsync(ConsumeParams params, ConsumeListener consumeListener) {
        boolean held = PURCHASES.remove(params.purchaseData);
        consumeListener.onConsumeResponse(held ? new IapResult(OK, "consumed") : new IapResult(REFUSED, "not held"), params.purchaseData);
    }

    public void acknowledgeAsync(AcknowledgeParams params, AcknowledgeListener acknowledgeListener) {
        boolean held = PURCHASES.contains(params.purchaseData);
        if (held) {
            params.purchaseData.acknowledge();
        }
        acknowledgeListener.onAcknowledgeResponse(held ? new IapResult(OK, "acknowledged") : new IapResult(REFUSED, "not held"), params.purchaseData);
    }
}
