/*
 * Supplies coin icon bitmaps for widgets from a file cache in the app's data directory, fetching
 * and storing an icon only when no cached file exists. Each coin and widget type has its own PNG
 * file, and the fetched size is scaled by screen density. Creating an instance starts a thread
 * that deletes an older cache directory while the current one is created.
 */
package st.brothas.mtgoxwidget.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;

import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.WidgetType;
import st.brothas.mtgoxwidget.app.logger.Logger;
import st.brothas.mtgoxwidget.app.network.TickerNetworkClient;

/**
 * Provides coin icons for widgets, cached on disk.
 */
public class WidgetCoinIconProvider
{
    private String iconCacheDir;
    private String iconCacheOldDir;
    private float dpiScaleFactor;
    protected Logger logger;

    public WidgetCoinIconProvider(Context context)
    {
        iconCacheOldDir = context.getApplicationInfo().dataDir + File.separator + "icon";
        iconCacheDir = context.getApplicationInfo().dataDir + File.separator + "icon_v2";

        // The screen density, used to turn the widget type's mdpi icon size into pixels.
        this.dpiScaleFactor = context.getResources().getDisplayMetrics().density;
        logger = Logger.getInstance();
        // A thread clears the old cache directory.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                deleteDirRecursive(new File(iconCacheOldDir));
            }
        }).start();

        new File(iconCacheDir).mkdirs();
    }

    /**
     * Works depth first: files and subdirectories are removed before the directory itself. A path
     * that is not a directory, or does not exist, is left alone, and failed file deletes are only
     * logged.
     */
    void deleteDirRecursive(File curDir)
    {
        // remove the directory with all its contents
        this.logger.info(getClass(), "DELETE PREVIOUS TOP" + curDir.getPath());
        if (curDir.isDirectory())
        {
            for (File f : curDir.listFiles())
            {
                if (f.isDirectory())
                {
                    this.logger.info(getClass(), "Recursive Called" + f.getPath());
                    deleteDirRecursive(f);
                }
                else
                {
                    boolean result = f.delete();
                    if (!result)
                    {
                        this.logger.info(getClass(), "Deleted FAIL" + f.getPath());
                    }
                    else
                    {
                        this.logger.info(getClass(), "Deleted Success" + f.getPath());
                    }
                }
            }
            curDir.delete();
        }
    }

    /**
     * Checks the cache first. The server is asked only on a miss, and only a non-null download is
     * saved, so a failed fetch is tried again on the next call.
     */
    public Bitmap getCoinIcon(String coinKey, WidgetType widgetType)
    {
        // Image is loaded from cache
        Bitmap bmp = getCachedIcon(coinKey, widgetType);
        if (bmp == null)
        {
            // Image is loaded from server
            bmp = loadImageFromServer(coinKey, widgetType);
            if (bmp != null)
            {
                saveBitmapToCache(coinKey, widgetType, bmp);
            }
        }
        return bmp;
    }

    /**
     * A missing or unreadable file is caught and logged, and the method returns null, which
     * getCoinIcon treats as a cache miss.
     */
    public Bitmap getCachedIcon(String coinKey, WidgetType widgetType)
    {
        String bitmapCacheFileName = getIconFileName(coinKey, widgetType);

        File file = new File(iconCacheDir + File.separator + bitmapCacheFileName);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = null;
        try (FileInputStream stream = new FileInputStream(file))
        {
            bitmap = BitmapFactory.decodeStream(stream, null, options);
        }
        catch (Exception e)
        {
            Logger.getInstance().error(getClass(), "getCachedIcon", e);
        }

        return bitmap;
    }

    private Bitmap loadImageFromServer(String coinKey, WidgetType widgetType)
    {
        Bitmap bmp = null;
        // Example: an mdpi size of 32 at density 2.0 asks for a 64 px icon.
        int mdpiIconSize = (int) (dpiScaleFactor * widgetType.getMdpiIconSize());
        String url = TickerNetworkClient.getInstance().getIconUrl(coinKey, mdpiIconSize);
        // A null URL from the network client leaves the result null.
        if (url != null)
        {
            bmp = Utils.getBitmapFromURL(url);
        }
        return bmp;
    }

    private void saveBitmapToCache(String coinKey, WidgetType widgetType, Bitmap bmp)
    {
        String bitmapCacheFileName = getIconFileName(coinKey, widgetType);
        Utils.saveImageToFile(bmp, iconCacheDir + File.separator + bitmapCacheFileName);
    }

    /**
     * Builds one file name per coin and widget type, so each type keeps its own icon size.
     */
    private String getIconFileName(String coinKey, WidgetType widgetType)
    {
        return coinKey + "_" + widgetType.getIconSuffix() + ".png";
    }
}
