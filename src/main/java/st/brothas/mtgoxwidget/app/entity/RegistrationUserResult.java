/*
 * Outcome of a subscribe or unsubscribe registration request, pairing the mode with an HTTP-style
 * status code.
 */
package st.brothas.mtgoxwidget.app.entity;

public class RegistrationUserResult {

   public static int RESULT_SUCCESS = 200;
   public static int RESULT_ERROR = 400;

   public static final int REG_SUBSCRIBE_MODE = 10;
   public static final int REG_UNSUBSCRIBE_MODE = 11;

   private int mode;
   private int result;

   public RegistrationUserResult(int mode, int result) {
      this.mode = mode;
      this.result = result;
   }

   /**
    * Only mode 10 counts as subscribe; 11 and any other value give false.
    */
   public boolean isSubscribeMode() {
      return mode == REG_SUBSCRIBE_MODE;
   }

   /**
    * Success means exactly 200; any other code counts as failure.
    */
   public boolean isSuccess() {
      return result == RESULT_SUCCESS;
   }
}
