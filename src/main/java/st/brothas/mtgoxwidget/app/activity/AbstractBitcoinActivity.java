/*
 * Pads activity content away from the system bars and display cutouts. The setContentView(int)
 * override attaches a window insets listener right after the layout is inflated, so subclasses
 * need no extra call; other setContentView overloads are not overridden and attach nothing. A
 * layout containing R.id.drawer_layout gets the listener on its content view, which is padded on
 * all sides, while the drawer menu gets only top and bottom padding. Any other layout pads the
 * first child of the content frame. Each side uses the larger of the system-bar and cutout inset.
 */
package st.brothas.mtgoxwidget.app.activity;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import st.brothas.mtgoxwidget.R;

/**
 * A base for activities, which applies window insets padding after the content view is set
 */
public abstract class AbstractBitcoinActivity extends AppCompatActivity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Must follow super.setContentView, because the views looked up by id exist only once the
        // layout is inflated.
        setupInsets();
    }

    /**
     * Applies padding for the system bars and display cutouts, so that
     * content isn't drawn in unsafe areas.
     */
    private void setupInsets() {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            // --- This is the NavigationDrawer layout ---
            // Both the main content and the drawer menu need insets handling correctly.
            View contentView = findViewById(R.id.content_layout);
            View menuView = findViewById(R.id.drawer_menu_view);

            ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, insets) -> {
                // Prefers the window's root insets and falls back to the insets handed to the
                // listener when the view is not attached yet.
                WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(v);
                if (windowInsets == null) {
                    windowInsets = insets;
                }

                Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets cutouts = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());

                // Taking the maximum per side clears both obstacles, e.g. a 24 px status bar
                // beside a 32 px top cutout gives a top padding of 32.
                int left = Math.max(systemBars.left, cutouts.left);
                int top = Math.max(systemBars.top, cutouts.top);
                int right = Math.max(systemBars.right, cutouts.right);
                int bottom = Math.max(systemBars.bottom, cutouts.bottom);

                // Apply padding to the main content.
                v.setPadding(left, top, right, bottom);

                // Also apply top and bottom padding to the menu so it doesn't draw behind the system bars.
                if (menuView != null) {
                    // Keep the menu's horizontal padding, adjust only top and bottom.
                    menuView.setPadding(
                            menuView.getPaddingLeft(),
                            top,
                            menuView.getPaddingRight(),
                            bottom
                    );
                }
                // Returns the insets unconsumed, so dispatch continues to other views. The
                // listener runs again whenever insets change, e.g. on rotation, and each time
                // overwrites any padding the layout itself declared on that view.
                return insets;
            });

        } else {
            // --- This is a layout without a navigation drawer ---
            ViewGroup rootView = findViewById(android.R.id.content);
            // With an empty content frame no listener is attached and no padding is applied.
            if (rootView != null && rootView.getChildCount() > 0) {
                View mainLayout = rootView.getChildAt(0);
                ViewCompat.setOnApplyWindowInsetsListener(mainLayout, (v, insets) -> {
                    WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(v);
                    if (windowInsets == null) {
                        windowInsets = insets;
                    }

                    Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                    Insets cutouts = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());

                    int left = Math.max(systemBars.left, cutouts.left);
                    int top = Math.max(systemBars.top, cutouts.top);
                    int right = Math.max(systemBars.right, cutouts.right);
                    int bottom = Math.max(systemBars.bottom, cutouts.bottom);

                    v.setPadding(left, top, right, bottom);
                    return insets;
                });
            }
        }
    }
}
