/*
 * Refresh interval choices, each pairing a string resource label with a period in milliseconds.
 * getLabels and getValues build parallel arrays in declaration order, and getFromOrdinal maps a
 * stored index back to a choice.
 */
package st.brothas.mtgoxwidget.app.entity;

import android.content.Context;

import st.brothas.mtgoxwidget.R;

public enum UpdateRates {
   /**
    * Each product is computed as an int and widened to long: 30000, 60000, 120000 and 300000 ms,
    * all well inside int range.
    */
   THIRTY_SECOND(R.string.ur_thirty_seconds, 1000 * 30),
   ONE_MIN(R.string.ur_one_min, 1000 * 60), TWO_MIN(R.string.ur_two_min, 1000 * 60 * 2),
   FIVE_MIN(R.string.ur_five_min, 1000 * 60 * 5);

   private int displayResId;
   private long intervalInMillis;

   public int getDisplayResId() {
      return displayResId;
   }

   public long getIntervalInMillis() {
      return intervalInMillis;
   }

   UpdateRates(int displayResId, long intervalInMillis) {
      this.displayResId = displayResId;
      this.intervalInMillis = intervalInMillis;
   }

   public static String[] getLabels(Context context) {
      String[] result = new String[values().length];
      UpdateRates[] values = values();
      for (int i = 0; i < values.length; i++) {
         result[i] = context.getString(values[i].getDisplayResId());
      }
      return result;
   }

   public static String[] getValues() {
      String[] result = new String[values().length];
      UpdateRates[] values = values();
      for (int i = 0; i < values.length; i++) {
         result[i] = values[i].name();
      }
      return result;
   }

   /**
    * 0 to 2 map to the first three choices in order. Any other value, such as 3, 9 or -1, gives
    * FIVE_MIN.
    */
   public static UpdateRates getFromOrdinal(int ordinal) {
      if (ordinal == THIRTY_SECOND.ordinal()) {
         return THIRTY_SECOND;
      } else if (ordinal == ONE_MIN.ordinal()) {
         return ONE_MIN;
      } else if (ordinal == TWO_MIN.ordinal()) {
         return TWO_MIN;
      } else {
         return FIVE_MIN;
      }
   }
}
