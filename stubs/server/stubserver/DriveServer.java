// Replacement for Google Drive (www.googleapis.com), for running and testing the portfolio backup
// here. It answers the part of the Drive v3 REST API that the app's Drive client calls: files list,
// create (a folder, or a file by resumable upload), get with alt=media (download) and delete,
// for the bearer token that the sign-in stand-in gives. The files are kept in a folder on this
// machine: <id>.json holds a file's id, name, mimeType and parents, <id>.bin its content.
// The client calls https://www.googleapis.com/..., so the JVM reaches this server through its
// https.proxyHost/https.proxyPort settings: the server accepts the CONNECT tunnel and serves TLS with
// a certificate for www.googleapis.com that the JVM trusts through javax.net.ssl.trustStore
// (pointAppAt sets all of these, before the JVM's first HTTPS connection). A JVM reads its trust
// store once, so the certificate is made once per JVM and every later start in it serves the same.
package stubserver;

import com.google.gson.*;

import java.io.*;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.*;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class DriveServer {
  private static final Gson GSON = new Gson();
  private static final String HOST = "www.googleapis.com";
  private static final String CERT_PROPERTY = "stubserver.drive.certificate";
  private static final String TOKEN = "Bearer local-account-token";

  private final MockWebServer server = new MockWebServer();
  private final Path dir;
  private final Map<String, JsonObject> uploads = new ConcurrentHashMap<>();

  private DriveServer(Path dir) {
    this.dir = dir;
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        try {
          server.takeRequest(0, TimeUnit.NANOSECONDS); // keep MockWebServer's request log from growing
          return DriveServer.this.dispatch(request);
        } catch (Exception e) {
          e.printStackTrace();
          return error(500, "internal error");
        }
      }

      /** MockWebServer asks this while reading a tunnel's requests: the CONNECT ends the tunnel. */
      @Override
      public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
      }
    });
  }

  /** Starts on 127.0.0.1:port (0 = any free port), keeping the files in dir. */
  public static DriveServer start(int port, Path dir) {
    try {
      Files.createDirectories(dir);
      DriveServer s = new DriveServer(dir);
      HandshakeCertificates tls = new HandshakeCertificates.Builder().heldCertificate(certificate()).build();
      s.server.useHttps(tls.sslSocketFactory(), true);
      s.server.start(InetAddress.getByName("127.0.0.1"), port);
      return s;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** This JVM's server certificate, made at the first start and written with its trust store. */
  private static synchronized HeldCertificate certificate() throws Exception {
    String pem = System.getProperty(CERT_PROPERTY);
    if (pem != null) return HeldCertificate.decode(Files.readString(Path.of(pem)));
    HeldCertificate held = new HeldCertificate.Builder().commonName(HOST).addSubjectAlternativeName(HOST).build();
    Path pemFile = Files.createTempFile("stubserver-drive", ".pem");
    Path trustFile = Files.createTempFile("stubserver-drive", ".p12");
    pemFile.toFile().deleteOnExit();
    trustFile.toFile().deleteOnExit();
    Files.writeString(pemFile, held.certificatePem() + held.privateKeyPkcs8Pem());
    KeyStore trust = KeyStore.getInstance("PKCS12");
    trust.load(null, null);
    trust.setCertificateEntry(HOST, held.certificate());
    try (OutputStream out = Files.newOutputStream(trustFile)) {
      trust.store(out, "changeit".toCharArray());
    }
    System.setProperty(CERT_PROPERTY, pemFile.toString());
    System.setProperty("stubserver.drive.truststore", trustFile.toString());
    return held;
  }

  public int port() {
    return server.getPort();
  }

  /** The JVM settings that send this JVM's HTTPS traffic here and make it trust this server. */
  public Map<String, String> settings() {
    Map<String, String> p = new LinkedHashMap<>();
    p.put("https.proxyHost", "127.0.0.1");
    p.put("https.proxyPort", String.valueOf(port()));
    p.put("javax.net.ssl.trustStore", System.getProperty("stubserver.drive.truststore"));
    p.put("javax.net.ssl.trustStorePassword", "changeit");
    p.put("javax.net.ssl.trustStoreType", "PKCS12");
    return p;
  }

  public void pointAppAt() {
    settings().forEach(System::setProperty);
  }

  public void shutdown() {
    try {
      server.shutdown();
    } catch (IOException ignored) {
    }
  }

  public static void main(String[] args) throws InterruptedException {
    DriveServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443,
        Path.of(args.length > 1 ? args[1] : "target/drive"));
    Runtime.getRuntime().addShutdownHook(new Thread(s::shutdown));
    System.out.println("Drive replacement listening on 127.0.0.1:" + s.port() + ", files in " + s.dir.toAbsolutePath());
    StringBuilder flags = new StringBuilder();
    s.settings().forEach((k, v) -> flags.append(" -D").append(k).append('=').append(v));
    System.out.println("Run the app's JVM with:" + flags);
    new CountDownLatch(1).await();
  }

  // ---- request handling ----

  private MockResponse dispatch(RecordedRequest req) throws IOException {
    if ("CONNECT".equals(req.getMethod())) {
      // getPath() gives "/" for a CONNECT, so the target is read from the request line.
      return req.getRequestLine().startsWith("CONNECT " + HOST + ":")
          ? new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END) : new MockResponse().setResponseCode(403);
    }
    if (!TOKEN.equals(req.getHeader("Authorization"))) return error(401, "Invalid Credentials");
    String path = req.getRequestUrl().encodedPath();
    String method = req.getMethod();
    if (path.equals("/drive/v3/files") && method.equals("GET")) {
      JsonArray files = new JsonArray();
      try (Stream<Path> list = Files.list(dir)) {
        list.filter(f -> f.toString().endsWith(".json")).sorted().forEach(f -> files.add(read(f)));
      }
      JsonObject body = new JsonObject();
      body.add("files", files);
      return json(body);
    }
    if (path.equals("/drive/v3/files") && method.equals("POST")) {
      return json(save(JsonParser.parseString(new String(body(req), StandardCharsets.UTF_8)).getAsJsonObject(), null));
    }
    if (path.equals("/upload/drive/v3/files") && "resumable".equals(req.getRequestUrl().queryParameter("uploadType"))) {
      String session = req.getRequestUrl().queryParameter("upload_id");
      if (method.equals("POST") && session == null) {
        session = UUID.randomUUID().toString();
        uploads.put(session, JsonParser.parseString(new String(body(req), StandardCharsets.UTF_8)).getAsJsonObject());
        return new MockResponse().setHeader("Location",
            "https://" + HOST + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + session);
      }
      JsonObject meta = session == null ? null : uploads.remove(session);
      if (meta == null) return error(404, "Upload session not found");
      return json(save(meta, body(req)));
    }
    if (path.startsWith("/drive/v3/files/")) {
      String id = path.substring("/drive/v3/files/".length());
      Path meta = dir.resolve(id + ".json");
      if (id.contains("/") || !Files.exists(meta)) return error(404, "File not found: " + id);
      if (method.equals("DELETE")) {
        Files.deleteIfExists(dir.resolve(id + ".bin"));
        Files.delete(meta);
        return new MockResponse().setResponseCode(204);
      }
      if (method.equals("GET") && "media".equals(req.getRequestUrl().queryParameter("alt"))) {
        Path content = dir.resolve(id + ".bin");
        byte[] bytes = Files.exists(content) ? Files.readAllBytes(content) : new byte[0];
        return new MockResponse().setHeader("Content-Type", "application/octet-stream")
            .setBody(new okio.Buffer().write(bytes));
      }
      if (method.equals("GET")) return json(read(meta));
    }
    return error(404, "Not found");
  }

  /** The request body; the client gzips what it sends unless told not to. */
  private static byte[] body(RecordedRequest req) throws IOException {
    byte[] bytes = req.getBody().readByteArray();
    if (!"gzip".equalsIgnoreCase(req.getHeader("Content-Encoding"))) return bytes;
    try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
      return in.readAllBytes();
    }
  }

  /** Stores a new file (content null for a folder) and returns its metadata. */
  private JsonObject save(JsonObject request, byte[] content) throws IOException {
    JsonObject meta = new JsonObject();
    meta.addProperty("kind", "drive#file");
    meta.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
    for (String key : new String[]{"name", "mimeType", "parents"}) {
      if (request.has(key)) meta.add(key, request.get(key));
    }
    String id = meta.get("id").getAsString();
    if (content != null) Files.write(dir.resolve(id + ".bin"), content);
    Files.writeString(dir.resolve(id + ".json"), GSON.toJson(meta));
    return meta;
  }

  private static JsonObject read(Path meta) {
    try {
      return JsonParser.parseString(Files.readString(meta)).getAsJsonObject();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static MockResponse json(JsonElement body) {
    return new MockResponse().setHeader("Content-Type", "application/json; charset=UTF-8").setBody(GSON.toJson(body));
  }

  /** An error in the API's own form: {"error": {"code": ..., "message": ...}}. */
  private static MockResponse error(int code, String message) {
    JsonObject error = new JsonObject();
    error.addProperty("code", code);
    error.addProperty("message", message);
    JsonObject body = new JsonObject();
    body.add("error", error);
    return json(body).setResponseCode(code);
  }
}
