/*
 * Finds out whether the user holds a Play subscription, then either registers that purchase with
 * the server or offers a subscription dialog. checkSubscription(mode) shows loading and fetches an
 * FCM token. It then reuses a purchase cached in the BillingResultHolder singleton, or asks
 * BillingManager to query purchases. onPurchasesUpdated acknowledges purchased items, stores them
 * and runs the registration loader. With no purchases it starts the unregister loader and queries
 * product details, which fill the SubscriptionFragment. A successful registration ends in
 * loadPaidData with the stored mode, and failures go to onErrorResult; subclasses supply those
 * hooks plus showLoading.
 */
package st.brothas.mtgoxwidget.app.activity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.billing.BillingConstants;
import st.brothas.mtgoxwidget.app.billing.BillingManager;
import st.brothas.mtgoxwidget.app.billing.BillingResultHolder;
import st.brothas.mtgoxwidget.app.entity.RegistrationUserResult;
import st.brothas.mtgoxwidget.app.entity.SubscriptionProductDetails;
import st.brothas.mtgoxwidget.app.loader.RegUserLoader;

public abstract class BillingActivity extends MenuActivity implements BillingManager.BillingUpdatesListener, ProductDetailsResponseListener, SubscriptionFragment.SubscriptionListener {

    /**
     * One id serves both the register and unregister requests, so starting one replaces the other.
     */
    private static final int REG_USER_LOADER_ID = 58;

    private BillingManager billingManager;

    /**
     * Keyed by product id and filled by onProductDetailsResponse, so onSubscriptionSelected can
     * map the dialog's choice back to the ProductDetails needed to launch a purchase.
     */
    Map<String, ProductDetails> productDetailsMap = new HashMap<>();

    /**
     * Mode given to checkSubscription(int), handed unchanged to loadPaidData once registration
     * succeeds.
     */
    private int requestCode;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses that return false defer creation; createBillingManager is called again lazily
        // before any query, so the manager still exists when needed.
        if (needsBillingOnCreate()) {
            createBillingManager();
        }
    }

    protected boolean needsBillingOnCreate() {
        return true;
    }

    protected void createBillingManager() {
        // Keeps a single manager per activity; onDestroy nulls it, so a later call would build a
        // fresh one.
        if (billingManager == null) {
            billingManager = new BillingManager(this, this);
        }
    }

    protected void checkSubscription(final int mode) {
        // getData only starts asynchronous work, and requestCode is read only in onLoadFinished,
        // which runs after the token task and the loader complete.
        getData();
        this.requestCode = mode;
    }

    private void getData() {
        logger.info(getClass(), "try to get data");
        showLoading();
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // A failed token fetch stops the flow here, so billing is never checked
                        // and the subclass shows the push-registration error.
                        if (!task.isSuccessful()) {
                            onErrorResult(R.string.error_register_push);
                            return;
                        }
                        String pushToken = task.getResult();
                        checkBilling();
                    }
                });
    }

    private void restartLoader(final int loaderId, final Bundle bundle) {
        // The first call has no loader and uses initLoader; later calls use restartLoader, because
        // initLoader would keep the existing loader and ignore the new bundle.
        final Loader loader = provideLoaderManager().getLoader(loaderId);
        if (loader == null) {
            LoaderManager.getInstance(this).initLoader(loaderId, bundle, callbacks);
        } else {
            LoaderManager.getInstance(this).restartLoader(loaderId, bundle, callbacks);
        }
    }

    private void checkBilling() {
        logger.info(getClass(), "start check billing");
        final BillingResultHolder result = BillingResultHolder.getInstance();
        // A cached subscription skips the Play purchase query and goes straight to server
        // registration.
        if (result.isSubscribed()) {
            logger.info(getClass(), "saved subscription = " + result.getPurchase().toString() + " signature is empty= " + Utils.isEmpty(result.getPurchase().getSignature()));
            restartLoader(REG_USER_LOADER_ID, getRegUserBundle(result.getPurchase()));
        } else {
            logger.info(getClass(), "no saved subscription");
            checkSubscription();
        }
    }

    private void checkSubscription() {
        logger.info(getClass(), "start check subscribe");
        createBillingManager();
        billingManager.queryPurchases();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingManager != null) {
            billingManager.destroy();
            billingManager = null;
        }
    }

    private final LoaderManager.LoaderCallbacks<RegistrationUserResult> callbacks = new LoaderManager.LoaderCallbacks<RegistrationUserResult>() {

        @NonNull
        @Override
        public Loader<RegistrationUserResult> onCreateLoader(int id, Bundle args) {
            return new RegUserLoader(BillingActivity.this, args);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<RegistrationUserResult> loader, RegistrationUserResult result) {
            // Results from the unregister bundle are dropped, since the subscribe dialog is driven
            // separately; a null result falls through to the error branch.
            if (result != null && !result.isSubscribeMode()) {
                // ignore unreg user call
                return;
            }
            if (result != null && result.isSuccess()) {
                logger.info(getClass(), "regUser result success");
                loadPaidData(requestCode);
            } else {
                logger.info(getClass(), "regUser result error");
                onErrorResult(R.string.billing_register_error);
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<RegistrationUserResult> loader) {
        }
    };


    /**
     * Carries the purchase JSON and signature for RegUserLoader; reg_mode tells the loader this is
     * a register request rather than the unregister bundle below.
     */
    private Bundle getRegUserBundle(final Purchase purchase) {
        Bundle bundle = new Bundle();
        bundle.putString("purchase", purchase.getOriginalJson());
        bundle.putString("signature", purchase.getSignature());
        bundle.putInt("reg_mode", 10);
        return bundle;
    }

    private Bundle getUnregUserBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("reg_mode", 11);
        return bundle;
    }

    @Override
    public void onAcknowledgeResult(BillingResult result) {
        logger.info(getClass(), "purchase acknowledge result = " + result.getDebugMessage());
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        final BillingResultHolder result = BillingResultHolder.getInstance();
        // Null and empty lists both count as no subscription, which leads to unregistering and
        // offering the purchase dialog.
        if (purchases == null || purchases.isEmpty()) {
            result.setState(BillingResultHolder.BillingState.NOT_SUBSCRIBED);
            runOnUiThread(this::unregUserAndSubscribe);
            return;
        }
        for (Purchase purchase : purchases) {
            // Purchases in any other state, such as pending, are skipped and neither acknowledged
            // nor registered.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                logger.info(getClass(), "purchase " + purchase + " state in NOT PURCHASED");
                continue;
            }
            if (!purchase.isAcknowledged()) {
                billingManager.sendAcknowledge(purchase);
            } else {
                logger.info(getClass(), "purchase is already acknowledged");
            }
            // Each purchased item overwrites the holder; with two subscribed purchases the loader
            // restarts twice on the same id, so only the last one's registration is delivered.
            result.setPurchase(purchase);
            if (result.isSubscribed()) {
                logger.info(getClass(), "billing check subscription not null");
                logger.info(getClass(), "billing subscription = " + purchase + " isEmptySignature = " + Utils.isEmpty(purchase.getSignature()));
                // Hops to the UI thread before touching the LoaderManager, since this callback is
                // not assumed to arrive there.
                runOnUiThread(() -> restartLoader(REG_USER_LOADER_ID, getRegUserBundle(purchase)));
            }
        }
    }

    private void unregUserAndSubscribe() {
        logger.info(getClass(), "billing check subscription null. Try to subscribe");
        restartLoader(REG_USER_LOADER_ID, getUnregUserBundle());
        createBillingManager();
        // Product details come back through onProductDetailsResponse on this activity.
        billingManager.querySkuDetailsAsync(BillingConstants.FULL_SUBSCRIPTION_LIST, this);
    }

    @Override
    public void onBillingError() {
        logger.info(getClass(), "billing check subscribe result failure");
        // Resets the cached state before reporting, so a stale subscription is not reused on the
        // next check.
        BillingResultHolder.getInstance().setState(BillingResultHolder.BillingState.UNKNOWN);
        onErrorResult(R.string.billing_check_error);
    }

    @Override
    public void onProductDetailsResponse(final BillingResult billingResult, final QueryProductDetailsResult result) {
        logger.info(getClass(), "response");
        List<ProductDetails> list = result.getProductDetailsList();
        // An empty response reports an error and leaves the previous map contents untouched.
        if (list.isEmpty()) {
            onErrorResult(R.string.billing_error_no_sku_available);
            return;
        }
        // Cleared first so products from an earlier query do not survive a newer response.
        productDetailsMap.clear();
        for (ProductDetails product : list) {
            productDetailsMap.put(product.getProductId(), product);
        }
        runOnUiThread(() -> showSubscribeDialog(productDetailsMap));
    }

    private void showSubscribeDialog(final Map<String, ProductDetails> products) {
        final List<SubscriptionProductDetails> list = new ArrayList<>();
        // Dialog order is fixed: one month, six months, twelve months; any id absent from the
        // response is simply left out, so the list may be empty.
        final String oneMonthSubscribe = "bitcoin_ticker_pro";
        if (products.containsKey(oneMonthSubscribe)) {
            ProductDetails product = products.get(oneMonthSubscribe);
            list.add(SubscriptionProductDetails.Companion.fromProductDetails(product));
        }
        final String halfYearSubscribe = "bitcoin_ticker_pro_6_month";
        if (products.containsKey(halfYearSubscribe)) {
            ProductDetails product = products.get(halfYearSubscribe);
            list.add(SubscriptionProductDetails.Companion.fromProductDetails(product));
        }
        final String oneYearSubscribe = "bitcoin_ticker_pro_12_month";
        if (products.containsKey(oneYearSubscribe)) {
            ProductDetails product = products.get(oneYearSubscribe);
            list.add(SubscriptionProductDetails.Companion.fromProductDetails(product));
        }
        // The tag check stops a repeated product response from stacking a second dialog.
        if (getSupportFragmentManager().findFragmentByTag("SubscriptionFragment") == null) {
            final SubscriptionFragment fragment = SubscriptionFragment.Companion.newInstance(list);
            fragment.show(getSupportFragmentManager(), "SubscriptionFragment");
        }
    }

    /**
     * Picks the first offer; null when the product is unknown or lists no offers, which makes
     * onSubscriptionSelected do nothing.
     */
    private ProductDetails.SubscriptionOfferDetails getOffer(ProductDetails details) {
        if (details == null) return null;
        List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        if (offers == null || offers.size() == 0)
            return null;
        return offers.get(0);
    }

    private String pricingPhaseToString(ProductDetails.PricingPhase pricingPhase) {
        return " FormattedPrice = " + pricingPhase.getFormattedPrice() +
                " BillingPeriod = " + pricingPhase.getBillingPeriod() +
                " PriceCurrencyCode = " + pricingPhase.getPriceCurrencyCode() +
                " PricePriceAmountMicros = " + pricingPhase.getPriceAmountMicros() +
                " BillingCycleCount = " + pricingPhase.getBillingCycleCount() +
                " RecurrenceMode = " + pricingPhase.getRecurrenceMode();
    }

    @Override
    public void onSubscriptionSelected(final SubscriptionProductDetails selected) {
        ProductDetails product = productDetailsMap.get(selected.getProductId());
        ProductDetails.SubscriptionOfferDetails offer = getOffer(product);
        // Without an offer the selection is silently ignored and no purchase flow starts.
        if (offer != null) billingManager.initiatePurchaseFlow(product, offer);
    }

    @Override
    public void onCancel() {
        // Dismissing the subscription dialog closes the whole activity.
        finish();
    }

    /**
     * Receives a string resource id for every failure in this flow: push token, billing check,
     * registration and missing products.
     */
    protected abstract void onErrorResult(final int message);

    @Override
    public void onBillingClientSetupFinished() {

    }

    /**
     * Called once at the start of getData, before any asynchronous work.
     */
    protected abstract void showLoading();

    /**
     * Receives the mode stored by checkSubscription(int) after the server accepts the purchase.
     */
    protected abstract void loadPaidData(final int mode);

    protected abstract void onCanceled();
}
