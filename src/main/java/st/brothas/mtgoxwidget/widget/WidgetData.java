/*
 * Pairs one fetch's ticker data with the coin icon, which may be null, so both travel together
 * from the background load to the UI update.
 */
package st.brothas.mtgoxwidget.widget;

import android.graphics.Bitmap;

public class WidgetData
{
    private MtGoxTickerData data;
    private Bitmap icon;

    public WidgetData(MtGoxTickerData data, Bitmap icon)
    {
        this.icon = icon;
        this.data = data;
    }

    public Bitmap getIcon()
    {
        return icon;
    }

    public MtGoxTickerData getData()
    {
        return data;
    }
}
