/*
 * Keeps one process-wide subscription state and the purchase behind it, so screens can read the
 * last billing outcome without asking the store again. The state starts as UNKNOWN. setPurchase
 * sets SUBSCRIBED or NOT_SUBSCRIBED depending on whether a purchase is given, and setState clears
 * the purchase for any state other than SUBSCRIBED.
 */
package st.brothas.mtgoxwidget.app.billing;

import com.android.billingclient.api.Purchase;

/**
 * Pojo to pass billing result between activities and reduce amount of requests to stores.
 */
public class BillingResultHolder {

    private static BillingResultHolder INSTANCE;

    public enum BillingState {
        UNKNOWN,
        SUBSCRIBED,
        NOT_SUBSCRIBED
    }

    private BillingState state;

    private Purchase purchase;

    public static BillingResultHolder getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BillingResultHolder();
        }
        return INSTANCE;
    }

    private BillingResultHolder() {
        state = BillingState.UNKNOWN;
    }

    public void setState(BillingState state) {
        this.state = state;
        if (state != BillingState.SUBSCRIBED) {
            this.purchase = null;
        }
    }

    public void setPurchase(Purchase purchase) {
        this.purchase = purchase;
        this.state = purchase != null ? BillingState.SUBSCRIBED : BillingState.NOT_SUBSCRIBED;
    }

    public Purchase getPurchase() {
        return purchase;
    }

    public boolean isSubscribed() {
        return state == BillingState.SUBSCRIBED;
    }

    /**
     * False until either setter runs; calling setState(UNKNOWN) makes it false again.
     */
    public boolean isInitialized() {
        return state != BillingState.UNKNOWN;
    }
}
