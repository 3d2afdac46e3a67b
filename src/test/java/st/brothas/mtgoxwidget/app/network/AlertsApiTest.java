/*
 * The first test feeds AlertListParser a fixed-value alert, a percent alert and one for a coin the
 * provider does not know. It checks the display fields of the two alerts kept, and that a missing
 * notification_channel field makes the whole result null. The second test sends addAlert and
 * editAlert through TickerNetworkClient to the test server and checks which fields were stored.
 */
package st.brothas.mtgoxwidget.app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import st.brothas.mtgoxwidget.TestHost;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinProvider;
import st.brothas.mtgoxwidget.app.entity.Notification;
import st.brothas.mtgoxwidget.app.network.parser.AlertListParser;
import stubserver.ReplacementServer;

/** The alert list as parsed, and the two shapes of an alert request: with a channel, or pre-Android-8 settings. */
@RunWith(RobolectricTestRunner.class)
public class AlertsApiTest {

    /**
     * Each provider method answers on its first argument: "BTC" for "btc", "ETH" for "eth", null
     * otherwise. The zzz alert, the only one given null, is the one missing from the result.
     */
    private static final LocalCoinProvider COINS = (LocalCoinProvider) Proxy.newProxyInstance(
            LocalCoinProvider.class.getClassLoader(), new Class<?>[]{LocalCoinProvider.class},
            (proxy, method, args) -> "btc".equals(args[0]) ? "BTC" : "eth".equals(args[0]) ? "ETH" : null);

    @Test
    public void valueAndPercentAlertsAreParsedAndUnknownCoinsDropped() {
        List<Notification> list = new AlertListParser(COINS).parserResponse("{\"code\":200,\"data\":["
                + "{\"id\":1,\"coin\":\"btc\",\"exchange\":\"Kraken\",\"currency\":\"usd\",\"type\":\"fixed\",\"amount\":70000,"
                + "\"condition\":\"less\",\"persistent\":\"true\",\"notification_channel\":null,\"led\":\"1\",\"vibrate\":\"0\"},"
                + "{\"id\":2,\"coin\":\"eth\",\"exchange\":\"Kraken\",\"currency\":\"usd\",\"type\":\"percent\",\"percent\":\"-2.5\","
                + "\"base\":\"3500\",\"condition\":\"both\",\"persistent\":\"0\",\"notification_channel\":\"abc\"},"
                + "{\"id\":3,\"coin\":\"zzz\",\"exchange\":\"Kraken\",\"currency\":\"usd\",\"type\":\"fixed\",\"amount\":1,"
                + "\"condition\":\"more\",\"persistent\":\"0\",\"notification_channel\":\"1\"}]}");
        assertEquals(2, list.size());
        Notification value = list.get(0), percent = list.get(1);
        // The "less" condition shows as "<", and the amount prints as a double, "70000.0".
        assertEquals("1 BTC < 70000.0", value.getFirstLine());
        assertEquals("USD", value.getCurrencyRepresentation());
        assertTrue(value.isPersistent() && value.isLed() && !value.isVibrate());
        assertNull(value.getChannelId());
        // The response has no sound field, and the parser reports "-1".
        assertEquals("-1", value.getSound());
        assertNull(value.getBasePrice());
        // The "both" condition shows as "±", and the percent keeps its sign.
        assertEquals("ETH ± -2.5%", percent.getFirstLine());
        assertEquals("", percent.getCurrencyRepresentation());
        assertFalse(percent.isPersistent());
        assertEquals("abc", percent.getChannelId());
        // The base "3500" comes back formatted with two decimals.
        assertEquals("3500.00", percent.getBasePrice());

        assertNull("an alert without its channel field fails the list", new AlertListParser(COINS).parserResponse(
                "{\"code\":200,\"data\":[{\"id\":1,\"coin\":\"btc\",\"exchange\":\"Kraken\",\"currency\":\"usd\","
                        + "\"type\":\"fixed\",\"amount\":1,\"condition\":\"more\",\"persistent\":\"0\"}]}"));
    }

    @Test
    public void alertWithoutChannelSendsItsOwnSettingsAndOneWithChannelSendsTheChannel() {
        ReplacementServer server = TestHost.server();
        TickerNetworkClient client = TickerNetworkClient.getInstance();
        String sound = "content://media/internal/audio/media/7";
        // The tenth argument is stored as vibrate and the eleventh as led: true and false give "1"
        // and "0". With a null channel, these settings and the sound are sent.
        assertTrue(client.addAlert("btc", "Kraken", "usd", "more", "70000", "1", "u1", "t1", "fixed", true, false, sound, null));
        Map<String, Object> stored = server.alerts("u1").get(0);
        assertEquals("1", stored.get("vibrate"));
        assertEquals("0", stored.get("led"));
        assertEquals(sound, stored.get("sound"));
        assertNull(stored.get("notification_channel"));

        // The server's id for the stored alert, so the edit updates that same entry.
        int id = (Integer) stored.get("id");
        // The edit switches to the percent type, so "5" is stored under "percent". Channel "abc"
        // is sent in place of the vibrate, led and sound settings.
        assertTrue(client.editAlert(id, "btc", "Kraken", "usd", "less", "5", "0", "u1", "t1", "percent", true, true, sound, "abc"));
        stored = server.alerts("u1").get(0);
        assertEquals("abc", stored.get("notification_channel"));
        assertEquals("5", stored.get("percent"));
        assertFalse(stored.containsKey("vibrate"));
    }
}
