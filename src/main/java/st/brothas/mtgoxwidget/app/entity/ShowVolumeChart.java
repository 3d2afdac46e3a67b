/*
 * Choices for when to show the volume chart, each tied to a string resource label. getLabels and
 * getValues return parallel arrays in declaration order, so index i in one matches index i in the
 * other. getFromOrdinal turns a stored index back into a choice.
 */
package st.brothas.mtgoxwidget.app.entity;

import android.content.Context;

import st.brothas.mtgoxwidget.R;

public enum ShowVolumeChart {
   ALWAYS_SHOW(R.string.svc_always_show),
   SHOW_NOT_EMPTY(R.string.svc_not_empty),
   ALWAYS_HIDE(R.string.svc_always_hide);

   private int label;

   ShowVolumeChart(int label) {
      this.label = label;
   }

   public int getLabel() {
      return label;
   }

   public static String[] getLabels(Context context) {
      ShowVolumeChart[] values = values();
      String[] result = new String[values.length];
      for (int i = 0; i < values.length; i++) {
         result[i] = context.getString(values[i].label);
      }
      return result;
   }

   public static String[] getValues() {
      ShowVolumeChart[] values = values();
      String[] result = new String[values.length];
      for (int i = 0; i < values.length; i++) {
         result[i] = values[i].name();
      }
      return result;
   }

   /**
    * 0 gives ALWAYS_SHOW and 1 gives SHOW_NOT_EMPTY. Any other value, including negatives, gives
    * ALWAYS_HIDE.
    */
   public static ShowVolumeChart getFromOrdinal(int ordinal) {
      if (ordinal == ALWAYS_SHOW.ordinal()) {
         return ALWAYS_SHOW;
      } else if (ordinal == SHOW_NOT_EMPTY.ordinal()) {
         return SHOW_NOT_EMPTY;
      } else {
         return ALWAYS_HIDE;
      }
   }
}
