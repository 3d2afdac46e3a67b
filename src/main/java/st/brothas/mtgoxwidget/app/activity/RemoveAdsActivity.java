/*
 * Removes ads through the billing base class. Once the billing client is set up it checks the
 * purchase. An error and a success both end in a message dialog whose OK button closes the screen.
 */
package st.brothas.mtgoxwidget.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import st.brothas.mtgoxwidget.R;

public class RemoveAdsActivity extends BillingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_remove_ads);
        initMenu(savedInstanceState);
    }

    @Override
    protected void onErrorResult(int error) {
        showDialog(getString(error));
    }

    @Override
    protected void loadPaidData(final int billingFlowResponseCode) {
        showDialog(getString(R.string.ads_removed));
    }

    private void showDialog(final String message) {
        // Posted to the UI thread so a billing callback running on another thread can still show
        // the dialog. The finishing check keeps the alert from opening over a closing activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(RemoveAdsActivity.this);
                builder.setMessage(message);
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        finish();
                    }
                });
                if (!isFinishing()) {
                    builder.create().show();
                }
            }
        });
    }

    @Override
    protected void showLoading() {
    }

    @Override
    public void onBillingClientSetupFinished() {
        super.onBillingClientSetupFinished();
        checkSubscription(0);
    }

    /**
     * A cancelled purchase closes the screen without any message.
     */
    @Override
    protected void onCanceled() {
        finish();
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.btn_menu_remove_ads;
    }

    @Override
    protected boolean shouldShowAds() {
        return false;
    }
}
