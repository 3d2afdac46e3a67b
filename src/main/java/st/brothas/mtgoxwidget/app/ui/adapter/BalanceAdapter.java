/*
 * Shows addresses in a list, one row each with name, two-digit balance and a delete button. Rows
 * are recycled through a holder kept in the view's tag. Every delete button shares one listener
 * supplied by the caller, which tells rows apart by the address string put in the button's tag.
 */
package st.brothas.mtgoxwidget.app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.entity.Address;

public class BalanceAdapter extends ArrayAdapter<Address> {

    private LayoutInflater inflater;
    private View.OnClickListener removeListener;

    public BalanceAdapter(Context context, List<Address> addresses, View.OnClickListener listener) {
        // Resource ids of zero are passed because getView inflates its own layout instead of using
        // ArrayAdapter's default row views.
        super(context, 0, 0, addresses);
        inflater = LayoutInflater.from(context);
        this.removeListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view;
        AddressHolder addressHolder;

        Address address = this.getItem(position);
        // A new row is inflated and its child views looked up once; a recycled convertView reuses
        // the holder set on it earlier, so findViewById is not repeated while scrolling.
        if (null == convertView) {
            view = inflater.inflate(R.layout.address_list_item, null);
            addressHolder = new AddressHolder((TextView)view.findViewById(R.id.address_name),
                    (TextView)view.findViewById(R.id.address_balance),
                    (ImageButton)view.findViewById(R.id.address_delete_btn));
            view.setTag(addressHolder);
        } else {
            view = convertView;
            addressHolder = (AddressHolder) view.getTag();
        }

        addressHolder.getNameView().setText(address.getName());
        addressHolder.getBalanceView().setText(Utils.formatTwoDigit(address.getBalance()));
        // Listener and tag are set on every bind, since a recycled button still carries the tag of
        // the row it showed before.
        addressHolder.getRemoveBtn().setOnClickListener(removeListener);
        addressHolder.getRemoveBtn().setTag(address.getAddress());

        return view;
    }

    /**
     * Keeps a row's three child views so that binding does not search the layout again.
     */
    private class AddressHolder {
        private TextView nameView;
        private TextView balanceView;
        private ImageButton removeBtn;
        
        private AddressHolder(TextView nameView, TextView balanceView, ImageButton removeBtn) {
            this.nameView = nameView;
            this.balanceView = balanceView;
            this.removeBtn = removeBtn;
        }

        public TextView getNameView() {
            return nameView;
        }

        public TextView getBalanceView() {
            return balanceView;
        }

        public ImageButton getRemoveBtn() {
            return removeBtn;
        }
        
    }

}
