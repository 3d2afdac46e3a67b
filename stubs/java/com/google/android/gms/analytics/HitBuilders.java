// Stand-in for the old Google Analytics (Play services) hit builders, which can't be had here: a
// screen-view hit is a small map of parameters for the stand-in Tracker to log.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {
    private HitBuilders() {
    }

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("hitType", "screenview");
            return hit;
        }
    }
}
