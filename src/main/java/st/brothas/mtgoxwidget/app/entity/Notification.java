/*
 * Describes one price alert for a coin on an exchange and carries it between Android components as
 * a Parcelable. The nested Condition enum maps the server strings "less", "more" and "both" to an
 * alert direction and a display symbol. getFirstLine, getModeRes and getCurrencyRepresentation
 * build display text or resource ids from the fixed, persistent and condition fields.
 * writeToParcel and the Parcel constructor must keep the same field order, because reading back is
 * purely positional.
 */
package st.brothas.mtgoxwidget.app.entity;

import android.os.Parcel;
import android.os.Parcelable;

import st.brothas.mtgoxwidget.R;

public class Notification implements Parcelable {
   /**
    * Direction of the alert. apiValue holds the string exchanged with the server, and ordinal() is
    * what gets written to a Parcel.
    */
   public enum Condition {

      MINUS("less"), PLUS("more"), PLUS_MINUS("both");

      private String apiValue;


      Condition(String value) {
         apiValue = value;
      }

      /**
       * MINUS gives "<" and PLUS gives ">" in both modes. PLUS_MINUS gives "±" only when not
       * fixed, and an empty string when fixed.
       */
      public String getStringRepresentation(boolean fixed) {
         if (fixed) {
            if (this.equals(MINUS)) {
               return "<";
            } else if (this.equals(PLUS)) {
               return ">";
            } else {
               return "";
            }
         } else {
            if (this.equals(MINUS)) {
               return "<";
            } else if (this.equals(PLUS)) {
               return ">";
            } else {
               return "±";
            }
         }
      }

      /**
       * "more" gives PLUS and "less" gives MINUS. Anything else, including "both", an unknown
       * string or null, falls back to PLUS_MINUS; calling equals on the constant keeps a null
       * argument from throwing.
       */
      public static Condition getConditionFromApi(String value) {
         if (PLUS.apiValue.equals(value)) {
            return PLUS;
         }
         if (MINUS.apiValue.equals(value)) {
            return MINUS;
         } else {
            return PLUS_MINUS;
         }
      }
   }

   private int id;
   private String exchange;
   private String currency;
   private boolean fixed;
   private boolean persistent;
   private Condition condition;
   private String amount;
   private String basePrice;
   private String coinKey;
   private String coinShortcut;
   private boolean led;
   private boolean vibrate;
   private String sound;
   private String channelId;

   public Notification() {
   }

   /**
    * Builds an alert that carries its own LED, vibration and sound settings; channelId stays null.
    */
   public Notification(int id, String exchange, String currency, String coinKey,
                       String coinShortcut,
                       boolean fixed, boolean persistent, Condition condition,
                       String amount, String basePrice, boolean led,
                       boolean vibrate, String sound) {
      this.id = id;
      this.exchange = exchange;
      this.currency = currency;
      this.fixed = fixed;
      this.persistent = persistent;
      this.condition = condition;
      this.amount = amount;
      this.basePrice = basePrice;
      this.coinShortcut = coinShortcut;
      this.led = led;
      this.vibrate = vibrate;
      this.sound = sound;
      this.coinKey = coinKey;
   }

   /**
    * Builds an alert tied to a channel id; led and vibrate stay false and sound stays null.
    */
   public Notification(int id, String exchange, String currency, String coinKey,
                       String coinShortcut, boolean fixed, boolean persistent,
                       Condition condition, String amount, String basePrice,
                       String channelId) {
      this.id = id;
      this.exchange = exchange;
      this.currency = currency;
      this.fixed = fixed;
      this.persistent = persistent;
      this.condition = condition;
      this.amount = amount;
      this.basePrice = basePrice;
      this.coinShortcut = coinShortcut;
      this.coinKey = coinKey;
      this.channelId = channelId;
   }

   public int getId() {
      return id;
   }

   public String getExchange() {
      return exchange;
   }

   public String getCurrency() {
      return currency;
   }

   public boolean isFixed() {
      return fixed;
   }

   public boolean isPersistent() {
      return persistent;
   }

   public String getBasePrice() {
      return basePrice;
   }

   public String getCoinKey() {
      return coinKey;
   }

   /**
    * A fixed alert reads as one coin against an absolute amount: "BTC", PLUS, "500" gives "1 BTC >
    * 500". Otherwise the amount is a percentage: PLUS_MINUS with "5" gives "BTC ± 5%".
    */
   public String getFirstLine() {
      if (fixed) {
         return "1 " + coinShortcut + " " + condition.getStringRepresentation(isFixed()) + " " + amount;
      } else {
         return coinShortcut + " " + condition.getStringRepresentation(isFixed()) + " " + amount + "%";
      }
   }

   /**
    * Returns a string resource id rather than text: persistent alerts map to R.string.persistent,
    * and all others to the one-time label.
    */
   public int getModeRes() {
      if (isPersistent()) {
         return R.string.persistent;
      } else {
         return R.string.one_time_lbl;
      }
   }

   /**
    * Only fixed alerts show a currency, upper-cased with the default locale; percentage alerts get
    * an empty string.
    */
   public String getCurrencyRepresentation() {
      return this.isFixed() ? currency.toUpperCase() : "";
   }

   public Condition getCondition() {
      return condition;
   }

   public String getAmount() {
      return amount;
   }

   public String getCoinShortcut() {
      return coinShortcut;
   }

   public boolean isLed() {
      return led;
   }

   public boolean isVibrate() {
      return vibrate;
   }

   public String getSound() {
      return sound;
   }

   public String getChannelId() {
      return channelId;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   /**
    * Writes fields in the exact order the Parcel constructor reads them. Each boolean becomes one
    * byte, and condition becomes its ordinal, with -1 standing for null.
    */
   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(this.id);
      dest.writeString(this.exchange);
      dest.writeString(this.currency);
      dest.writeByte(this.fixed ? (byte) 1 : (byte) 0);
      dest.writeByte(this.persistent ? (byte) 1 : (byte) 0);
      dest.writeInt(this.condition == null ? -1 : this.condition.ordinal());
      dest.writeString(this.amount);
      dest.writeString(this.basePrice);
      dest.writeString(this.coinShortcut);
      dest.writeByte(this.led ? (byte) 1 : (byte) 0);
      dest.writeByte(this.vibrate ? (byte) 1 : (byte) 0);
      dest.writeString(this.sound);
      dest.writeString(this.coinKey);
      dest.writeString(this.channelId);
   }

   /**
    * Reads fields back in writeToParcel's order; changing one side without the other shifts every
    * later value. The condition ordinal indexes Condition.values(), so the enum's declaration
    * order must match on both ends.
    */
   protected Notification(Parcel in) {
      this.id = in.readInt();
      this.exchange = in.readString();
      this.currency = in.readString();
      this.fixed = in.readByte() != 0;
      this.persistent = in.readByte() != 0;
      int tmpCondition = in.readInt();
      this.condition = tmpCondition == -1 ? null : Condition.values()[tmpCondition];
      this.amount = in.readString();
      this.basePrice = in.readString();
      this.coinShortcut = in.readString();
      this.led = in.readByte() != 0;
      this.vibrate = in.readByte() != 0;
      this.sound = in.readString();
      this.coinKey = in.readString();
      this.channelId = in.readString();
   }

   /**
    * Factory Android uses to rebuild single instances and arrays from a Parcel.
    */
   public static final Creator<Notification> CREATOR = new Creator<Notification>() {
      @Override
      public Notification createFromParcel(Parcel source) {
         return new Notification(source);
      }

      @Override
      public Notification[] newArray(int size) {
         return new Notification[size];
      }
   };
}
