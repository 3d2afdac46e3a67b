/*
 * Per-coin portfolio totals: a caption, holdings sum, amounts, and absolute and percentage
 * differences, all fixed at construction. Only the open flag can change afterwards.
 */
package st.brothas.mtgoxwidget.app.entity;

public class PortfolioSummary {
   private String coinKey;
   private String caption;
   private Double bitcoinSum;
   private Double dollarAmount;
   private Double dollarPaySum;
   private Double totalDifference;
   private Double dayDifference;
   private Double dayDifferenceInPercent;
   /**
    * The constructor does not set this, so every summary starts as false until setOpen is called.
    */
   private boolean open;

   /**
    * Values are boxed Doubles stored as given, so a null argument comes back as null from its
    * getter, and unboxing that result would throw.
    */
   public PortfolioSummary(String coinKey,
                           String caption, Double bitcoinSum,
                           Double dollarAmount, Double dollarPaySum,
                           Double totalDifference, Double dayDifference,
                           Double dayDifferenceInPercent) {
      this.coinKey = coinKey;
      this.caption = caption;
      this.bitcoinSum = bitcoinSum;
      this.dollarAmount = dollarAmount;
      this.dollarPaySum = dollarPaySum;
      this.totalDifference = totalDifference;
      this.dayDifference = dayDifference;
      this.dayDifferenceInPercent = dayDifferenceInPercent;
   }

   public String getCoinKey() {
      return coinKey;
   }

   public String getCaption() {
      return caption;
   }

   public Double getBitcoinSum() {
      return bitcoinSum;
   }

   public Double getDollarAmount() {
      return dollarAmount;
   }

   public Double getDollarPaySum() {
      return dollarPaySum;
   }

   public Double getTotalDifference() {
      return totalDifference;
   }

   public Double getDayDifference() {
      return dayDifference;
   }

   public Double getDayDifferenceInPercent() {
      return dayDifferenceInPercent;
   }

   public boolean isOpen() {
      return open;
   }

   public void setOpen(boolean open) {
      this.open = open;
   }
}
