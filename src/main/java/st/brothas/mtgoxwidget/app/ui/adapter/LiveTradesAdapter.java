/*
 * Shows live trades in a RecyclerView, with type, time, price and amount per row. setItems pushes
 * each new trade to the top with its own insert notice. onBindViewHolder colors a row by comparing
 * its price with the row below it: green for a rise, red for a fall, white when equal or when
 * there is no row below. The context for color lookup is taken in onCreateViewHolder, which runs
 * before any bind.
 */
package st.brothas.mtgoxwidget.app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.entity.LiveTransaction;
import st.brothas.mtgoxwidget.app.entity.RoundedDouble;

public class LiveTradesAdapter extends RecyclerView.Adapter<LiveTradesAdapter.OperationsViewHolder> {

    /**
     * Type codes matched by getStringType.
     */
    private static int BUY = 1;
    private static int SELL = 2;

    private Context context;
    private Double previousValue;
    private List<LiveTransaction> liveTransactionList = new ArrayList<>();

    /**
     * Each item goes to index 0, so a batch [a, b, c] ends up shown as c, b, a above the older
     * rows.
     */
    public void setItems(List<LiveTransaction> list) {
        for(LiveTransaction item : list) {
            liveTransactionList.add(0, item);
            notifyItemInserted(0);
        }
    }

    public void clearItems() {
        liveTransactionList.clear();
        notifyDataSetChanged();
    }

    @Override
    public OperationsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.live_trades_item, parent, false);
        // Saved for the color lookups in onBindViewHolder.
        this.context = parent.getContext();
        return new OperationsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OperationsViewHolder holder, int pos) {
        LiveTransaction item = liveTransactionList.get(pos);
        double currentValue = item.getPrice();
        // Utils.formatValue gives the display text for the price.
        RoundedDouble roundedDouble = Utils.formatValue(currentValue);
        holder.typeTextView.setText(getStringType(item.getType()));
        holder.timeTextView.setText(getStringTime(item.getTime()));
        holder.priceTextView.setText(roundedDouble.getResult());
        holder.amountTextView.setText(Double.toString(item.getAmount()));
        // The last row has no older trade to compare with, so it is shown white.
        if (liveTransactionList.size() > pos+1) {
            double nextValue = liveTransactionList.get(pos + 1).getPrice();
            // For example, 101 at this row over 100 below it gives green, and 99 gives red.
            if (nextValue < currentValue) {
                setTextColor(holder, context.getResources().getColor(R.color.green));
            } else if (nextValue > currentValue) {
                setTextColor(holder, context.getResources().getColor(R.color.red));
            } else {
                setTextColor(holder, context.getResources().getColor(R.color.white));
            }
        } else {
            setTextColor(holder, context.getResources().getColor(R.color.white));
        }
    }

    /**
     * Takes a resolved color value, not a resource id, and applies it to all four columns.
     */
    private void setTextColor(OperationsViewHolder holder, int colorId) {
        holder.typeTextView.setTextColor(colorId);
        holder.timeTextView.setTextColor(colorId);
        holder.priceTextView.setTextColor(colorId);
        holder.amountTextView.setTextColor(colorId);
    }

    @Override
    public int getItemCount() {
        return liveTransactionList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    class OperationsViewHolder extends RecyclerView.ViewHolder {

        private TextView typeTextView;
        private TextView timeTextView;
        private TextView priceTextView;
        private TextView amountTextView;

        public OperationsViewHolder(View itemView) {
            super(itemView);
            typeTextView = (TextView)itemView.findViewById(R.id.typeTextView);
            timeTextView = (TextView)itemView.findViewById(R.id.timeTextView);
            priceTextView = (TextView)itemView.findViewById(R.id.priceTextView);
            amountTextView = (TextView)itemView.findViewById(R.id.amountTextView);
        }
    }

    /**
     * The value is in seconds since the epoch and is scaled to milliseconds. It is shown as
     * 24-hour time in the device's default time zone.
     */
    private String getStringTime(long value) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        Date date = new Date(value*1000);
        return sdf.format(date);
    }

    /**
     * Returns null for any code other than 1 or 2.
     */
    private String getStringType(int type) {
        if (type == BUY) {return "Buy";}
        else if (type == SELL){return "Sell";}
        return null;
    }
}
