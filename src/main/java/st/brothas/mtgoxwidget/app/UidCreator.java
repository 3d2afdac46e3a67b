/*
 * Gives the app a stable user id. getUid tries the id saved in AppStore, then the first line of a
 * ".uid" file in the app directory on external storage, then a newly generated id. The result is
 * saved back into AppStore, so the lookup runs only until an id is stored.
 */
package st.brothas.mtgoxwidget.app;

import android.content.Context;
import android.os.Environment;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.logger.Logger;

public class UidCreator {

    private static final String FILE_NAME = ".uid";

    /**
     * AppStore must already be initialised. A stored id is returned as is. A file or generated id
     * is stored trimmed but returned as found, and the file id is already trimmed.
     */
    public static String getUid(Context context) {
        String uid = AppStore.getInstance().getAppUID();

        if (uid == null) {
            uid = getFileUid();

            if (uid == null) {
                uid = generateUid(context);
            }
            AppStore.getInstance().setAppUid(uid.trim());

        }
        return uid;
    }

    private static String generateUid(Context context) {
        try {
            // Any exception, for example when Play services cannot supply the advertising id, is
            // logged and leads to a random UUID.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // getId returns null when the ad id is unavailable; a random UUID is used then.
            if (adInfo.getId() != null) {
                return adInfo.getId();
            }
        } catch (Exception e) {
            Logger.getInstance().error(UidCreator.class, "generateUid error", e);
        }
        return UUID.randomUUID().toString();
    }


    /**
     * Returns null when external storage is not readable, the file is missing or empty, or reading
     * fails. Otherwise it returns the first line, trimmed.
     */
    private static String getFileUid() {
        if (storageAvailableForRead()) {
            File file = new File(Utils.getAppDir(), FILE_NAME);
            String result = null;
            if (file.exists()) {
                try {
                    InputStream inputStream = new FileInputStream(file);
                    InputStreamReader inputreader = new InputStreamReader(inputStream);
                    BufferedReader bufferedreader = new BufferedReader(inputreader);
                    result = bufferedreader.readLine();

                    inputreader.close();
                    inputStream.close();
                    bufferedreader.close();

                    if (result != null) {
                        return result.trim();
                    }
                } catch (IOException e) {
                    Logger.getInstance().error(UidCreator.class, "error getting file uid", e);
                }
            }
        }
        return null;
    }





    /**
     * A read-only mount is enough, because the file is only read here.
     */
    private static boolean storageAvailableForRead()  {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

    }
}
