// Replacement for the app's backend hosts, for running and testing the app here.
// One okhttp MockWebServer answers every host the app calls: api.pricewatch.example,
// api.ticker-service.example, api.coinrates.example, api.tickerdata.example, api.ticker.example,
// forecast-api.example and the live-trades websocket feed.example:9000. The app reaches it through
// the JVM proxy settings (pointAppAt), so requests arrive in proxy form ("GET http://host/path?q");
// host, path and query are read from the raw request line, because MockWebServer's getPath() and
// getRequestUrl() replace an absolute target with "/". Origin form ("/path" + Host) works too.
// Every answer is computed from stubs/server/data.json (see Market); alerts and client
// registrations are kept in memory for the life of the server.
package stubserver;

import com.google.gson.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.*;
import okio.Buffer;

import static stubserver.Market.num;
import static stubserver.Market.r;

/**
 * Each request is parsed from its raw request line into host, path (api_v3 prefix and outer
 * slashes dropped) and decoded query; a non-GET gets 405, the rest is routed by host, then path. A
 * refused request throws Fail and returns {"code": n} with HTTP 200; any other exception prints
 * its trace and returns 500. Alerts (per user, ordered by id), client registrations and the alert
 * id counter live in memory; forecasts answer only after a subscription call marks the user
 * subscribed. Call start, then pointAppAt; shutdown stops trade pushes and clears the proxy
 * properties only while they still name this port.
 */
public final class ReplacementServer {
  private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
  private static final String ICON_BASE = "http://api.pricewatch.example/api_v3/icon/png/";
  /** Chart term -> {span, step} in seconds, for every ChartPeriod term the app sends. */
  private static final Map<String, long[]> TERMS = new LinkedHashMap<>();

  static {
    long h = 3600, d = 86400;
    long[][] t = {{600, 10}, {h, 60}, {3 * h, 180}, {12 * h, 600}, {d, 900}, {7 * d, 3 * h}, {30 * d, 12 * h},
        {90 * d, d}, {365 * d, 7 * d}, {730 * d, 14 * d}, {1826 * d, 30 * d}, {3652 * d, 60 * d}};
    String[] names = {"10min", "1h", "3h", "12h", "24h", "1w", "1m", "3m", "1y", "2y", "5y", "10y"};
    for (int i = 0; i < names.length; i++) TERMS.put(names[i], t[i]);
  }

  private final MockWebServer server = new MockWebServer();
  private final Market m;
  private final String treeJson, treeHash;
  private final Map<String, Map<Integer, Map<String, Object>>> alerts = new ConcurrentHashMap<>();
  private final Map<String, Map<String, Object>> clients = new ConcurrentHashMap<>();
  private final AtomicInteger nextAlertId = new AtomicInteger(1);
  private final ScheduledExecutorService trades = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "stubserver-trades");
    t.setDaemon(true);
    return t;
  });
  private int port;

  private ReplacementServer(Market market) {
    m = market;
    treeJson = GSON.toJson(coinsTree());
    treeHash = md5(treeJson);
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        try {
          server.takeRequest(0, TimeUnit.NANOSECONDS); // keep MockWebServer's request log from growing
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        return ReplacementServer.this.dispatch(request);
      }
    });
  }

  /** Starts on 127.0.0.1:port (0 = any free port) with stubs/server/data.json. */
  public static ReplacementServer start(int port) {
    return start(port, null);
  }

  public static ReplacementServer start(int port, Path dataFile) {
    try {
      ReplacementServer s = new ReplacementServer(new Market(dataFile != null ? dataFile : findData()));
      s.server.start(InetAddress.getByName("127.0.0.1"), port);
      s.port = s.server.getPort();
      return s;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** -Dstubserver.data=FILE, else stubs/server/data.json in the working directory or a parent. */
  private static Path findData() {
    if (System.getProperty("stubserver.data") != null) return Path.of(System.getProperty("stubserver.data"));
    for (Path d = Path.of("").toAbsolutePath(); d != null; d = d.getParent()) {
      if (Files.exists(d.resolve("stubs/server/data.json"))) return d.resolve("stubs/server/data.json");
    }
    throw new IllegalStateException("stubs/server/data.json not found; pass -Dstubserver.data=FILE");
  }

  public int port() {
    return port;
  }

  /** Sends this JVM's HTTP (and so ws://) traffic to this server: HttpURLConnection and OkHttp follow it. */
  public void pointAppAt() {
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(port));
    System.clearProperty("http.nonProxyHosts"); // back to the default, which only skips localhost
  }

  public void shutdown() {
    trades.shutdownNow();
    if (String.valueOf(port).equals(System.getProperty("http.proxyPort"))) {
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
    }
    try {
      server.shutdown();
    } catch (IOException ignored) {
    }
  }

  /** The alerts kept for a user, as notify/list returns them. */
  public List<Map<String, Object>> alerts(String user) {
    return new ArrayList<>(alerts.getOrDefault(user, Map.of()).values());
  }

  /** What client/update and the subscription calls stored for a user (pushtoken, subscribed, receipt), or null. */
  public Map<String, Object> client(String user) {
    return clients.get(user);
  }

  public static void main(String[] args) throws InterruptedException {
    ReplacementServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? Path.of(args[1]) : null);
    Runtime.getRuntime().addShutdownHook(new Thread(s::shutdown));
    System.out.println("Replacement server listening on 127.0.0.1:" + s.port());
    System.out.println("Run the app's JVM with: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.port());
    new CountDownLatch(1).await();
  }

  // ---- request handling ----

  /** A request the API refuses: answered as {"code": code}. */
  private static final class Fail extends RuntimeException {
    final int code;
    Fail(int code) { super(null, null, false, false); this.code = code; }
  }

  private MockResponse dispatch(RecordedRequest req) {
    String[] line = req.getRequestLine().split(" ");
    String target = line.length > 1 ? line[1] : "/", host = req.getHeader("Host");
    int scheme = target.indexOf("://");
    if (scheme > 0 && !target.startsWith("/")) { // absolute (proxy) form
      String rest = target.substring(scheme + 3);
      int cut = rest.length();
      for (char c : new char[]{'/', '?'}) if (rest.indexOf(c) >= 0) cut = Math.min(cut, rest.indexOf(c));
      host = rest.substring(0, cut);
      target = "/" + rest.substring(cut).replaceFirst("^/", "");
    }
    host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
    int qm = target.indexOf('?');
    String path = (qm < 0 ? target : target.substring(0, qm)).replaceFirst("^/api_v3/", "").replaceAll("^/|/$", "");
    Map<String, String> q = new LinkedHashMap<>();
    for (String kv : (qm < 0 ? "" : target.substring(qm + 1)).split("&")) {
      int eq = kv.indexOf('=');
      if (!kv.isEmpty()) q.put(dec(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : dec(kv.substring(eq + 1)));
    }
    try {
      if (!"GET".equals(req.getMethod())) return status(405);
      return route(host, path, q, req);
    } catch (Fail f) {
      return json(Map.of("code", f.code));
    } catch (Exception e) {
      e.printStackTrace();
      return status(500);
    }
  }

  private MockResponse route(String host, String path, Map<String, String> q, RecordedRequest req) throws IOException {
    switch (host) {
      case "feed.example":
        return "websocket".equalsIgnoreCase(req.getHeader("Upgrade"))
            ? new MockResponse().withWebSocketUpgrade(new TradeFeed()) : status(426);
      case "api.ticker-service.example":
        if (!path.equals("coinstree")) break;
        if ("true".equals(q.get("hash"))) return json(ok(Map.of("hash", treeHash)));
        if (q.containsKey("device")) return json("{\"code\":200,\"data\":" + treeJson + "}");
        throw new Fail(400);
      case "api.coinrates.example":
      case "api.tickerdata.example":
      case "api.ticker.example":
        if (path.equals("coins")) return json(ok(coinList()));
        if (path.equals("rates")) return json(ok(rates()));
        break;
      case "forecast-api.example":
        if (path.equals("analytics")) return forecast(q);
        break;
      case "api.pricewatch.example":
        return pricewatch(path, q);
    }
    return status(404);
  }

  private MockResponse pricewatch(String path, Map<String, String> q) throws IOException {
    switch (path) {
      case "ticker": {
        String[] p = pair(q, 404);
        return json(ok(ticker(p[0], p[1], p[2])));
      }
      case "chart": return chart(q);
      case "chart/candleStick": return candles(q);
      case "chart/orderSpread": return orderSpread(q);
      case "notify/list": {
        String user = need(q, "user"), coin = need(q, "coin");
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> a : alerts(user)) if (coin.equals("ALL") || coin.equals(a.get("coin"))) list.add(a);
        return json(ok(list));
      }
      case "notify/add": return saveAlert(q, false);
      case "notify/replace": return saveAlert(q, true);
      case "notify/delete": {
        int id = integer(q, "id");
        Map<Integer, Map<String, Object>> mine = alerts.get(need(q, "user"));
        if (mine == null || mine.remove(id) == null) throw new Fail(404);
        return json(Map.of("code", 200));
      }
      case "news": {
        List<Object> news = new ArrayList<>();
        for (JsonElement e : m.data.getAsJsonArray("news")) {
          JsonObject n = e.getAsJsonObject();
          news.add(o("title", n.get("title").getAsString(), "link", n.get("link").getAsString(),
              "publicated", ago(n), "rating", num(n, "rating")));
        }
        return json(ok(news));
      }
      case "coins": return json(ok(coinList()));
      case "client/update":
        register(q).put("pushtoken", need(q, "pushtoken"));
        return json(Map.of("code", 200));
      case "client/update/subscription": {
        String token = need(q, "pushtoken"), receipt = need(q, "receipt"), signature = need(q, "signature");
        try {
          JsonParser.parseString(receipt).getAsJsonObject(); // the purchase's original JSON
        } catch (RuntimeException e) {
          throw new Fail(400);
        }
        Map<String, Object> c = register(q);
        c.putAll(Map.of("pushtoken", token, "receipt", receipt, "signature", signature, "subscribed", true));
        return json(Map.of("code", 200));
      }
      case "client/update/subscription/off":
        register(q).putAll(Map.of("pushtoken", need(q, "pushtoken"), "subscribed", false));
        return json(Map.of("code", 200));
      case "icon": {
        String coin = need(q, "coin");
        int size = integer(q, "size");
        if (size < 1 || size > 512) throw new Fail(400);
        if (!m.coins.containsKey(coin)) throw new Fail(404);
        return json(o("code", 200, "link", ICON_BASE + coin + "_" + size + ".png"));
      }
      case "balance": {
        List<Object> list = new ArrayList<>();
        for (String a : need(q, "address").split("\\|")) {
          double sum = 0;
          for (JsonObject t : transactions(a)) sum += ("in".equals(t.get("type").getAsString()) ? 1 : -1) * num(t, "value");
          if (!a.isEmpty()) list.add(o("address", a, "balance", r(sum)));
        }
        return json(ok(list));
      }
      case "transactions": {
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonObject t : transactions(need(q, "address")))
          list.add(o("value", num(t, "value"), "date", ago(t), "type", t.get("type").getAsString()));
        list.sort(Comparator.comparing(t -> -(long) t.get("date")));
        return json(ok(list));
      }
    }
    if (path.startsWith("stat/coin/")) return statistics(path.substring(10));
    if (path.matches("icon/png/[^/_]+_\\d+\\.png")) {
      String[] name = path.substring(9, path.length() - 4).split("_");
      JsonObject coin = m.coins.get(name[0]);
      if (coin == null || Integer.parseInt(name[1]) > 512) return status(404);
      return new MockResponse().setHeader("Content-Type", "image/png")
          .setBody(new Buffer().write(png(coin.get("color").getAsString(), Integer.parseInt(name[1]))));
    }
    return status(404);
  }

  // ---- prices and charts ----

  private Map<String, Object> ticker(String c, String e, String cur) {
    double t = Market.now(), last = m.price(c, e, cur, t), prev = m.price(c, e, cur, t - 86400), hi = last, lo = last;
    for (double s = t - 86400; s < t; s += 300) {
      double p = m.price(c, e, cur, s);
      hi = Math.max(hi, p);
      lo = Math.min(lo, p);
    }
    double[] spread = m.spread(e, cur);
    return o("buy", r(last * (1 + spread[0])), "sell", r(last * (1 + spread[1])), "high", r(hi), "low", r(lo),
        "last", r(last), "change", r(last - prev), "change24", r((last / prev - 1) * 100));
  }

  /** Line/volume chart: one point per step over the term, ending now; info sums the term up. */
  private MockResponse chart(Map<String, String> q) {
    String[] p = pair(q, 404);
    long[] term = term(q);
    long step = term[1];
    double t = Market.now(), hi = 0, lo = Double.MAX_VALUE, volume = 0;
    List<Double> times = new ArrayList<>();
    for (long s = (long) Math.floor(t / step) * step - term[0] + step; s < t; s += step) times.add((double) s);
    times.add(t);
    List<Object> chart = new ArrayList<>();
    for (double s : times) {
      double price = m.price(p[0], p[1], p[2], s), market = m.volume(p[0], s - step, s);
      hi = Math.max(hi, price);
      lo = Math.min(lo, price);
      volume += market;
      chart.add(o("price", r(price), "market", r(market), "timestamp", (long) s));
    }
    double last = m.price(p[0], p[1], p[2], t), first = m.price(p[0], p[1], p[2], times.get(0));
    double[] spread = m.spread(p[1], p[2]);
    Map<String, Object> info = o("buy", r(last * (1 + spread[0])), "sell", r(last * (1 + spread[1])), "high", r(hi),
        "low", r(lo), "volume", r(volume), "last", r(last), "change", r(last - first), "timestamp", (long) t);
    return json(ok(o("info", info, "chart", chart)));
  }

  /** Candles aggregate the price history into buckets; exchanges without trades (trades=0) have none. */
  private MockResponse candles(Map<String, String> q) {
    String[] p = pair(q, 404);
    long[] term = term(q);
    String screen = oneOf(q, "screen", "l", "m", "h");
    need(q, "user");
    List<Object> chart = new ArrayList<>();
    if (m.flag(p[1], "trades")) {
      int n = screen.equals("l") ? 24 : screen.equals("m") ? 36 : 48;
      long b = Math.max(1, term[0] / n);
      double t = Market.now();
      long start = (long) Math.floor(t / b) * b - (n - 1) * b;
      for (int i = 0; i < n; i++) {
        double s = start + i * b, e = Math.min(s + b, t), hi = 0, lo = Double.MAX_VALUE;
        for (int k = 0; k <= 8; k++) {
          double price = m.price(p[0], p[1], p[2], s + (e - s) * k / 8);
          hi = Math.max(hi, price);
          lo = Math.min(lo, price);
        }
        chart.add(o("start", r(m.price(p[0], p[1], p[2], s)), "max", r(hi), "min", r(lo),
            "end", r(m.price(p[0], p[1], p[2], e)), "timestamp", (long) s));
      }
    }
    return json(ok(o("chart", chart)));
  }

  /**
  * Depth chart of the exchange/currency order book, whose levels are offsets from the current
  * price of the first coin traded there (the request names no coin). Counts are cumulative
  * from the mid price outwards; points are listed by ascending price.
  */
  private MockResponse orderSpread(Map<String, String> q) {
    String e = need(q, "exchange"), cur = need(q, "currency");
    term(q);
    List<double[]> book = m.book(e, cur);
    String coin = m.tree.keySet().stream().filter(c -> m.hasPair(c, e, cur)).findFirst().orElse(null);
    if (book == null || coin == null || !m.flag(e, "orders")) throw new Fail(404);
    book.sort(Comparator.comparingDouble(l -> l[0]));
    double mid = m.price(coin, e, cur, Market.now());
    double[] depth = new double[book.size()];
    double bids = 0, asks = 0;
    for (int i = book.size() - 1; i >= 0; i--) if (book.get(i)[0] < 0) depth[i] = bids += book.get(i)[1];
    for (int i = 0; i < book.size(); i++) if (book.get(i)[0] >= 0) depth[i] = asks += book.get(i)[1];
    List<Object> chart = new ArrayList<>();
    for (int i = 0; i < book.size(); i++) chart.add(o("price", r(mid * (1 + book.get(i)[0] / 100)), "count", r(depth[i])));
    return json(ok(o("chart", chart)));
  }

  private List<Object> coinList() {
    double t = Market.now(), btc = m.usd("btc", t);
    List<Map<String, Object>> list = new ArrayList<>();
    for (Map.Entry<String, JsonObject> c : m.coins.entrySet()) {
      double usd = m.usd(c.getKey(), t);
      list.add(o("id", (int) num(c.getValue(), "id"), "code", c.getKey(), "caption", c.getValue().get("caption").getAsString(),
          "price_usd", r(usd), "price_btc", r(usd / btc), "24h_volume_usd", r(m.volume24Usd(c.getKey())),
          "market_cap_usd", r(usd * m.supply(c.getKey())), "percent_change_24h", r(m.change24Percent(c.getKey()))));
    }
    list.sort(Comparator.comparingDouble(c -> -(double) c.get("market_cap_usd")));
    return new ArrayList<>(list);
  }

  /** Units of each currency per 1 USD, keys upper-case. */
  private Map<String, Object> rates() {
    Map<String, Object> rates = new LinkedHashMap<>();
    m.currencies.forEach((k, v) -> rates.put(k.toUpperCase(Locale.ROOT), num(v, "rate")));
    return rates;
  }

  private MockResponse statistics(String coin) {
    JsonObject st = m.stats(coin);
    if (st == null) throw new Fail(404);
    String unit = coin.toUpperCase(Locale.ROOT);
    double t = Market.now(), usd = m.usd(coin, t), supply = m.supply(coin), blockSeconds = num(st, "blockSeconds");
    long height = (long) num(st, "height") + m.blocksSinceAnchor(st), halving = (long) num(st, "halvingEvery");
    double difficulty = num(st, "difficulty"), hashrate = difficulty * 4294967296.0 / blockSeconds;
    List<Object> list = List.of(
        o("caption", "Price", "value", f(usd), "measure", "USD"),
        o("caption", "Market cap", "value", f(usd * supply / 1e9), "measure", "B USD"),
        o("caption", "24h volume", "value", f(m.volume24Usd(coin) / 1e6), "measure", "M USD"),
        o("caption", "Supply", "value", f(supply / 1e6), "measure", "M " + unit),
        o("caption", "Mined", "value", f(supply / num(st, "maxSupply") * 100), "measure", "%"),
        o("caption", "Block height", "value", String.valueOf(height), "measure", null),
        o("caption", "Block reward", "value", String.valueOf(num(st, "reward")), "measure", unit),
        o("caption", "Difficulty", "value", f(difficulty / 1e12), "measure", "T"),
        o("caption", "Hash rate", "value", f(hashrate / 1e18), "measure", "EH/s"),
        o("caption", "Next halving", "value", f((halving - height % halving) * blockSeconds / 86400), "measure", "days"));
    return json(ok(list));
  }

  private MockResponse forecast(Map<String, String> q) {
    Map<String, Object> c = client(need(q, "user"));
    need(q, "client_type");
    // Forecasts are paid content: only a user that client/update/subscription holds as subscribed gets them.
    if (c == null || !Boolean.TRUE.equals(c.get("subscribed"))) throw new Fail(403);
    // "created" uses the pattern "yyyy-MM-dd HH:mm:ss" in the default time zone, as the app's
    // Constants.FORECAST_SDF does.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    List<Object> posts = new ArrayList<>();
    for (JsonElement e : m.data.getAsJsonArray("forecasts")) {
      JsonObject p = e.getAsJsonObject();
      posts.add(o("title", p.get("title").getAsString(), "content", p.get("content").getAsString(),
          "created", sdf.format(new Date(ago(p) * 1000))));
    }
    return json(o("code", 200, "posts", posts));
  }

  // ---- alerts and clients ----

  private MockResponse saveAlert(Map<String, String> q, boolean replace) {
    String user = need(q, "user");
    need(q, "pushtoken");
    String[] p = pair(q, 400);
    String type = oneOf(q, "type", "fixed", "percent"), condition = oneOf(q, "condition", "more", "less", "both");
    String persistent = oneOf(q, "persistent", "1", "0", "true", "false");
    double amount = number(q, "amount");
    if (type.equals("fixed") && amount <= 0) throw new Fail(400);
    Map<Integer, Map<String, Object>> mine = alerts.computeIfAbsent(user, k -> new ConcurrentSkipListMap<>());
    int id = replace ? integer(q, "notification_id") : nextAlertId.getAndIncrement();
    if (replace && !mine.containsKey(id)) throw new Fail(404);
    Map<String, Object> a = o("id", id, "coin", p[0], "exchange", p[1], "currency", p[2], "type", type);
    if (type.equals("fixed")) {
      a.put("amount", amount);
    } else {
      a.put("percent", need(q, "amount"));
      a.put("base", String.format(Locale.ROOT, "%.2f", m.price(p[0], p[1], p[2], Market.now())));
    }
    a.put("condition", condition);
    a.put("persistent", persistent.equals("1") || persistent.equals("true") ? "1" : "0");
    String channel = q.get("notification_channel");
    a.put("notification_channel", channel == null || channel.isEmpty() ? null : channel);
    if (a.get("notification_channel") == null) {
      a.put("led", oneOf(q, "led", "1", "0"));
      a.put("vibrate", oneOf(q, "vibrate", "1", "0"));
      a.put("sound", need(q, "sound"));
    }
    mine.put(id, a);
    return json(Map.of("code", 200));
  }

  private Map<String, Object> register(Map<String, String> q) {
    need(q, "client_type");
    return clients.computeIfAbsent(need(q, "user"), k -> new ConcurrentHashMap<>());
  }

  // ---- live trades websocket ----

  /** After {"subscribe":"trade.<coin>_<currency>_<exchange>"} sends one trade every 300 ms until closed or switched. */
  private final class TradeFeed extends WebSocketListener {
    private ScheduledFuture<?> task;

    @Override
    public synchronized void onMessage(WebSocket ws, String text) {
      JsonObject msg;
      try {
        msg = JsonParser.parseString(text).getAsJsonObject(); // lenient: the app's unsubscribe is not strict JSON
      } catch (RuntimeException e) {
        return;
      }
      if (msg.has("unsubscribe")) stop();
      if (!msg.has("subscribe")) return;
      stop();
      String[] p = channel(msg.get("subscribe").getAsString());
      if (p == null) {
        ws.close(1008, "unknown channel");
        return;
      }
      task = trades.scheduleAtFixedRate(() -> {
        if (!ws.send(trade(p))) stop();
      }, 0, 300, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onClosing(WebSocket ws, int code, String reason) {
      stop();
      ws.close(1000, null);
    }

    @Override
    public void onClosed(WebSocket ws, int code, String reason) {
      stop();
    }

    @Override
    public void onFailure(WebSocket ws, Throwable t, Response response) {
      stop();
    }

    private synchronized void stop() {
      if (task != null) task.cancel(false);
      task = null;
    }
  }

  /** Resolves a lower-cased channel to {coin, exchange, currency} of a live pair, or null. */
  private String[] channel(String channel) {
    String[] parts = channel.replaceFirst("^trade\\.", "").split("_", 3);
    if (!channel.startsWith("trade.") || parts.length < 3) return null;
    for (String c : m.tree.keySet())
      for (String e : m.tree.get(c).keySet())
        for (String cur : m.tree.get(c).get(e))
          if (c.equalsIgnoreCase(parts[0]) && cur.equalsIgnoreCase(parts[1]) && e.equalsIgnoreCase(parts[2]) && m.flag(e, "live"))
            return new String[]{c, e, cur};
    return null;
  }

  private String trade(String[] p) {
    double t = Market.now();
    long n = System.nanoTime();
    double u = Market.hash(n, 3);
    double price = m.price(p[0], p[1], p[2], t) * (1 + 0.0004 * Market.hash(n, 2));
    double quantity = num(m.coins.get(p[0]), "volume") / 86400 * 0.3 * (0.1 + 3 * u * u);
    return GSON.toJson(o("type", Market.hash(n, 1) > 0 ? "Buy" : "Sell", "time", (long) t, "price", r(price), "quantity", r(quantity)));
  }

  // ---- helpers ----

  /** The coins tree (B.3): only the four keys coins/exchanges/currencies/tree. */
  private Map<String, Object> coinsTree() {
    List<Object> coins = new ArrayList<>(), exchanges = new ArrayList<>(), currencies = new ArrayList<>(), tree = new ArrayList<>();
    m.coins.forEach((k, c) -> coins.add(o("code", k, "caption", c.get("caption").getAsString(), "pairs", m.pairs(k))));
    m.exchanges.forEach((k, e) -> exchanges.add(o("ident", k, "caption", e.get("caption").getAsString(),
        "trades", (int) num(e, "trades"), "orders", (int) num(e, "orders"), "live", (int) num(e, "live"), "visible", 1)));
    m.currencies.forEach((k, c) -> currencies.add(o("code", k, "caption", c.get("caption").getAsString(), "sign", c.get("sign").getAsString())));
    m.tree.forEach((coin, byExchange) -> {
      Map<String, List<String>> byCurrency = new LinkedHashMap<>();
      List<Object> ex = new ArrayList<>(), cur = new ArrayList<>();
      byExchange.forEach((e, curs) -> {
        ex.add(o("exchange", e, "currencies", curs));
        curs.forEach(c -> byCurrency.computeIfAbsent(c, k -> new ArrayList<>()).add(e));
      });
      byCurrency.forEach((c, exs) -> cur.add(o("currency", c, "exchanges", exs)));
      tree.add(o("coin", coin, "currencies", cur, "exchanges", ex));
    });
    return o("coins", coins, "exchanges", exchanges, "currencies", currencies, "tree", tree);
  }

  private List<JsonObject> transactions(String address) {
    JsonObject all = m.data.getAsJsonObject("addresses");
    List<JsonObject> list = new ArrayList<>();
    if (all.has(address)) all.getAsJsonArray(address).forEach(e -> list.add(e.getAsJsonObject()));
    return list;
  }

  /** Epoch seconds of an item dated "hoursAgo" hours before now. */
  private static long ago(JsonObject item) {
    return (long) (Market.now() - num(item, "hoursAgo") * 3600);
  }

  private String[] pair(Map<String, String> q, int unknown) {
    String c = need(q, "coin"), e = need(q, "exchange"), cur = need(q, "currency");
    if (!m.hasPair(c, e, cur)) throw new Fail(unknown);
    return new String[]{c, e, cur};
  }

  private static long[] term(Map<String, String> q) {
    long[] term = TERMS.get(need(q, "term"));
    if (term == null) throw new Fail(400);
    return term;
  }

  /** A parameter that must be present and non-empty. */
  private static String need(Map<String, String> q, String key) {
    String v = q.get(key);
    if (v == null || v.isEmpty()) throw new Fail(400);
    return v;
  }

  private static String oneOf(Map<String, String> q, String key, String... allowed) {
    String v = need(q, key);
    if (!Arrays.asList(allowed).contains(v)) throw new Fail(400);
    return v;
  }

  private static double number(Map<String, String> q, String key) {
    try {
      double v = Double.parseDouble(need(q, key));
      if (Double.isFinite(v)) return v;
    } catch (NumberFormatException ignored) {
    }
    throw new Fail(400);
  }

  private static int integer(Map<String, String> q, String key) {
    double v = number(q, key);
    if (v != (int) v) throw new Fail(400);
    return (int) v;
  }

  private static String dec(String s) {
    try {
      return URLDecoder.decode(s, StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return s;
    }
  }

  private static String f(double x) {
    return String.format(Locale.ROOT, "%.2f", x);
  }

  private static Map<String, Object> o(Object... kv) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
    return map;
  }

  private static Map<String, Object> ok(Object data) {
    return o("code", 200, "data", data);
  }

  private static MockResponse json(Object body) {
    return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(body instanceof String ? (String) body : GSON.toJson(body));
  }

  private static MockResponse status(int code) {
    return json(Map.of("code", code)).setResponseCode(code);
  }

  private static byte[] png(String color, int size) throws IOException {
    BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    int argb = 0xFF000000 | Integer.parseInt(color.substring(1), 16);
    double c = (size - 1) / 2.0;
    for (int y = 0; y < size; y++)
      for (int x = 0; x < size; x++)
        if ((x - c) * (x - c) + (y - c) * (y - c) <= (c + 0.5) * (c + 0.5)) img.setRGB(x, y, argb);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    return out.toByteArray();
  }

  private static String md5(String s) {
    try {
      return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
