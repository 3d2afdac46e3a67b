/*
 * Fills news list rows with title, publish date and source for any ListEntity. Each inflated row
 * keeps a NewsHolder in its tag, so recycled rows skip the view lookups. Dates are formatted with
 * the shared NEWS_SDF format.
 */
package st.brothas.mtgoxwidget.app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import st.brothas.mtgoxwidget.Constants;
import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.app.entity.ListEntity;

public class NewsAdapter<T extends ListEntity> extends ArrayAdapter<T> {

    private LayoutInflater inflater;

    public NewsAdapter(Context context, List<T> items) {
        // The zero resource ids are never used, because getView inflates its own layout.
        super(context, 0, 0, items);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        T item = getItem(position);

        NewsHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.news_list_item, null);

            holder = new NewsHolder((TextView)convertView.findViewById(R.id.news_title),
                    (TextView)convertView.findViewById(R.id.news_date),
                    (TextView)convertView.findViewById(R.id.news_src));

            // The holder goes into the plain tag; the else branch depends on this to read it back.
            convertView.setTag(holder);

        }
        else{
            holder = (NewsHolder)convertView.getTag();
        }

        holder.getTitleView().setText(item.getTitle());
        // getPublicTime is treated as milliseconds since the epoch.
        holder.getDateView().setText(Constants.NEWS_SDF.format(new Date(item.getPublicTime())));
        holder.getSrcView().setText(item.getSrc());

        return convertView;
    }

    private class NewsHolder {

        private TextView titleView;
        private TextView dateView;
        private TextView srcView;

        private NewsHolder(TextView titleView, TextView dateView, TextView srcView) {
            this.titleView = titleView;
            this.dateView= dateView;
            this.srcView = srcView;
        }

        private TextView getTitleView() {
            return titleView;
        }

        private TextView getDateView() {
            return dateView;
        }

        private TextView getSrcView() {
            return srcView;
        }
    }
}
