/*
 * Exercises the portfolio overview and its operation editor on Robolectric, tapping through them
 * as a user would. Every test starts the test server in setUp and opens the overview. It reaches
 * the editor by building it from the intent that the edit button starts, and returns by destroying
 * the editor and restarting the overview; the two controller fields carry that shared state
 * between helpers. Expected money values come from the server's current USD prices and are
 * compared with a 0.2% tolerance. Several tests also seed operations straight into the data
 * source, or count stored rows, to check the database behind the screens.
 */
package st.brothas.mtgoxwidget.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.TestHost;
import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.db.PortfolioDataSource;
import st.brothas.mtgoxwidget.app.ui.fragment.PortfolioEditDialogFragment;
import st.brothas.mtgoxwidget.portfolio.PortfolioBackupHelper;
import st.brothas.mtgoxwidget.portfolio.PortfolioDatabaseManager;

/** The portfolio overview and its editor, run against the replacement servers as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class PortfolioActivityTest {

    /**
     * Kept in fields because openEditor and closeEditor must pause, stop, restart and resume the
     * same overview that openOverview built, and because one test recreates the editor.
     */
    private ActivityController<PortfolioActivity> overview;
    private ActivityController<PortfolioEditorActivity> editor;

    @Before
    public void setUp() {
        TestHost.server();
    }

    @Test
    public void operationsShowInEditorAndGiveHoldingsValueAndProfit() throws Exception {
        PortfolioActivity a = openOverview();
        // With nothing stored yet, the empty-state layout is what the overview shows.
        assertEquals(View.VISIBLE, a.findViewById(R.id.null_data_layout).getVisibility());
        PortfolioEditorActivity e = openEditor(a);
        add(e, "Ethereum", "10", "2000", false);
        // The next two adds pass null, and the rows checked below read BTC, so a fresh dialog
        // starts on BTC here rather than on the coin picked for the previous operation.
        add(e, null, "2", "50000", false);
        add(e, null, "1", "60000", true);
        ListView ops = e.findViewById(R.id.operation_list);
        row(ops, "Buy 10.0 ETH");
        row(ops, "Buy 2.0 BTC");
        row(ops, "Sell 1.0 BTC");
        closeEditor();
        double btc = price("btc"), eth = price("eth");
        // Buying 2 BTC at 50000 and selling 1 at 60000 leaves 1 BTC at a cost of 100000 - 60000 =
        // 40000, so the profit shown is the price minus 40000. ETH costs 10 * 2000 = 20000.
        assertHolding(a, "Bitcoin", "1.00 BTC", btc, 40000);
        assertHolding(a, "Ethereum", "10.00 ETH", 10 * eth, 20000);
        // The totals add both holdings, and the tolerance is 0.2% of the combined value to absorb
        // the rounding of the shown text.
        assertEquals(btc + 10 * eth, number(a, R.id.total_value_text), 0.002 * (btc + 10 * eth));
        assertEquals(btc - 40000 + 10 * eth - 20000, number(a, R.id.total_gain_loss_text), 0.002 * (btc + 10 * eth));

        e = openEditor(a);
        ops = e.findViewById(R.id.operation_list);
        row(ops, "Buy 10.0 ETH").findViewById(R.id.edit_layout).performClick();
        // The edit dialog is a fragment, so pending work is run before its view is looked up.
        TestHost.settle(100);
        View d = dialog(e, "portfolio_dialog");
        ((TextView) d.findViewById(R.id.portfolio_pos_edit)).setText("5");
        save(e, d);
        row(ops, "Buy 5.0 ETH");
        row(ops, "Sell 1.0 BTC").findViewById(R.id.delete_layout).performClick();
        // Deleting asks for confirmation first; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView list = ops;
        TestHost.waitUntil(() -> list.getCount() == 2);
        closeEditor();
        // After the ETH quantity is edited to 5 and the sell is deleted, BTC is 2 bought at 50000,
        // costing 100000, and ETH is 5 at 2000, costing 10000.
        assertHolding(a, "Bitcoin", "2.00 BTC", 2 * price("btc"), 100000);
        assertHolding(a, "Ethereum", "5.00 ETH", 5 * price("eth"), 10000);
    }

    @Test
    public void currencyAndSortChoicesStick() throws Exception {
        seed("btc", 1, 100, PortfolioDataSource.BUY);
        seed("eth", 10, 100, PortfolioDataSource.BUY);
        PortfolioActivity a = openOverview();
        assertEquals("Bitcoin", caption(a, 0));
        a.findViewById(R.id.sort_layout).performClick();
        // The third sort option is the one later shown as Quantity; with 10 ETH against 1 BTC it
        // moves Ethereum to the top.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        TestHost.settle(100);
        assertEquals("Ethereum", caption(a, 0));
        a.findViewById(R.id.total_layout).performClick();
        TestHost.settle(100);
        pick(a, "fragment_select_currency", "Euro");
        // The total refreshes asynchronously after the currency pick, so the test waits for the
        // euro sign rather than reading the text at once.
        TestHost.waitUntil(() -> text(a, R.id.total_value_text).startsWith("€"));
        // The overview is destroyed and a new one is built, so the sort and currency choices
        // checked next must be stored outside this activity instance.
        overview.pause().stop().destroy();

        PortfolioActivity again = openOverview();
        assertEquals("Quantity", text(again, R.id.sortText));
        assertEquals("Ethereum", caption(again, 0));
        double usd = price("btc") + 10 * price("eth");
        assertTrue(text(again, R.id.total_value_text).startsWith("€"));
        assertEquals(usd * 0.92, number(again, R.id.total_value_text), 0.002 * usd);
    }

    @Test
    public void backupThenDeleteThenRestoreBringsTheOperationBack() throws Exception {
        TestHost.drive();
        seed("btc", 1, 100, PortfolioDataSource.BUY);
        seed("eth", 2, 100, PortfolioDataSource.BUY);
        PortfolioActivity a = openOverview();
        shadowOf(a).clickMenuItem(R.id.portfolio_backup);
        // The backup finishes asynchronously, and its toast is the signal that it is done.
        TestHost.waitUntil(() -> "Portfolio backed up".equals(ShadowToast.getTextOfLatestToast()));

        PortfolioEditorActivity e = openEditor(a);
        ListView ops = e.findViewById(R.id.operation_list);
        row(ops, "Buy 2.0 ETH").findViewById(R.id.delete_layout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitUntil(() -> ops.getCount() == 1);
        closeEditor();
        ListView coins = a.findViewById(R.id.coins_list);
        // Before restoring, the overview must already be down to the single BTC holding, so that a
        // second row can only come from the backup.
        TestHost.waitUntil(() -> coins.getCount() == 1);

        shadowOf(a).clickMenuItem(R.id.portfolio_restore);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The portfolio will be replaced by the backup.", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast and the second row are awaited together because the toast can appear before
        // the list has reloaded.
        TestHost.waitUntil(() -> "Portfolio restored".equals(ShadowToast.getTextOfLatestToast()) && coins.getCount() == 2);
        TestHost.settle(100);
        assertEquals("Ethereum", caption(a, 1));
        assertEquals("2.00 ETH", text(coins.getChildAt(1), R.id.pos_size_text));

        // A backup whose record lacks keys fails the restore with a message and leaves the portfolio as it was.
        PortfolioBackupHelper drive = PortfolioBackupHelper.getInstance();
        // Every Drive file is deleted first so that the restore can only find the backup uploaded
        // below.
        for (com.google.api.services.drive.model.File f : drive.getAllFiles()) {
            drive.deleteFile(f.getId());
        }
        File backup = PortfolioDatabaseManager.getInstance().getFileToWrite();
        // The record is written into the file the backup manager hands out for writing, then
        // uploaded into a new Drive folder.
        Files.writeString(backup.toPath(), "{\"eth\":[{\"quantity\":5,\"price\":100}]}");
        drive.uploadFileIntoDrive(backup, drive.createNewFolder().getId());
        shadowOf(a).clickMenuItem(R.id.portfolio_restore);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitUntil(() -> "Restore failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The ETH operation still reads 2.0 rather than the backup's 5, so the failed restore
        // changed nothing.
        row(openEditor(a).findViewById(R.id.operation_list), "Buy 2.0 ETH");
    }

    @Test
    public void emptyQuantityIsRefused() {
        PortfolioEditorActivity e = openEditor(openOverview());
        e.findViewById(R.id.edit_button).performClick();
        TestHost.settle(100);
        View d = dialog(e, "portfolio_dialog");
        ((TextView) d.findViewById(R.id.portfolio_price_edit)).setText("100");
        d.findViewById(R.id.add_portfolio_save_btn).performClick();
        TestHost.settle(300);
        assertEquals("Enter the quantity", ShadowToast.getTextOfLatestToast());
        // The dialog stays open with its input, and no BTC row is stored, so a refused save keeps
        // nothing.
        assertTrue(((DialogFragment) e.getSupportFragmentManager().findFragmentByTag("portfolio_dialog")).getDialog().isShowing());
        assertEquals(0, stored("btc"));
    }

    /** A coin change on an edited operation is a delete under the old coin plus an add under the new one. */
    @Test
    public void changingTheCoinMovesTheOperation() {
        // A stored BTC sell gives the editor a row whose coin can be changed.
        seed("btc", 2, 50000, PortfolioDataSource.SELL);
        PortfolioEditorActivity e = openEditor(openOverview());
        ListView ops = e.findViewById(R.id.operation_list);
        row(ops, "Sell 2.0 BTC").findViewById(R.id.edit_layout).performClick();
        TestHost.settle(100);
        View d = dialog(e, "portfolio_dialog");
        d.findViewById(R.id.coin_layout).performClick();
        TestHost.settle(100);
        pick(e, "fragment_select_coin", "Ethereum");
        // The coin label follows the pick before anything is saved.
        assertEquals("ETH", text(d, R.id.add_portfolio_coin_text));
        d.findViewById(R.id.add_portfolio_save_btn).performClick();
        assertEquals("50000.0", text(row(ops, "Sell 2.0 ETH"), R.id.price_text));
        assertEquals(1, ops.getCount());
        // Storage is checked as well as the list: the BTC row is gone and exactly one ETH row
        // exists.
        assertEquals(0, stored("btc"));
        assertEquals(1, stored("eth"));
    }

    @Test
    public void recreatedOverviewShowsTheTotalsInItsOneTotalArea() throws Exception {
        seed("btc", 1, 100, PortfolioDataSource.BUY);
        openOverview();
        overview.recreate();
        PortfolioActivity a = overview.get();
        TestHost.waitUntil(() -> a.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
        TestHost.settle(100);
        // After the recreate, the total container must hold a single child, so the total view is
        // not added a second time.
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.totalFragment)).getChildCount());
        assertEquals(price("btc"), number(a, R.id.total_value_text), 0.002 * price("btc"));
    }

    @Test
    public void dialogFromNewInstanceShowsItsCoin() {
        PortfolioEditorActivity e = openEditor(openOverview());
        // newInstance is called on a throwaway instance; the returned fragment is shown under the
        // tag that the dialog helper looks up.
        new PortfolioEditDialogFragment().newInstance(null, "eth", 0, 0, 0, true).show(e.getSupportFragmentManager(), "portfolio_dialog");
        TestHost.settle(100);
        assertEquals("ETH", text(dialog(e, "portfolio_dialog"), R.id.add_portfolio_coin_text));
    }

    @Test
    public void partlyTypedQuantitySurvivesARecreation() {
        PortfolioEditorActivity e = openEditor(openOverview());
        e.findViewById(R.id.edit_button).performClick();
        TestHost.settle(100);
        ((TextView) dialog(e, "portfolio_dialog").findViewById(R.id.portfolio_pos_edit)).setText("1,");
        // "1," cannot be read as a number, so getting it back unchanged after the recreate shows
        // the raw field text is restored.
        editor.recreate();
        TestHost.settle(100);
        assertEquals("1,", text(dialog(editor.get(), "portfolio_dialog"), R.id.portfolio_pos_edit));
    }

    // ---- helpers ----

    private PortfolioActivity openOverview() {
        // Every call builds a new overview and replaces the field, so later editor helpers act on
        // the most recent overview.
        overview = Robolectric.buildActivity(PortfolioActivity.class).setup();
        PortfolioActivity a = overview.get();
        TestHost.waitUntil(() -> a.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
        // Pending work is run after loading hides so that list rows exist before tests read them
        // by position.
        TestHost.settle(100);
        return a;
    }

    private PortfolioEditorActivity openEditor(PortfolioActivity a) {
        a.findViewById(R.id.edit_button).performClick();
        // The started intent is only recorded; the overview is paused and stopped as it would be
        // on leaving it, and the editor is built from that intent.
        Intent next = shadowOf(a).getNextStartedActivity();
        overview.pause().stop();
        editor = Robolectric.buildActivity(PortfolioEditorActivity.class, next).setup();
        PortfolioEditorActivity e = editor.get();
        TestHost.waitUntil(() -> e.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
        return e;
    }

    private void closeEditor() {
        editor.pause().stop().destroy();
        // Restart then resume walks the overview back through its lifecycle as on returning from
        // the editor; callers then wait for its rows to change.
        overview.restart().resume();
    }

    /** Adds an operation through the editor's dialog; coin null keeps the dialog's own coin. */
    private static void add(PortfolioEditorActivity e, String coin, String quantity, String price, boolean sell) {
        e.findViewById(R.id.edit_button).performClick();
        TestHost.settle(100);
        View d = dialog(e, "portfolio_dialog");
        if (coin != null) {
            d.findViewById(R.id.coin_layout).performClick();
            TestHost.settle(100);
            pick(e, "fragment_select_coin", coin);
        }
        ((TextView) d.findViewById(R.id.portfolio_pos_edit)).setText(quantity);
        ((TextView) d.findViewById(R.id.portfolio_price_edit)).setText(price);
        if (sell) {
            d.findViewById(R.id.add_portfolio_sell).performClick();
        }
        ListView ops = e.findViewById(R.id.operation_list);
        // The count taken before saving lets the wait end only once the new row is in the list.
        int before = ops.getCount();
        save(e, d);
        TestHost.waitUntil(() -> ops.getCount() == before + 1);
    }

    private static void save(PortfolioEditorActivity e, View dialog) {
        dialog.findViewById(R.id.add_portfolio_save_btn).performClick();
        TestHost.settle(300);
    }

    private static View dialog(FragmentActivity a, String tag) {
        // Dialog contents live in the dialog's own window, so views are searched from that
        // window's decor view, not from the activity. A tag with no fragment ends in a
        // NullPointerException.
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    /** Taps the entry whose label starts with label in a coin or currency list. */
    private static void pick(FragmentActivity a, String tag, String label) {
        ListView list = dialog(a, tag).findViewById(R.id.coin_entity_list);
        TestHost.waitUntil(() -> list.getChildCount() > 0);
        // Only children that are laid out are searched, so an entry scrolled out of view is not
        // found and ends in the AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView entry = list.getChildAt(i).findViewById(R.id.coin_menu_label);
            if (entry.getText().toString().startsWith(label)) {
                entry.performClick();
                TestHost.settle(100);
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    /** Waits for the editor row reading e.g. "Sell 1.0 BTC". */
    private static View row(ListView ops, String operation) {
        // find runs once inside the wait and again to return the row, because the lambda cannot
        // hand its result out.
        TestHost.waitUntil(() -> find(ops, operation, R.id.operation_text, R.id.pos_size_text, R.id.coin_type_text) != null);
        return find(ops, operation, R.id.operation_text, R.id.pos_size_text, R.id.coin_type_text);
    }

    /** Waits for the overview row of caption holding quantity, then checks its value and profit. */
    private static void assertHolding(PortfolioActivity a, String caption, String quantity, double value, double cost) {
        ListView coins = a.findViewById(R.id.coins_list);
        // Caption and quantity are matched together, as in "Bitcoin 1.00 BTC", so a row still
        // showing an older quantity is not taken.
        TestHost.waitUntil(() -> find(coins, caption + " " + quantity, R.id.capacity_text, R.id.pos_size_text) != null);
        View r = find(coins, caption + " " + quantity, R.id.capacity_text, R.id.pos_size_text);
        assertEquals(value, number(r, R.id.value_text), 0.002 * value);
        // Profit is expected to be value minus cost, with the tolerance scaled by the value.
        assertEquals(value - cost, number(r, R.id.total_gain_loss_text), 0.002 * value);
    }

    /** The list row whose texts in ids, joined by spaces, read shown. */
    private static View find(ListView list, String shown, int... ids) {
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder texts = new StringBuilder();
            for (int id : ids) {
                // Texts are joined with single spaces and no leading space; operation "Sell", size
                // "1.0" and coin "BTC" give "Sell 1.0 BTC".
                texts.append(texts.length() > 0 ? " " : "").append(text(list.getChildAt(i), id));
            }
            if (shown.equals(texts.toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String caption(PortfolioActivity a, int position) {
        return text(((ListView) a.findViewById(R.id.coins_list)).getChildAt(position), R.id.capacity_text);
    }

    private static String text(Object parent, int id) {
        // The parent may be a view or an activity; any other object throws ClassCastException.
        View v = parent instanceof View ? ((View) parent).findViewById(id) : ((FragmentActivity) parent).findViewById(id);
        return ((TextView) v).getText().toString().trim();
    }

    /** The amount a text shows, e.g. 1234.5 for " ($1,234.50)"; shown without its sign. */
    private static double number(Object parent, int id) {
        assertFalse(text(parent, id).isEmpty());
        // Every character except digits and dots is dropped, so currency signs, minus signs and
        // thousands separators all vanish before parsing.
        return Double.parseDouble(text(parent, id).replaceAll("[^0-9.]", ""));
    }

    /** The coin's USD price the replacement server gives now. */
    private static double price(String coin) throws Exception {
        // The whole coin list is fetched on every call and searched by code; a missing code raises
        // an AssertionError.
        JSONArray data = new JSONObject(Utils.getResponse("http://api.coinrates.example/api_v3/coins?new=1")).getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            if (coin.equals(data.getJSONObject(i).getString("code"))) {
                return data.getJSONObject(i).getDouble("price_usd");
            }
        }
        throw new AssertionError("no price for " + coin);
    }

    private static void seed(String coin, double quantity, double price, int buy) {
        // The last argument is PortfolioDataSource.BUY or SELL, and every seeded operation gets
        // the same fixed timestamp.
        BitcoinTickerApplication.getInstance().getPortfolioDataSource().createPortfolio(coin, quantity, price, 1700000000000L, buy);
    }

    private static int stored(String coin) {
        // try-with-resources closes the cursor once its rows are counted.
        try (Cursor c = BitcoinTickerApplication.getInstance().getPortfolioDataSource().getAllItems(coin)) {
            return c.getCount();
        }
    }
}
