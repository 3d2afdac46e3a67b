/*
 * Size choices for the volume chart, each pairing a percentage (10, 20, 33 or 50) with a string
 * resource label. getLabels and getValues give parallel arrays in declaration order.
 */
package st.brothas.mtgoxwidget.app.entity;

import android.content.Context;

import st.brothas.mtgoxwidget.R;

public enum VolumeChartSize {
   SMALL(10, R.string.vcs_small),
   MEDIUM(20, R.string.vcs_medium),
   LARGE(33, R.string.vcs_large),
   HALF(50, R.string.vcs_half);

   private final int percent;
   private final int label;

   /**
    * displayName is a string resource id and is stored as label.
    */
   VolumeChartSize(int percent, int displayName) {
      this.percent = percent;
      this.label = displayName;
   }

   public int getPercent() {
      return percent;
   }

   public int getLabel() {
      return label;
   }

   public static String[] getLabels(Context context) {
      VolumeChartSize[] vcs = values();
      String[] result = new String[vcs.length];
      for (int i = 0; i < vcs.length; i++) {
         result[i] = context.getString(vcs[i].label);
      }
      return result;
   }

   public static String[] getValues() {
      VolumeChartSize[] vcs = values();
      String[] result = new String[vcs.length];
      for (int i = 0; i < vcs.length; i++) {
         result[i] = vcs[i].name();
      }
      return result;
   }

   /**
    * 0 gives SMALL, 2 gives LARGE and 3 gives HALF. 1 and any other value, such as 7 or -1, fall
    * to MEDIUM, because the second test accepts anything that is neither LARGE nor HALF.
    */
   public static VolumeChartSize getFromOrdinal(int ordinal) {
      if (ordinal == SMALL.ordinal()) {
         return SMALL;
      } else if (
         (ordinal == MEDIUM.ordinal()) || (ordinal != LARGE.ordinal() && ordinal != HALF.ordinal())) {
         return MEDIUM;
      } else {
         return ordinal == LARGE.ordinal() ? LARGE : HALF;
      }
   }
}
