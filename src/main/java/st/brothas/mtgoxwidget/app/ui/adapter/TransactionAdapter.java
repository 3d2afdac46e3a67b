/*
 * Shows transactions in a list, each row with amount, formatted date and an icon for the incoming
 * or outgoing direction. getView either inflates a new row and stores a holder of its child views
 * in the tag, or takes the holder back from a recycled row. It then binds the transaction at that
 * position.
 */
package st.brothas.mtgoxwidget.app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import st.brothas.mtgoxwidget.Constants;
import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.app.entity.Transaction;

public class TransactionAdapter extends ArrayAdapter<Transaction> {

    private LayoutInflater inflater;

    public TransactionAdapter(Context context, List<Transaction> transactions) {
        // Zero resource ids are enough here because getView builds every row view itself.
        super(context, 0, 0, transactions);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        TransactionHolder transactionHolder;
        Transaction transaction = this.getItem(position);
        View view;

        // Only new rows pay for inflation and findViewById; recycled rows get their holder back
        // from the tag.
        if(null == convertView){
            view = inflater.inflate(R.layout.transaction_list_item, null);
            transactionHolder = new TransactionHolder((TextView)view.findViewById(R.id.transaction_amount),
                    (TextView)view.findViewById(R.id.transaction_date),
                    (ImageView)view.findViewById(R.id.transaction_type)
                    );
            view.setTag(transactionHolder);
        } else {
            view = convertView;
            transactionHolder = (TransactionHolder) view.getTag();
        }

        // The date is read as milliseconds since the epoch, as java.util.Date expects, and
        // formatted with the shared PORTFOLIO_SDF pattern.
        transactionHolder.getDateView().setText(
                Constants.PORTFOLIO_SDF.format((new Date(transaction.getDate().longValue())))
        );
        // The amount is shown as String.valueOf renders it, without the two-digit formatting the
        // balance list uses.
        transactionHolder.getAmountView().setText(String.valueOf(transaction.getAmount()));
        // Both branches set an image, so a recycled row never keeps the icon of the transaction it
        // showed before.
        transactionHolder.getTypeView().setImageResource(transaction.isIn() ? R.drawable.in_transaction : R.drawable.out_transaction);

        return view;
    }

    /**
     * Holds a row's child views between binds.
     */
    private class TransactionHolder {
        private TextView amountView;
        private TextView dateView;
        private ImageView typeView;

        private TransactionHolder(TextView amountView, TextView dateView, ImageView typeView) {
            this.amountView = amountView;
            this.dateView = dateView;
            this.typeView = typeView;
        }

        public TextView getAmountView() {
            return amountView;
        }

        public TextView getDateView() {
            return dateView;
        }

        public ImageView getTypeView() {
            return typeView;
        }
    }
}
