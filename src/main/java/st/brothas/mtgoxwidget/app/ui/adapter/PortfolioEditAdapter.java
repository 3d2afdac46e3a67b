/*
 * Binds rows from a Cursor of portfolio transactions to portfolio_editor_item views, reading the
 * columns by fixed index: id, quantity, price, date, coin key and buy flag. Each row shows the
 * quantity, price, formatted date, coin shortcut and a buy or sell label. Its edit and delete
 * areas pass the row's values to the PortfolioNewEditInterface. The adapter is created without a
 * cursor, so it shows nothing until one is supplied through CursorAdapter's own methods.
 */
package st.brothas.mtgoxwidget.app.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;

import st.brothas.mtgoxwidget.Constants;
import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinDataProvider;
import st.brothas.mtgoxwidget.app.logger.Logger;

public class PortfolioEditAdapter extends CursorAdapter {

    private Logger logger = Logger.getInstance();

    /**
     * These indexes depend on the query's column order: id first, then quantity, price, date, coin
     * and buy. Reordering the projection means updating them to match.
     */
    private int COLLUMN_ID = 0;
    private int COLLUMN_QUANTITY = 1;
    private int COLLUMN_PRICE = 2;
    private int COLLUMN_DATE = 3;
    private int COLLUMN_COIN = 4;
    private int COLLUMN_BUY = 5;

    private LayoutInflater inflater;
    private LocalCoinDataProvider localCoinProvider;
    private PortfolioNewEditInterface portfolioNewEditInterface;

    public PortfolioEditAdapter(Context context, PortfolioNewEditInterface portfolioNewEditInterface) {
        // A null cursor with flags 0 means the adapter does not register a content observer and
        // does not requery by itself.
        super(context, null, 0);
        this.inflater = LayoutInflater.from(context);
        this.portfolioNewEditInterface = portfolioNewEditInterface;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // newView only inflates the layout; all data goes in through bindView, which also runs for
        // recycled views.
        return inflater.inflate(R.layout.portfolio_editor_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        logger.info(this.getClass(), "bindView");

        // Fetched again from the application singleton on every bind.
        localCoinProvider = BitcoinTickerApplication.getInstance().getCoinDataManager().getLocalCoinDataProvider();

        // The child views are looked up on every bind because no holder is cached on the view.
        LinearLayout editLayout = (LinearLayout)view.findViewById(R.id.edit_layout);
        LinearLayout deleteLayout = (LinearLayout)view.findViewById(R.id.delete_layout);

        TextView posSizeText = (TextView)view.findViewById(R.id.pos_size_text);
        TextView priceText = (TextView)view.findViewById(R.id.price_text);
        TextView dateText = (TextView)view.findViewById(R.id.date_text);
        TextView coinTypeText = (TextView)view.findViewById(R.id.coin_type_text);
        TextView operationText = (TextView)view.findViewById(R.id.operation_text);

        int id = cursor.getInt(COLLUMN_ID);

        final double quantity = cursor.getDouble(COLLUMN_QUANTITY);
        final double price = cursor.getDouble(COLLUMN_PRICE);
        final long date = cursor.getLong(COLLUMN_DATE);
        // Only a stored 1 counts as a buy; 0 or any other value is labeled as a sell.
        final boolean buy = cursor.getInt(COLLUMN_BUY) == 1;
        final String coinKey = cursor.getString(COLLUMN_COIN);

        String coinShortcut = localCoinProvider.getCoinProvider().getCoinShortcut(coinKey);
        // The date column holds milliseconds since the epoch, since it is passed straight to
        // Date(long).
        String formattedDate = Constants.PORTFOLIO_SDF.format(new Date(date));
        String operationName = buy ? context.getResources().getString(R.string.buy) : context.getResources().getString(R.string.sell);

        posSizeText.setText(String.valueOf(quantity));
        priceText.setText(String.valueOf(price));
        dateText.setText(formattedDate);
        coinTypeText.setText(coinShortcut);
        operationText.setText(operationName);

        // The id is read back from the view's tag when clicked, while the other values are
        // captured as finals when the row is bound.
        editLayout.setTag(id);
        editLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                portfolioNewEditInterface.editPortfolio((Integer)view.getTag(), coinKey, quantity, price, date, buy);
                // The log line is written after the callback returns, so it is skipped if
                // editPortfolio throws.
                logger.info(this.getClass(), "Click to edit portfolio, coinKey = " + coinKey + ", id = " + (Integer)view.getTag());
            }
        });

        deleteLayout.setTag(id);
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                portfolioNewEditInterface.deletePortfolio((Integer)view.getTag(), coinKey);
                logger.info(this.getClass(), "Click to delete portfolio, coinKey = " + coinKey + ", id = " + (Integer)view.getTag());
            }
        });

    }

    public interface PortfolioNewEditInterface {
        public void editPortfolio(Integer id, String coinKey, double quantity, double price, long date, boolean buy);
        public void deletePortfolio(Integer id, String coinKey);
    }

}
