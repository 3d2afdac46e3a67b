/*
 * A horizontal menu row built from the menu_item_component layout: an icon, a text label, and a
 * second icon that shows only for items marked paid, all read from LeftMenuItem XML attributes.
 */
package st.brothas.mtgoxwidget.app.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import st.brothas.mtgoxwidget.R;

public class MenuItemView extends LinearLayout {

    public MenuItemView(Context context) {
        this(context, null);
    }

    public MenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With attrs null (the one-argument constructor) no attribute is set, so text and icon
        // come back null and paid comes back false.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LeftMenuItem, 0, 0);
        this.setOrientation(LinearLayout.HORIZONTAL);

        try {
            String text = typedArray.getString(R.styleable.LeftMenuItem_text);
            Drawable iconDrawable = typedArray.getDrawable(R.styleable.LeftMenuItem_icon);
            Boolean paid = typedArray.getBoolean(R.styleable.LeftMenuItem_paid, false);

            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is true, so the inflated children become children of this view and the
            // findViewById calls below can reach them.
            layoutInflater.inflate(R.layout.menu_item_component, this, true);

            ImageView icon = findViewById(R.id.menu_item_icon);
            TextView label = findViewById(R.id.menu_item_label);
            ImageView paidIcon = findViewById(R.id.menu_item_paid);

            icon.setImageDrawable(iconDrawable);
            label.setText(text);
            paidIcon.setVisibility(paid ? VISIBLE : GONE);
        } finally {
            // Recycled in finally so the attribute array is released even if inflation throws.
            typedArray.recycle();
        }

    }
}
