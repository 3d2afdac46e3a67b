/*
 * Checks the news screen on Robolectric: it waits for the list to fill from the test server and
 * checks the first title order. It then picks the second entry of the sort dialog and checks the
 * new order. Last, it taps the third row and hands the started intent to a details screen to
 * confirm that its WebView loads the article link.
 */
package st.brothas.mtgoxwidget.app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.TestHost;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

    private static List<String> titles(ListView list) {
        // Rows are built through the adapter's getView instead of being read from the list's
        // children, so titles are read even when the list holds no laid-out rows.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.news_title);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    @Test
    public void showsNewsByRatingThenDateAndOpensArticle() {
        TestHost.server();
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.news_list);
        TestHost.waitUntil(() -> list.getAdapter().getCount() > 0);
        assertEquals(List.of("Block reward schedule explained", "How order books set the spread",
                "Exchange volumes rise for the third week"), titles(list));

        shadowOf(activity).clickMenuItem(R.id.news_sort);
        // The second sort option keeps the first title in place and swaps the other two.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(List.of("Block reward schedule explained", "Exchange volumes rise for the third week",
                "How order books set the spread"), titles(list));

        shadowOf(list).performItemClick(2);
        Intent article = shadowOf(activity).getNextStartedActivity();
        // Robolectric records the intent without launching anything, so the details screen is
        // built by hand from that intent.
        NewsDetailsActivity details = Robolectric.buildActivity(NewsDetailsActivity.class, article).setup().get();
        WebView page = details.findViewById(R.id.webview_details_view);
        assertEquals("https://learn.example/order-books", shadowOf(page).getLastLoadedUrl());
    }
}
