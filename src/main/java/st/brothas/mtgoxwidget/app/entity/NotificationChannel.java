/*
 * Immutable holder for one notification channel's id, name, and vibration, LED and sound settings,
 * all set once in the constructor.
 */
package st.brothas.mtgoxwidget.app.entity;

public class NotificationChannel {
   private String id;
   private String name;
   private boolean vibration;
   private boolean led;
   private String sound;

   public NotificationChannel(String id, String name, boolean vibration, boolean led, String sound) {
      this.id = id;
      this.name = name;
      this.vibration = vibration;
      this.led = led;
      this.sound = sound;
   }

   public String getId() {
      return id;
   }

   public String getName() {
      return name;
   }

   public boolean isVibration() {
      return vibration;
   }

   public boolean isLed() {
      return led;
   }

   public String getSound() {
      return sound;
   }
}
