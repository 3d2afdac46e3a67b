// Stand-in for the Play services advertising-id client, which can't be had here: there is no
// advertising id, so getAdvertisingIdInfo always throws IOException (callers fall back to their own
// id).
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public final class AdvertisingIdClient {
    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("no advertising id: Play services are stood in here");
    }

    public static final class Info {
        private final String id;

        private Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
