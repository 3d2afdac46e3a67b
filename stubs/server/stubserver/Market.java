// Replacement for the app's backend hosts, for running and testing the app here.
// This part loads stubs/server/data.json and derives every price from it: a coin's USD price at
// any time t is its seed price times a growth trend and a deterministic multi-scale noise (the
// same t always gives the same price), scaled to a pair by the currency's rate and the exchange's
// premium. "Now" is the real clock, so tickers are fresh and history ends at the present.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Market {
  final JsonObject data;
  final Map<String, JsonObject> coins = new LinkedHashMap<>(), exchanges = new LinkedHashMap<>(),
      currencies = new LinkedHashMap<>();
  /** coin -> exchange ident -> currency keys, as listed in "tree". */
  final Map<String, Map<String, List<String>>> tree = new LinkedHashMap<>();
  private final double anchor;

  // Noise octaves: time scale in seconds and log-price amplitude (times the coin's "vol").
  private static final double[] SCALE = {60, 600, 3600, 21600, 86400, 604800, 2592000, 10368000, 31557600};
  private static final double[] AMP = {0.0004, 0.001, 0.003, 0.006, 0.012, 0.03, 0.07, 0.12, 0.2};

  Market(Path file) throws IOException {
    data = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
    anchor = Instant.parse(data.get("anchor").getAsString()).getEpochSecond();
    for (JsonElement e : data.getAsJsonArray("coins")) put(coins, e, "code");
    for (JsonElement e : data.getAsJsonArray("exchanges")) put(exchanges, e, "ident");
    for (JsonElement e : data.getAsJsonArray("currencies")) put(currencies, e, "code");
    for (Map.Entry<String, JsonElement> c : data.getAsJsonObject("tree").entrySet()) {
      Map<String, List<String>> byExchange = new LinkedHashMap<>();
      for (Map.Entry<String, JsonElement> x : c.getValue().getAsJsonObject().entrySet()) {
        List<String> curs = new ArrayList<>();
        x.getValue().getAsJsonArray().forEach(v -> curs.add(v.getAsString()));
        byExchange.put(x.getKey(), curs);
      }
      tree.put(c.getKey(), byExchange);
    }
  }

  private static void put(Map<String, JsonObject> map, JsonElement e, String key) {
    map.put(e.getAsJsonObject().get(key).getAsString(), e.getAsJsonObject());
  }

  static double now() {
    return System.currentTimeMillis() / 1000.0;
  }

  static double num(JsonObject o, String key) {
    return o.has(key) ? o.get(key).getAsDouble() : 0;
  }

  boolean hasPair(String coin, String exchange, String currency) {
    Map<String, List<String>> ex = coin == null ? null : tree.get(coin);
    return ex != null && ex.containsKey(exchange) && ex.get(exchange).contains(currency);
  }

  int pairs(String coin) {
    return tree.getOrDefault(coin, Map.of()).values().stream().mapToInt(List::size).sum();
  }

  boolean flag(String exchange, String name) {
    return exchanges.containsKey(exchange) && num(exchanges.get(exchange), name) == 1;
  }

  /** Coin price in USD at epoch second t. */
  double usd(String coin, double t) {
    JsonObject c = coins.get(coin);
    long seed = (long) num(c, "id");
    double x = num(c, "growth") * Math.min(0, (t - anchor) / 31557600.0);
    for (int i = 0; i < SCALE.length; i++) x += num(c, "vol") * AMP[i] * noise(seed * 97L + i, t / SCALE[i]);
    return num(c, "usd") * Math.exp(x);
  }

  /** Price of a pair at t: USD price times the currency rate times the exchange premium. */
  double price(String coin, String exchange, String currency, double t) {
    return usd(coin, t) * num(currencies.get(currency), "rate") * (1 + num(exchanges.get(exchange), "premium"));
  }

  /** Coin units traded on one pair of the coin between a and b. */
  double volume(String coin, double a, double b) {
    return coinVolume(coin, a, b) / Math.max(1, pairs(coin));
  }

  /** Coin units traded on all pairs between a and b (rate sampled at the middle). */
  double coinVolume(String coin, double a, double b) {
    double level = 0.6 + 0.4 * noise(coin.hashCode(), (a + b) / 2 / 3600);
    return num(coins.get(coin), "volume") * level * (b - a) / 86400;
  }

  double change24Percent(String coin) {
    double t = now();
    return (usd(coin, t) / usd(coin, t - 86400) - 1) * 100;
  }

  /** USD volume of the last 24 h over all pairs, summed hour by hour. */
  double volume24Usd(String coin) {
    double t = now(), sum = 0;
    for (int h = 0; h < 24; h++) sum += coinVolume(coin, t - (h + 1) * 3600, t - h * 3600) * usd(coin, t - h * 3600 - 1800);
    return sum;
  }

  /** Circulating supply; a coin with block statistics grows by its reward per block since the anchor. */
  double supply(String coin) {
    double s = num(coins.get(coin), "supply");
    JsonObject st = stats(coin);
    return st == null ? s : s + blocksSinceAnchor(st) * num(st, "reward");
  }

  JsonObject stats(String coin) {
    JsonObject all = data.getAsJsonObject("stats");
    return all != null && all.has(coin) ? all.getAsJsonObject(coin) : null;
  }

  long blocksSinceAnchor(JsonObject st) {
    return (long) ((now() - anchor) / num(st, "blockSeconds"));
  }

  /** Order book levels of an exchange/currency: [offset percent from the mid price, amount]. */
  List<double[]> book(String exchange, String currency) {
    JsonObject books = data.getAsJsonObject("books");
    String key = exchange + "/" + currency;
    if (!books.has(key)) return null;
    List<double[]> levels = new ArrayList<>();
    for (JsonElement e : books.getAsJsonArray(key))
      levels.add(new double[]{e.getAsJsonArray().get(0).getAsDouble(), e.getAsJsonArray().get(1).getAsDouble()});
    return levels;
  }

  /** Best bid and ask offsets (fractions) from the book, or a 0.05 % spread without one. */
  double[] spread(String exchange, String currency) {
    double bid = -0.0005, ask = 0.0005;
    List<double[]> book = book(exchange, currency);
    if (book != null) {
      bid = -1; ask = 1;
      for (double[] l : book) {
        if (l[0] < 0) bid = Math.max(bid, l[0] / 100); else ask = Math.min(ask, l[0] / 100);
      }
    }
    return new double[]{bid, ask};
  }

  /** Smooth value noise in [-1, 1]: hashed values at integer u, eased in between. */
  static double noise(long seed, double u) {
    long k = (long) Math.floor(u);
    double f = u - k;
    f = f * f * (3 - 2 * f);
    return hash(seed, k) * (1 - f) + hash(seed, k + 1) * f;
  }

  static double hash(long seed, long k) {
    long z = seed * 0x9E3779B97F4A7C15L + k * 0xBF58476D1CE4E5B9L;
    z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
    z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
    z ^= z >>> 31;
    return (z >>> 11) / (double) (1L << 53) * 2 - 1;
  }

  /** Rounds to two decimals, or to six significant digits for small values. */
  static double r(double x) {
    if (x == 0 || Double.isNaN(x) || Double.isInfinite(x)) return 0;
    int decimals = Math.min(10, Math.max(2, 5 - (int) Math.floor(Math.log10(Math.abs(x)))));
    return BigDecimal.valueOf(x).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
  }
}
