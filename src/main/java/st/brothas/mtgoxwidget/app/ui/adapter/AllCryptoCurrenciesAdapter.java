/*
 * Fills list rows for cryptocurrencies with name, code, price, percent change, market cap and
 * volume. Rows reuse a ViewHolder stored on the view. Coin icons come from a cache when present;
 * otherwise a shared two-thread pool loads them and posts the bitmap back. The row's position tag
 * guards against placing an icon in a view that has since been recycled. Row clicks are passed to
 * the hosting context when it implements OnItemClickListener, always with the default currency and
 * exchange.
 */
package st.brothas.mtgoxwidget.app.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.WidgetType;
import st.brothas.mtgoxwidget.app.entity.CryptoCurrency;
import st.brothas.mtgoxwidget.widget.WidgetCoinIconProvider;

public class AllCryptoCurrenciesAdapter extends ArrayAdapter<CryptoCurrency> {

    private Context context;
    /**
     * Shared by all adapters, so the screen's new adapters add no threads.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(2);
    private NumberFormat numberFormat;
    private WidgetCoinIconProvider iconProvider;
    private OnItemClickListener onItemClickListener;
    private ArrayList<CryptoCurrency> dataList;
    /**
     * Every row click sends this fixed currency and exchange pair, whatever the row shows.
     */
    private String DEF_CURRENCY = "usd";
    private String DEF_EXCHANGE = "Kraken";

    public AllCryptoCurrenciesAdapter(Context context, int resource, List<CryptoCurrency> objects) {

        super(context, resource, objects);
        this.context = context;
        // The caller must pass an ArrayList; any other List type throws ClassCastException here.
        dataList = (ArrayList<CryptoCurrency>) objects;
        this.numberFormat = NumberFormat.getInstance();
        this.iconProvider = new WidgetCoinIconProvider(context);

        // When the context does not implement the interface, row clicks do nothing.
        if (context instanceof OnItemClickListener) {
            onItemClickListener = (OnItemClickListener) context;
        }
    }


    @Override
    public int getCount() {
        // The count is read from the list given to the constructor.
        return dataList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CryptoCurrency cryptoCurrency = getItem(position);

        ViewHolder holder;

        if (convertView == null) {

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_currency, null);

            holder = new ViewHolder();
            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.item_layout);
            holder.coinImage = (ImageView) convertView.findViewById(R.id.coinImage);
            holder.caption = (TextView)convertView.findViewById(R.id.caption);
            holder.volumeUSD = (TextView)convertView.findViewById(R.id.volume_usd);
            holder.markedCap = (TextView)convertView.findViewById(R.id.marked_cap_usd);
            holder.code = (TextView)convertView.findViewById(R.id.code);
            holder.priceUSD = (TextView)convertView.findViewById(R.id.price_usd);
            holder.percentChange = (TextView)convertView.findViewById(R.id.percent_change);

            // Stored under an id key, so the holder does not take the view's plain tag slot.
            convertView.setTag(R.id.view_holder, holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag(R.id.view_holder);
        }

        String coinName = cryptoCurrency.getCode();

        // Shows the placeholder first, so a recycled view never keeps the previous coin's icon
        // while a load is running.
        holder.coinImage.setImageResource(R.drawable.app_icon_round);
        Bitmap cachedImage = iconProvider.getCachedIcon(coinName, WidgetType.SMALL);
        // Marks which position this view shows now; ImageLoadRunnable compares against this tag
        // before it sets its bitmap.
        holder.coinImage.setTag(position);

        if (cachedImage == null) {
            Runnable loader = new ImageLoadRunnable(iconProvider, holder.coinImage, coinName, position);
            // The load runs on the pool, not on the UI thread.
            executorService.execute(loader);
        }
        else{
            holder.coinImage.setImageBitmap(cachedImage);
        }

        holder.caption.setText(cryptoCurrency.getCaption());
        holder.code.setText(cryptoCurrency.getCode());
        // The price is the raw double text, with no rounding.
        holder.priceUSD.setText("$" + String.valueOf(cryptoCurrency.getPriceUSD()));

        holder.percentChange.setText(Utils.roundDouble(cryptoCurrency.getPercentChange(), 1) + "%");
        holder.markedCap.setText("$" + Utils.formatAllCoins(cryptoCurrency.getMarkedCapUSD()));
        holder.volumeUSD.setText("$" + Utils.formatAllCoins(cryptoCurrency.getVolumeUSD()));

        // Only a negative change is red; zero counts as green.
        if (cryptoCurrency.getPercentChange() < 0) {
            holder.percentChange.setTextColor(context.getResources().getColor(R.color.red));
        }
        else{
            holder.percentChange.setTextColor(context.getResources().getColor(R.color.green));
        }

        // The tag is refreshed on each bind, so the click handler reads the row's current position
        // and not the one it was created for.
        holder.itemLayout.setTag(position);
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                CryptoCurrency element = getItem(position);
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(element.getCode(), DEF_CURRENCY, DEF_EXCHANGE);
                }
            }
        });

        return convertView;
    }

    public interface OnItemClickListener{
        void onItemClick(String coin, String currency, String exchange);
    }

    private static class ViewHolder {
        private LinearLayout itemLayout;
        private ImageView coinImage;
        private TextView caption;
        private TextView volumeUSD;
        private TextView markedCap;
        private TextView code;
        private TextView priceUSD;
        private TextView percentChange;
    }

    /**
     * Loads one icon off the UI thread and hands it to the view only while the view still shows
     * the same position. For example, if a view tagged 3 is rebound to row 15, the load for row 3
     * sees tag 15 and discards its bitmap.
     */
    private static class ImageLoadRunnable implements Runnable {

        private WidgetCoinIconProvider iconProvider;
        private ImageView coinImage;
        private String coinKey;
        private int position;

        public ImageLoadRunnable(WidgetCoinIconProvider iconProvider, ImageView coinImage, String coinKey, int position) {
            this.iconProvider = iconProvider;
            this.coinImage = coinImage;
            this.coinKey = coinKey;
            this.position = position;
        }
        @Override
        public void run() {
            // Runs on a pool thread; a null result leaves the placeholder in place.
            final Bitmap image = iconProvider.getCoinIcon(coinKey, WidgetType.SMALL);
            if (image != null) {
                Object tag = coinImage.getTag();
                if (tag instanceof Integer) {
                    Integer storedPosition = (Integer)tag;
                    // This first check skips posting when the view was already rebound.
                    if (storedPosition == position) {
                        coinImage.post(new Runnable() {
                            @Override
                            public void run() {
                                // The view may have been recycled since the check above.
                                if (Integer.valueOf(position).equals(coinImage.getTag())) {
                                    coinImage.setImageBitmap(image);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

}
