/*
 * Binds each Notification in a list to a notification_list_item row, reusing inflated rows through
 * a holder kept in the view's tag. getView fills the price, currency, exchange and mode labels and
 * an optional base-price line. It then attaches the two shared remove and edit listeners to the
 * row's buttons and tags each button with the row's Notification, which is how one listener
 * instance can tell which item was clicked. The check list is held beside the items: setCheckList
 * swaps in a new list and asks the list view to rebind.
 */
package st.brothas.mtgoxwidget.app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.app.entity.Notification;

public class NotificationAdapter extends ArrayAdapter<Notification> {

    private LayoutInflater inflater;
    private View.OnClickListener removeListener;
    private View.OnClickListener editListener;
    /**
     * Starts as an empty list rather than null, so getCheckList returns a usable list until
     * setCheckList replaces the reference.
     */
    private ArrayList<Integer> checkList = new ArrayList<>();

    public NotificationAdapter(Context context, List<Notification> notifications, View.OnClickListener removeNotificationListener, View.OnClickListener editNoficationListener) {
        // Both resource ids are 0 because getView is overridden and inflates its own layout, so
        // ArrayAdapter's default row creation is not used for list rows.
        super(context, 0, 0, notifications);
        this.inflater = LayoutInflater.from(context);
        this.removeListener = removeNotificationListener;
        this.editListener = editNoficationListener;
    }

    public ArrayList<Integer> getCheckList() {
        return checkList;
    }

    /**
     * Stores the caller's list reference as given, then notifyDataSetChanged makes the attached
     * list view rebind its visible rows.
     */
    public void setCheckList(ArrayList<Integer> checkList) {
        this.checkList = checkList;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Notification notification = getItem(position);
        NotificationHolder notificationHolder;

        // No recyclable row was offered, so the layout is inflated and its child views looked up
        // once; the holder saved in the tag lets later binds of this row skip findViewById.
        if (view == null) {
            view = inflater.inflate(R.layout.notification_list_item, null);
            notificationHolder = new NotificationHolder(
                    (TextView) view.findViewById(R.id.notification_price_lbl),
                    (TextView) view.findViewById(R.id.notification_currency_lbl),
                    (TextView) view.findViewById(R.id.notification_exchange_lbl),
                    (TextView) view.findViewById(R.id.notification_persistent_lbl),
                    (TextView) view.findViewById(R.id.notification_base_price_lbl),
                    (ImageButton) view.findViewById(R.id.notification_delete_btn),
                    (ImageButton) view.findViewById(R.id.notification_edit_btn)
            );
            view.setTag(notificationHolder);
        } else {
            // A recycled row carries the holder that was set as its tag when the row was first
            // inflated.
            notificationHolder = (NotificationHolder) view.getTag();
        }

        notificationHolder.getFirstLineView().setText(notification.getFirstLine());
        notificationHolder.getFirstLineCurrencyView().setText(notification.getCurrencyRepresentation());
        notificationHolder.getSecondLineView().setText(notification.getExchange());
        notificationHolder.getThirdLineView().setText(notification.getModeRes());
        // The else branch clears the line so a recycled row doesn't keep the previous item's base
        // price. With a base price of 250.5 and currency "eur", the text is the localized label,
        // then " 250.5 EUR". getCurrency must be non-null whenever a base price is set.
        if (notification.getBasePrice() != null)
            notificationHolder.getBasePriceView().setText(getContext().getString(R.string.notification_base_price) + " " + notification.getBasePrice() + " " + notification.getCurrency().toUpperCase());
        else notificationHolder.getBasePriceView().setText("");
        // The same two listener objects serve every row; they are attached again on each bind, and
        // the Notification tags set next are reassigned each time because a recycled row now shows
        // a different item.
        notificationHolder.getRemoveNotificationView().setOnClickListener(removeListener);
        notificationHolder.getEditNotificationView().setOnClickListener(editListener);
        notificationHolder.getRemoveNotificationView().setTag(notification);
        notificationHolder.getEditNotificationView().setTag(notification);

        return view;
    }


    /**
     * Caches the seven child views of one row, so rebinding a recycled row only swaps texts,
     * listeners and tags.
     */
    private class NotificationHolder {
        private TextView firstLineView;
        private TextView firstLineCurrencyView;
        private TextView secondLineView;
        private TextView thirdLineView;
        private TextView basePriceView;
        private ImageButton removeNotificationView;
        private ImageButton editNotificationView;

        private NotificationHolder(TextView firstLineView, TextView firstLineCurrencyView, TextView secondLineView, TextView thirdLineView, TextView basePriceView, ImageButton removeButton, ImageButton editButton) {
            this.firstLineView = firstLineView;
            this.firstLineCurrencyView = firstLineCurrencyView;
            this.secondLineView = secondLineView;
            this.thirdLineView = thirdLineView;
            this.basePriceView = basePriceView;
            this.removeNotificationView = removeButton;
            this.editNotificationView = editButton;
        }

        private void setFirstLineView(TextView firstLineView) {
            this.firstLineView = firstLineView;
        }

        private TextView getFirstLineCurrencyView() {
            return firstLineCurrencyView;
        }

        private void setFirstLineCurrencyView(TextView firstLineCurrencyView) {
            this.firstLineCurrencyView = firstLineCurrencyView;
        }

        private void setSecondLineView(TextView secondLineView) {
            this.secondLineView = secondLineView;
        }

        private void setThirdLineView(TextView thirdLineView) {
            this.thirdLineView = thirdLineView;
        }

        private void setBasePriceView(TextView basePriceView) {
            this.basePriceView = basePriceView;
        }

        private void setRemoveNotificationView(ImageButton removeItemButton) {
            this.removeNotificationView = removeItemButton;
        }

        private TextView getFirstLineView() {
            return firstLineView;
        }

        private TextView getSecondLineView() {
            return secondLineView;
        }

        private TextView getThirdLineView() {
            return thirdLineView;
        }

        private TextView getBasePriceView() {
            return basePriceView;
        }

        private ImageButton getRemoveNotificationView() {
            return removeNotificationView;
        }

        public ImageButton getEditNotificationView() {
            return editNotificationView;
        }
    }

}
