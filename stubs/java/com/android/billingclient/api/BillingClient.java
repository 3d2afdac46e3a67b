// Stand-in for the Play Billing library's client, which can't be had here. It answers UNPAID: it
// connects, lists the three subscription products the app asks for (each with a one-week free-trial
// offer and a plain base-plan offer), reports no purchases, and a purchase flow always ends as
// USER_CANCELED, never as a purchase. Every callback is posted to the main looper.
//
// For tests only, setReportedPurchases makes purchase queries report the given purchases; nothing
// in the app calls it, and no setting, date or start option reaches it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class BillingClient {

    public static final class ProductType {
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";

        private FeatureType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    private static final int INFINITE_RECURRING = 1;
    private static final int NON_RECURRING = 3;

    /** The subscription products the app asks for (its BillingConstants ids). */
    private static final List<ProductDetails> CATALOG = Arrays.asList(
            subscription("bitcoin_ticker_pro", "1 month", "monthly", "P1M", 1_990_000L, "$1.99"),
            subscription("bitcoin_ticker_pro_6_month", "6 months", "six-monthly", "P6M", 8_990_000L, "$8.99"),
            subscription("bitcoin_ticker_pro_12_month", "12 months", "yearly", "P1Y", 14_990_000L, "$14.99"));

    private static volatile List<Purchase> reportedPurchases = Collections.emptyList();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * For tests only: the purchases that later subscription queries report (null or empty for
     * none, the default). The app never calls this.
     */
    public static void setReportedPurchases(List<Purchase> purchases) {
        reportedPurchases = purchases == null ? Collections.<Purchase>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(purchases));
    }

    /**
     * The context is ignored here; the library's builder needs it to reach the Play billing
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Setup always succeeds here and onBillingServiceDisconnected is never called, while the
     * library calls it when its connection to the Play service drops.
     */
    public void startConnection(BillingClientStateListener listener) {
        post(() -> {
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready) {
            return disconnected();
        }
        return FeatureType.SUBSCRIPTIONS.equals(feature) ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "only subscriptions are supported");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!ready) {
            post(() -> listener.onProductDetailsResponse(disconnected(),
                    new QueryProductDetailsResult(Collections.<ProductDetails>emptyList())));
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            for (ProductDetails details : CATALOG) {
                if (details.getProductId().equals(product.productId)
                        && details.getProductType().equals(product.productType)) {
                    found.add(details);
                }
            }
        }
        post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""),
                new QueryProductDetailsResult(Collections.unmodifiableList(found))));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!ready) {
            post(() -> listener.onQueryPurchasesResponse(disconnected(), Collections.<Purchase>emptyList()));
            return;
        }
        // Any type but SUBS gets an empty list here; the library also reports one-time (in-app)
        // purchases.
        List<Purchase> purchases = ProductType.SUBS.equals(params.productType) ? reportedPurchases
                : Collections.<Purchase>emptyList();
        post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
    }

    /** Returns OK, then reports USER_CANCELED with no purchases to the client's listener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity and params are ignored here; the library opens the Play purchase screen for
        // the chosen offer.
        if (!ready) {
            return disconnected();
        }
        post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                result(BillingResponseCode.USER_CANCELED, "no purchase can be made here"), null));
        return result(BillingResponseCode.OK, "");
    }

    /** OK for the token of a reported purchase, ITEM_NOT_OWNED for any other. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        // The reported purchase is not changed, so its isAcknowledged() stays as the test set it,
        // while the library records the acknowledgement with Play.
        int code = ready ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.SERVICE_DISCONNECTED;
        if (ready) {
            for (Purchase purchase : reportedPurchases) {
                if (params.purchaseToken != null && params.purchaseToken.equals(purchase.getPurchaseToken())) {
                    code = BillingResponseCode.OK;
                }
            }
        }
        final int responseCode = code;
        post(() -> listener.onAcknowledgePurchaseResponse(result(responseCode, "")));
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static ProductDetails subscription(String productId, String length, String basePlanId,
                                               String period, long priceMicros, String price) {
        ProductDetails.PricingPhase recurring =
                new ProductDetails.PricingPhase(0, INFINITE_RECURRING, priceMicros, period, price, "USD");
        ProductDetails.PricingPhase freeWeek =
                new ProductDetails.PricingPhase(1, NON_RECURRING, 0L, "P1W", "Free", "USD");
        ProductDetails.SubscriptionOfferDetails trialOffer = new ProductDetails.SubscriptionOfferDetails(
                basePlanId, "free-trial", productId + ":" + basePlanId + ":free-trial",
                new ProductDetails.PricingPhases(Arrays.asList(freeWeek, recurring)));
        ProductDetails.SubscriptionOfferDetails baseOffer = new ProductDetails.SubscriptionOfferDetails(
                basePlanId, null, productId + ":" + basePlanId,
                new ProductDetails.PricingPhases(Collections.singletonList(recurring)));
        return new ProductDetails(productId, ProductType.SUBS, "Pro, " + length, "Pro, " + length,
                "All Pro features for " + length, Arrays.asList(trialOffer, baseOffer));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        /**
         * Ignored here, and build() does not require it; the library's build() throws
         * IllegalArgumentException when pending purchases were never enabled.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Throws IllegalArgumentException without a listener. */
        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("a PurchasesUpdatedListener is required");
            }
            return new BillingClient(listener);
        }
    }
}
