/*
 * Parses the "data" array of an alert list response into Notification objects. Each entry's coin
 * key is resolved to a short code through the LocalCoinProvider given to the constructor. An entry
 * whose coin cannot be resolved is logged and skipped. Any missing required field throws
 * JSONException and aborts the whole list, which the base class turns into null. Entries that name
 * a notification channel get the channel constructor; the rest get the one carrying LED, vibration
 * and sound settings.
 */
package st.brothas.mtgoxwidget.app.network.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import st.brothas.mtgoxwidget.Constants;
import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinProvider;
import st.brothas.mtgoxwidget.app.entity.Notification;

public class AlertListParser extends AbstractResponseParser<List<Notification>> {

    private LocalCoinProvider coinProvider;

    public AlertListParser(LocalCoinProvider coinProvider) {
        this.coinProvider = coinProvider;
    }

    @Override
    List<Notification> parseData(JSONObject responseJSON) throws JSONException {
        JSONArray dataJSON = responseJSON.getJSONArray("data");
        List<Notification> notifications = new ArrayList<>();

        JSONObject entryJSON;
        for (int i = 0; i < dataJSON.length(); i++) {
            entryJSON = dataJSON.getJSONObject(i);
            Notification notification = getNotification(entryJSON);
            // Null means the coin shortcut lookup failed; skipping it keeps the remaining alerts.
            if (notification != null) {
                notifications.add(notification);
            }
        }

        return notifications;
    }

    private Notification getNotification(JSONObject entryJSON) throws JSONException {
        Notification notification;

        Integer id = entryJSON.getInt("id");
        String coinKey = entryJSON.getString("coin");
        String source = entryJSON.getString("exchange");
        String amountCurrency = entryJSON.getString("currency");
        String baseCurrency = coinProvider.getCoinShortcut(coinKey);

        // The lookup runs before any other fields are read, so an unknown coin returns early.
        if (baseCurrency == null) {
            logger.error(getClass(), "coinShortcut is null for coinKey = " + coinKey);
            return null;
        }

        // Only the exact type "fixed" counts as fixed; any other type is treated as percentage
        // based.
        boolean isFixed = "fixed".equals(entryJSON.getString("type"));
        boolean isPersistent = getBoolean(entryJSON.getString("persistent"));
        // A fixed alert stores the formatted absolute amount, for example the result of
        // Utils.formatValue on the "amount" double. Otherwise the raw "percent" string is stored
        // unchanged.
        String amount = isFixed
            ? Utils.formatValue(entryJSON.getDouble("amount")).getResult()
            : entryJSON.getString("percent");
        // "base" is read only for non-fixed alerts and only when present; it must be numeric text,
        // or parseDouble throws and fails the whole list.
        String base = !isFixed && entryJSON.has("base")
                ? Utils.formatTwoDigit(Double.parseDouble(entryJSON.getString("base")))
                : null;

        Notification.Condition condition = Notification.Condition.getConditionFromApi(entryJSON.getString("condition"));
        String notificationChannel = entryJSON.getString("notification_channel");

        // getString yields a string for JSON null, so the literal "null" is checked as well as a
        // real null.
        if (notificationChannel != null && !notificationChannel.equals("null")) {
            notification = new Notification(id, source, amountCurrency, coinKey, baseCurrency, isFixed, isPersistent, condition, amount, base, notificationChannel);
        } else {
            boolean isLightOn = getBoolean(entryJSON.getString("led"));
            boolean isVibrate = getBoolean(entryJSON.getString("vibrate"));
            // A missing "sound" falls back to Constants.DEFAULT_SOUND_NUMBER, while "led" and
            // "vibrate" are required.
            String sound = entryJSON.has("sound")
                    ? entryJSON.getString("sound")
                    : Constants.DEFAULT_SOUND_NUMBER;
            notification = new Notification(id, source, amountCurrency, coinKey, baseCurrency, isFixed, isPersistent, condition, amount, base, isLightOn, isVibrate, sound);
        }

        return notification;
    }
    
}
