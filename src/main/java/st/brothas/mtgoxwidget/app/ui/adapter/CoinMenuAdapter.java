/*
 * Binds a cursor of coin menu rows by hand, using column names given by the caller. Each row shows
 * a label, highlights the listener's selected position and has a favorite checkbox. Label clicks
 * and checkbox toggles are sent to the listener with the row's key column. Column indexes are
 * looked up again on every cursor swap, so binding reads the right columns for the current cursor.
 */
package st.brothas.mtgoxwidget.app.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import st.brothas.mtgoxwidget.R;

public class CoinMenuAdapter extends SimpleCursorAdapter {

    private String labelColumnName;
    private String favoriteColumnName;
    private String keyColumnName;

    private int labelIndex;
    private int favoriteIndex;
    private int keyIndex;

    private CoinMenuListener listener;

    /**
     * Background used for the row at the listener's selected position; the other rows are
     * transparent.
     */
    private int selColor = Color.parseColor("#75b9b3");

    public CoinMenuAdapter(Context context, Cursor cursor,
                           String labelColumnName, String favoriteColumnName, String keyColumnName,
                           CoinMenuListener listener) {
        // The empty from and to arrays make SimpleCursorAdapter map no columns by itself; bindView
        // sets every view.
        super(context, R.layout.coin_menu_list_item, cursor, new String[]{}, new int[]{});

        this.labelColumnName = labelColumnName;
        this.favoriteColumnName = favoriteColumnName;
        this.keyColumnName = keyColumnName;

        this.listener = listener;
        findColumns(cursor);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder holder = (ViewHolder)view.getTag();
        // When the view's tag holds no holder, one is built from the view's children.
        if(holder == null){
            holder = new ViewHolder(view);
        }
        // The listener's selected position is checked against the cursor row being bound, so only
        // one row is tinted.
        boolean selected = (listener.getSelectedPosition() == cursor.getPosition());
        holder.menuLayout.setBackgroundColor(selected ? selColor : Color.TRANSPARENT);
        holder.labelView.setText(cursor.getString(labelIndex));
        final String key = cursor.getString(keyIndex);
        holder.labelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onDataSelected(key);
            }
        });
        // Only the stored value 1 means favorite; any other number shows the box unchecked.
        boolean isFavorite = cursor.getInt(favoriteIndex) == 1;
        holder.favoritesBtn.setChecked(isFavorite);

        holder.favoritesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click arrives after the box toggles, so isChecked gives the new state.
                boolean isFav = ((CheckBox) view).isChecked();
                if (isFav) {
                    listener.addToFavorite(key);
                } else {
                    listener.removeFromFavorite(key);
                }
            }
        });
    }

    private class ViewHolder {
        LinearLayout menuLayout;
        CheckBox favoritesBtn;
        TextView labelView;

        ViewHolder(View convertView){
            menuLayout = (LinearLayout)convertView.findViewById(R.id.coin_menu_layout);
            favoritesBtn = (CheckBox)convertView.findViewById(R.id.coin_menu_favorite);
            labelView = (TextView)convertView.findViewById(R.id.coin_menu_label);
        }
    }

    public interface CoinMenuListener {
        void addToFavorite(String key);
        void removeFromFavorite(String key);
        void onDataSelected(String key);
        int getSelectedPosition();
    }

    /**
     * getColumnIndex gives -1 for a column that is not present. A null cursor leaves the earlier
     * indexes unchanged.
     */
    private void findColumns(Cursor cursor) {
        if (cursor != null) {
            labelIndex = cursor.getColumnIndex(labelColumnName);
            favoriteIndex = cursor.getColumnIndex(favoriteColumnName);
            keyIndex = cursor.getColumnIndex(keyColumnName);
        }
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        // The indexes are refreshed before the swap, so the next bind reads columns from the new
        // cursor.
        findColumns(c);
        return super.swapCursor(c);
    }
}
