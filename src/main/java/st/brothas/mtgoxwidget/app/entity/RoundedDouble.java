/*
 * Pairs a rounded number already formatted as text with a flag marking it below zero. Both are
 * mutable, and nothing keeps the flag in step with the string.
 */
package st.brothas.mtgoxwidget.app.entity;

public class RoundedDouble {
   private String result;
   private boolean isLessThenZero;

   public RoundedDouble(String result, boolean lessThenZero) {
      this.result = result;
      isLessThenZero = lessThenZero;
   }

   public String getResult() {
      return result;
   }

   public void setResult(String result) {
      this.result = result;
   }

   public boolean isLessThenZero() {
      return isLessThenZero;
   }

   public void setLessThenZero(boolean lessThenZero) {
      isLessThenZero = lessThenZero;
   }
}
