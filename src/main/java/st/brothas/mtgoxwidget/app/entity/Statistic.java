/*
 * Immutable triple of caption, value and measure strings describing one statistic, with the value
 * kept as preformatted text.
 */
package st.brothas.mtgoxwidget.app.entity;

public class Statistic {
   private String caption;
   private String value;
   private String measure;


   public Statistic(String caption, String value, String measure) {
      this.caption = caption;
      this.value = value;
      this.measure = measure;
   }

   public String getCaption() {
      return caption;
   }

   public String getValue() {
      return value;
   }

   public String getMeasure() {
      return measure;
   }
}
