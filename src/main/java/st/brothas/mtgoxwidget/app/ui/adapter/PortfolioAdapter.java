/*
 * Renders PortfolioSummary entries as an expandable list. Each row shows position size, current
 * value, cost, total gain or loss with a percent, and the 24-hour change; the extra panel
 * (twoWindowLayout) is visible only for summaries whose open flag is set. Tapping a row clears
 * every open flag, toggles the tapped one, calls LastItemSelected.scrollDown when the last row was
 * tapped, and redraws. The currency sign and coin shortcut come from the application's
 * LocalCoinDataProvider on each bind, and icons come from a WidgetCoinIconProvider cache. The
 * adapter works on the caller's list, so the open flags it sets live on the caller's
 * PortfolioSummary objects.
 */
package st.brothas.mtgoxwidget.app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.WidgetType;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinDataProvider;
import st.brothas.mtgoxwidget.app.entity.PortfolioSummary;
import st.brothas.mtgoxwidget.app.logger.Logger;
import st.brothas.mtgoxwidget.widget.WidgetCoinIconProvider;

public class PortfolioAdapter extends BaseAdapter {

    private Logger logger = Logger.getInstance();

    private Context context;

    private LayoutInflater inflater;

    /**
     * Reassigned from the application singleton on every getView call rather than once in the
     * constructor.
     */
    private LocalCoinDataProvider localCoinProvider;
    private ArrayList<PortfolioSummary> coinList;

    private WidgetCoinIconProvider iconProvider;

    /**
     * Fixed at construction; every money amount in every row uses this currency's sign.
     */
    private String currencyKey;

    private LastItemSelected lastItemSelected;

    public PortfolioAdapter(Context context, ArrayList<PortfolioSummary> coinList, LastItemSelected lastItemSelected, String currencyKey) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.coinList = coinList;
        this.lastItemSelected = lastItemSelected;
        this.iconProvider = new WidgetCoinIconProvider(context);
        this.currencyKey = currencyKey;
    }

    @Override
    public int getCount() {
        return coinList.size();
    }

    @Override
    public Object getItem(int position) {
        return coinList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift when the list changes and are not stable.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        logger.info(this.getClass(), "getView");

        ViewHolder viewHolder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.portfolio_coin_item, parent, false);

            viewHolder = new ViewHolder();

            viewHolder.itemLayout = (LinearLayout)convertView.findViewById(R.id.item_layout);

            viewHolder.twoWindowLayout = (LinearLayout)convertView.findViewById(R.id.two_window_layout);

            viewHolder.capacityText = (TextView)convertView.findViewById(R.id.capacity_text);
            viewHolder.posSizeText = (TextView)convertView.findViewById(R.id.pos_size_text);
            viewHolder.costText = (TextView)convertView.findViewById(R.id.cost_text);
            viewHolder.totalGainLossText = (TextView)convertView.findViewById(R.id.total_gain_loss_text);
            viewHolder.gainLossPercentText = (TextView)convertView.findViewById(R.id.gain_loss_percent_text);
            viewHolder.valueText = (TextView)convertView.findViewById(R.id.value_text);
            viewHolder.gainLoss24Text = (TextView)convertView.findViewById(R.id.gain_loss24_text);
            viewHolder.gainLoss24PercentText = (TextView)convertView.findViewById(R.id.gain_loss_percent24_text);
            viewHolder.arrowImage = (ImageView)convertView.findViewById(R.id.arrow_image);
            viewHolder.coinImage = (ImageView)convertView.findViewById(R.id.coin_image);

            // The holder is stored under the key R.id.selected_view, so it must be read back with
            // that same key; the plain tag is left unused.
            convertView.setTag(R.id.selected_view, viewHolder);

        } else {

            viewHolder = (ViewHolder)convertView.getTag(R.id.selected_view);

        }

        PortfolioSummary coin = coinList.get(position);

        String coinKey = coin.getCoinKey();

        localCoinProvider = BitcoinTickerApplication.getInstance().getCoinDataManager().getLocalCoinDataProvider();
        String currencySign = localCoinProvider.getCurrencyProvider().getSignByKey(currencyKey);
        String coinShortcut = localCoinProvider.getCoinProvider().getCoinShortcut(coinKey);

        viewHolder.coinImage.setImageBitmap(iconProvider.getCachedIcon(coinKey, WidgetType.SMALL));
        viewHolder.capacityText.setText(coin.getCaption());
        viewHolder.posSizeText.setText(Utils.formatPortfolio(coin.getBitcoinSum()) + " " + coinShortcut);

        // The minus goes before the currency sign. An amount of -12.5 with sign "$" shows " (-$"
        // plus the formatted 12.5 and ")".
        if (coin.getDollarAmount() < 0) {
            viewHolder.valueText.setText(" (-" + currencySign + Utils.formatPortfolio(Math.abs(coin.getDollarAmount())) + ")");
        } else {
            viewHolder.valueText.setText(" (" + currencySign + Utils.formatPortfolio(coin.getDollarAmount()) + ")");
        }

        // A negative pay sum is shown as the cash-out label, then the sign and the absolute
        // amount. -40 with "$" gives the label followed by " $" and the formatted 40.
        if (coin.getDollarPaySum() < 0) {
            viewHolder.costText.setText(context.getText(R.string.portfolio_cash_out) + " " + currencySign + Utils.formatPortfolio(Math.abs(coin.getDollarPaySum())));
        } else {
            viewHolder.costText.setText(currencySign + Utils.formatPortfolio(coin.getDollarPaySum()));
        }

        double total = 0;

        // The color and arrow carry the direction, because the amount at the next step is printed
        // as an absolute value. A difference of exactly zero counts as a gain: green with an up
        // arrow.
        if (coin.getTotalDifference() < 0) {
            viewHolder.totalGainLossText.setTextColor(context.getResources().getColor(R.color.portfolio_red));
            viewHolder.arrowImage.setImageResource(R.drawable.ic_arrow_down);
        } else {
            viewHolder.totalGainLossText.setTextColor(context.getResources().getColor(R.color.portfolio_green));
            viewHolder.arrowImage.setImageResource(R.drawable.ic_arrow_up);
        }

        viewHolder.totalGainLossText.setText(currencySign + Utils.formatPortfolio(Math.abs(coin.getTotalDifference())));

        // The percent is hidden when the pay sum is zero (the ratio would be infinite or NaN) or
        // when no coins are held. Example: a difference of 50 on a pay sum of 200 gives 25%.
        if (coin.getDollarPaySum() != 0 && coin.getBitcoinSum() != 0) {

            total = (coin.getTotalDifference() / coin.getDollarPaySum()) * 100;

            // The flip makes the percent's sign follow the difference's sign. A difference of 30
            // on a pay sum of -120 gives -25, which is shown as 25%. A difference of -30 on a pay
            // sum of -120 gives 25, which is shown as -25%.
            if (coin.getDollarPaySum() < 0) {
                total = total * (-1);
            }

            viewHolder.gainLossPercentText.setText(Utils.formatPortfolio(total) + "%");

            // Only a strictly positive difference is green here; zero or negative is red.
            if (coin.getTotalDifference() > 0) {
                viewHolder.gainLossPercentText.setTextColor(context.getResources().getColor(R.color.portfolio_green));
            } else {
                viewHolder.gainLossPercentText.setTextColor(context.getResources().getColor(R.color.portfolio_red));
            }

        } else {
            viewHolder.gainLossPercentText.setText("-");
        }

        // With no coins held, the 24-hour amount is a dash. Otherwise a loss is printed as minus,
        // sign, then absolute value: -8 with "$" gives "-$" plus the formatted 8.
        if (coin.getBitcoinSum() == 0) {

            viewHolder.gainLoss24Text.setText("-");

        } else if (coin.getDayDifference() < 0) {

            viewHolder.gainLoss24Text.setText("-" + currencySign + Utils.formatPortfolio(coin.getDayDifference() * (-1)));
            viewHolder.gainLoss24Text.setTextColor(context.getResources().getColor(R.color.portfolio_red));

        } else {

            viewHolder.gainLoss24Text.setText(currencySign + Utils.formatPortfolio(coin.getDayDifference()));
            viewHolder.gainLoss24Text.setTextColor(context.getResources().getColor(R.color.portfolio_green));

        }

        // The day percent is negated when the held sum is negative. A -3 percent change on a sum
        // of -2 shows the formatted 3 followed by "%".
        if (coin.getBitcoinSum() < 0) {

            viewHolder.gainLoss24PercentText.setText(Utils.formatPortfolio(coin.getDayDifferenceInPercent() * (-1)) + "%");

        } else {

            viewHolder.gainLoss24PercentText.setText(Utils.formatPortfolio(coin.getDayDifferenceInPercent()) + "%");
        }

        // The color follows the day difference, not the printed percent, so a flipped percent
        // keeps the color of the underlying change.
        if (coin.getDayDifference() > 0) {
            viewHolder.gainLoss24PercentText.setTextColor(context.getResources().getColor(R.color.portfolio_green));
        } else {
            viewHolder.gainLoss24PercentText.setTextColor(context.getResources().getColor(R.color.portfolio_red));
        }

        // Visibility is set in both branches because a recycled row may have been showing an open
        // item's panel.
        if (coin.isOpen()) {
            viewHolder.twoWindowLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.twoWindowLayout.setVisibility(View.GONE);
        }

        // onClick reads the position back from this tag. It is rewritten on every bind, so a
        // recycled row reports the position it now shows.
        viewHolder.itemLayout.setTag(position);
        viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int position = (int) view.getTag();

                // The old state must be read before the loop clears every flag. Tapping the open
                // row closes it; tapping another row opens that one and closes the previously open
                // row.
                boolean isSelected = coinList.get(position).isOpen();

                for (PortfolioSummary portFolioCoin : coinList) {
                    portFolioCoin.setOpen(false);
                }

                coinList.get(position).setOpen(!isSelected);

                // The scroll request happens only for the last row, whether it is being opened or
                // closed.
                if ( position == coinList.size()-1 ) {
                    lastItemSelected.scrollDown();
                }

                // Rebinds all visible rows so each panel's visibility follows the updated open
                // flags.
                notifyDataSetChanged();
            }

        });

        return convertView;

    }

    /**
     * Callback from the owner of the list, invoked when the last row is tapped.
     */
    public interface LastItemSelected {

        public void scrollDown();

    }

    /**
     * Holds the child views of one row, read back through the R.id.selected_view tag key.
     */
    public class ViewHolder {

        public LinearLayout itemLayout;
        public LinearLayout twoWindowLayout;
        public TextView capacityText;
        public TextView posSizeText;
        public TextView costText;
        public TextView totalGainLossText;
        public TextView gainLossPercentText;
        public TextView valueText;
        public TextView gainLoss24Text;
        public TextView gainLoss24PercentText;
        public ImageView arrowImage;
        public ImageView coinImage;

    }

}
