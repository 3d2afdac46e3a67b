/*
 * Exercises the address-balance screen end to end under Robolectric, checking each step against
 * the data the server returns. The first test adds one entry by typing and one through a simulated
 * barcode scan, then checks both balances, deletes the second entry and opens the transactions of
 * the first. All of those steps share one activity and its list, so each step waits on the list
 * count before the next one acts. The second test seeds the store directly. openAddDialog and type
 * wrap the dialog-opening and text-entry steps that the tests repeat.
 */
package st.brothas.mtgoxwidget.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.TestHost;
import st.brothas.mtgoxwidget.app.AppStore;
import st.brothas.mtgoxwidget.app.entity.Address;
import st.brothas.mtgoxwidget.app.entity.Transaction;
import st.brothas.mtgoxwidget.app.qr.ZBarScannerActivity;

@RunWith(RobolectricTestRunner.class)
public class BalanceActivityTest {

    private static final String TYPED = "1NPAmwL2Ttnq1b1Lbxj9f7LpRqhZYpM6jw";
    private static final String SCANNED = "33Gy2Qwf5aX84ueFVAnztH5NR9UTMAfj5R";

    @Test
    public void addedAddressesShowTheirBalancesAndOpenTheirTransactions() {
        TestHost.server();
        BalanceActivity activity = Robolectric.buildActivity(BalanceActivity.class).setup().get();
        // The camera feature is declared before any dialog opens, because the second entry goes
        // through the dialog's barcode scan button.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ListView list = activity.findViewById(R.id.address_list);

        Dialog dialog = openAddDialog(activity);
        type(dialog, R.id.address_name, "Savings");
        // The typed address with its last character replaced by "v" must be refused: a toast
        // appears and the dialog stays open, so the same dialog is reused for the corrected value.
        type(dialog, R.id.address_address, TYPED.substring(0, 33) + "v");
        dialog.findViewById(R.id.address_add_btn).performClick();
        assertEquals("The address is not valid", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        type(dialog, R.id.address_address, TYPED);
        dialog.findViewById(R.id.address_add_btn).performClick();
        // Adding completes asynchronously; waiting on the count keeps the second dialog from
        // opening before the first entry is listed.
        TestHost.waitUntil(() -> list.getCount() == 1);

        dialog = openAddDialog(activity);
        type(dialog, R.id.address_name, "Cold");
        dialog.findViewById(R.id.scan_address_barcode).performClick();
        // The scan intent is used twice: to build the scanner activity, and later to route the
        // scanner's result back to this activity.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        ZBarScannerActivity scanner = Robolectric.buildActivity(ZBarScannerActivity.class, scan).setup().get();
        // The scanner's views are reached by position: child 0 of its first content child is taken
        // as the text field and child 1 as the control that submits it.
        ViewGroup scannerView = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) scannerView.getChildAt(0)).setText("bitcoin:" + SCANNED);
        scannerView.getChildAt(1).performClick();
        // The result is delivered by hand; the assertion after it shows the "bitcoin:" prefix
        // typed into the scanner is gone by the time the address reaches the dialog.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertEquals(SCANNED, ((TextView) dialog.findViewById(R.id.address_address)).getText().toString());
        dialog.findViewById(R.id.address_add_btn).performClick();
        // The server sums each address's transactions: 0.75 - 0.2 + 0.05, and 0.3 - 0.3.
        TestHost.waitUntil(() -> list.getCount() == 2 && ((Address) list.getItemAtPosition(1)).getBalance() != null);
        // The 1e-9 tolerance absorbs the rounding from summing those doubles.
        assertEquals(0.6, ((Address) list.getItemAtPosition(0)).getBalance(), 1e-9);
        assertEquals("Cold", ((Address) list.getItemAtPosition(1)).getName());
        assertEquals(0.0, ((Address) list.getItemAtPosition(1)).getBalance(), 1e-9);

        // Row 1's view is built from the adapter to reach its delete button; the remaining entry
        // must then be the typed address, which shows the scanned one was removed.
        list.getAdapter().getView(1, null, list).findViewById(R.id.address_delete_btn).performClick();
        TestHost.waitUntil(() -> list.getCount() == 1);
        assertEquals(TYPED, ((Address) list.getItemAtPosition(0)).getAddress());

        // Robolectric only records started activities, so the row click's intent is replayed into
        // a TransactionsActivity built here.
        shadowOf(list).performItemClick(0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        TransactionsActivity transactions = Robolectric.buildActivity(TransactionsActivity.class, opened).setup().get();
        ListView transactionList = transactions.findViewById(R.id.transaction_list);
        // The three transactions are the ones summed above, with the incoming 0.05 at position 0.
        TestHost.waitUntil(() -> transactionList.getCount() == 3);
        Transaction latest = (Transaction) transactionList.getItemAtPosition(0);
        assertEquals(0.05, latest.getAmount(), 1e-9);
        assertTrue(latest.isIn());
    }

    @Test
    public void addressSavedWithoutALabelIsListedUnderItsAddress() throws Exception {
        TestHost.server();
        // The entry is written as JSON with a null name, bypassing the dialog, so the screen must
        // list an entry that has no label.
        AppStore.getInstance().addAddress(new Address(null, TYPED).toJSON());
        ListView list = Robolectric.buildActivity(BalanceActivity.class).setup().get().findViewById(R.id.address_list);
        TestHost.waitUntil(() -> list.getCount() == 1);
        assertEquals(TYPED, ((Address) list.getItemAtPosition(0)).getName());
    }

    private static Dialog openAddDialog(BalanceActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.address_add);
        // Dialog fragments are shown asynchronously, so queued work is let run before the fragment
        // is looked up by its tag.
        TestHost.settle(0);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("add_address_dlg")).getDialog();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }
}
