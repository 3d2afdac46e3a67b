/*
 * Wraps the Play Billing client for subscriptions and reports every outcome to a single
 * BillingUpdatesListener given by the activity. The constructor builds the client with this object
 * as its purchase listener and connects at once; a successful setup calls
 * onBillingClientSetupFinished and a failed one calls onBillingError. Product queries, purchase
 * flows and purchase queries go through executeServiceRequest, which runs them at once if
 * mIsServiceConnected is set and otherwise reconnects and runs them on success. Purchase updates
 * from the store trigger a fresh subscription query, and its results are filtered by signature
 * before the listener sees them.
 */
package st.brothas.mtgoxwidget.app.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import st.brothas.mtgoxwidget.app.logger.Logger;

/**
 * Handles the details of the billing implementation.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    private final Logger logger = Logger.getInstance();

    // Is setup done?
    private boolean mIsServiceConnected;
    /**
     * Serves both as the client's context and as the screen the purchase flow is launched from;
     * getContext returns it.
     */
    private final Activity mActivity;
    /**
     * Must be non-null: the constructor's method reference on it throws NullPointerException
     * otherwise, and most callbacks call it without a check.
     */
    private final BillingUpdatesListener mBillingUpdatesListener;

    // Billing client
    private BillingClient mBillingClient;

    /**
     * Listener to the updates that happen when purchases list was updated or consumption of the
     * item was finished
     */
    public interface BillingUpdatesListener {
        /**
         * Runs from the setup callback of the constructor's first connection, and only when that
         * setup returns OK.
         */
        void onBillingClientSetupFinished();

        /**
         * Gets the whole current subscription list after signature filtering, not a delta; the
         * list may be empty.
         */
        void onPurchasesUpdated(List<Purchase> purchases);

        /**
         * Gets the store's answer to an acknowledge sent by sendAcknowledge, whatever its response
         * code.
         */
        void onAcknowledgeResult(BillingResult billingResult);

        /**
         * Called when setup fails, when subscriptions are unsupported, or when the purchase query
         * answers with a non-OK code; no detail is passed.
         */
        void onBillingError();
    }

    /**
     * Creates a new instance of the manager. Upon creation, establishes a connection
     * to Google Play Billing.
     *
     * @param activity       the current Activity
     * @param updatesListener the listener for the notifications received.
     */
    public BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
        Log.d(TAG, "Creating Billing client.");
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        // One-time pending purchases are enabled, and this object becomes the
        // PurchasesUpdatedListener, so the results of launched flows arrive in onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).setListener(this).build();

        Log.d(TAG, "Starting setup.");

        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        startServiceConnection(mBillingUpdatesListener::onBillingClientSetupFinished);
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        result.getDebugMessage();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                Objects.toString(purchase);
            }
        }
        // Neither the result code nor the given list is passed on. Instead all subscriptions are
        // queried again, so the listener gets the full verified list or an error, even after a
        // cancelled or failed flow.
        queryPurchases();
    }

    /**
     * Start a purchase flow
     */
    public void initiatePurchaseFlow(ProductDetails productDetails, ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails) {
        // The offer token picks which of the subscription's offers is bought. The flow's outcome
        // is not returned here; it arrives later through onPurchasesUpdated.
        executeServiceRequest(() -> {
            Log.d(TAG, "Launching in-app purchase flow. ProductDetails = " + productDetails.toString());
            BillingFlowParams.ProductDetailsParams pdp = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .setOfferToken(subscriptionOfferDetails.getOfferToken())
                    .build();
            List<BillingFlowParams.ProductDetailsParams> list = new ArrayList<>();
            list.add(pdp);
            BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(list).build();
            mBillingClient.launchBillingFlow(mActivity, purchaseParams);
        });
    }

    public Context getContext() {
        return mActivity;
    }

    /**
     * Clean up billing manager. Should be called when your Activity is destroyed.
     */
    public void destroy() {
        Log.d(TAG, "Destroying the manager.");

        // The client is ended and nulled only if it reports ready. Once it is nulled, any later
        // method that touches mBillingClient throws NullPointerException.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Every ID is queried as a subscription (SUBS) in one request; for example,
     * FULL_SUBSCRIPTION_LIST yields three Product entries. The response goes straight to the
     * caller's listener. skuList must be non-null because it is logged first.
     */
    public void querySkuDetailsAsync(final List<String> skuList, final ProductDetailsResponseListener productDetailsResponseListener) {
        logger.info(getClass(), "querySkuDetailsAsync skuList = " + skuList.toString());
        executeServiceRequest(() -> {
            // Query the purchase async
            QueryProductDetailsParams.Builder queryProductDetailsParamsBuilder =
                    QueryProductDetailsParams.newBuilder();

            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (String sku : skuList) {
                productList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(sku)
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build());
            }
            queryProductDetailsParamsBuilder.setProductList(productList);

            mBillingClient.queryProductDetailsAsync(
                    queryProductDetailsParamsBuilder.build(),
                    productDetailsResponseListener);
        });
    }

    /**
     * Checks if subscriptions are supported for current client
     */
    public boolean areSubscriptionsSupported() {
        // Asks the client synchronously and bypasses executeServiceRequest, so it depends on the
        // client existing but not on mIsServiceConnected.
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            logger.info(getClass(), "areSubscriptionsSupported() error response: " + billingResult.getResponseCode());
        }
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Query purchases across various use cases and deliver the result in a formalized way through
     * a listener
     */
    public void queryPurchases() {
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                // When subscriptions are unsupported, the store is not queried and the listener
                // just gets onBillingError.
                if (areSubscriptionsSupported()) {
                    mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                            (billingResult, list) -> {
                                logger.info(getClass(), "Querying subscriptions result code: "
                                        + billingResult.getResponseCode() + " res: " + list.size());
                                // Only an OK response is filtered and delivered. Each purchase is
                                // kept only if its original JSON verifies against its signature;
                                // for example, three returned purchases with one bad signature
                                // reach the listener as a list of two.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    List<Purchase> verifiedPurchases = new ArrayList<>();
                                    for (Purchase purchase : list) {
                                        if (verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                                            verifiedPurchases.add(purchase);
                                        } else {
                                            logger.info(getClass(), "Purchase signature verification failed, skipping purchase");
                                        }
                                    }
                                    mBillingUpdatesListener.onPurchasesUpdated(verifiedPurchases);
                                } else {
                                    mBillingUpdatesListener.onBillingError();
                                }
                            });
                } else {
                    mBillingUpdatesListener.onBillingError();
                }
            }
        };
        executeServiceRequest(queryToExecute);
    }

    /**
     * Start a service connection to the Google billing
     *
     * @param executeOnSuccess action to be executed on success
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        // Each call registers a new state listener, and its executeOnSuccess runs only from an OK
        // setup.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                logger.info(getClass(), "Setup finished. Response code: " + billingResult.getResponseCode());

                // Any non-OK code reports onBillingError and drops executeOnSuccess, so a request
                // deferred by executeServiceRequest never runs.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                } else {
                    mBillingUpdatesListener.onBillingError();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next executeServiceRequest reconnect before it runs
                // its request; nothing here reconnects by itself.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * Only PURCHASED purchases are acknowledged, and they go to the client directly rather than
     * through executeServiceRequest. PENDING and UNSPECIFIED_STATE send nothing and report nothing
     * to the listener.
     */
    public void sendAcknowledge(Purchase purchase) {
        int purchaseState = purchase.getPurchaseState();
        switch (purchaseState) {
            case Purchase.PurchaseState.PURCHASED:
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                    if (mBillingUpdatesListener != null) {
                        mBillingUpdatesListener.onAcknowledgeResult(billingResult);
                    }
                });
                break;
            case Purchase.PurchaseState.PENDING:
            case Purchase.PurchaseState.UNSPECIFIED_STATE:
                break;
        }
    }

    /**
     * When connected, the request runs on the caller's thread. Otherwise it becomes the success
     * action of a fresh connection and runs from the setup callback, or never if setup fails.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     * <p>Note: It's strongly recommended to perform such check on your backend since hackers can
     * replace this method with "constant true" if they decompile/rebuild your app.
     * </p>
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            // An IOException from Security.verifyPurchase is logged and treated as invalid, so
            // that purchase is left out of the list delivered to the listener.
            return Security.verifyPurchase(BillingConstants.BASE64_ENCODED_KEY, signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }
}
