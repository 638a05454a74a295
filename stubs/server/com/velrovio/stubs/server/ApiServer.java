// Stand-in for the app's API server (which can't be had here), for the fallback poll and the receipt
// upload only. Loopback only, on the JDK's own HTTP server:
//   java stubs/server/com/velrovio/stubs/server/ApiServer.java PORT DATAFILE
// then store flutter.notificationApiBase = http://127.0.0.1:PORT in the app's FlutterSharedPreferences.
// GET /api/teachers and /api/admin/app/teachers answer the data file, read again on every request;
// POST /api/device/message-receipts keeps and prints each upload it receives.
package com.velrovio.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class ApiServer {
  private static final Pattern TS = Pattern.compile("[0-9]{10,16}");
  private static final Pattern HEX16 = Pattern.compile("[0-9a-f]{16}");
  private static final Pattern HEX32 = Pattern.compile("[0-9a-f]{32}");

  private final HttpServer server;
  private final Path data;
  /** Each receipt upload's body, in the order received. */
  public final List<String> receipts = new CopyOnWriteArrayList<>();

  public ApiServer(int port, Path data) throws IOException {
    this.data = data;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/teachers", ex -> teachers(ex, true));
    server.createContext("/api/admin/app/teachers", ex -> teachers(ex, false));
    server.createContext("/api/device/message-receipts", this::receipt);
  }

  public ApiServer start() { server.start(); return this; }

  public void stop() { server.stop(0); }

  public int port() { return server.getAddress().getPort(); }

  private static boolean authorized(HttpExchange ex) {
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    return auth != null && auth.startsWith("Bearer ") && !auth.substring(7).isBlank();
  }

  private static boolean signed(HttpExchange ex) {
    var h = ex.getRequestHeaders();
    return matches(TS, h.getFirst("X-Kxb-Ts")) && matches(HEX16, h.getFirst("X-Kxb-Nonce"))
        && matches(HEX32, h.getFirst("X-Kxb-Sign")) && h.getFirst("X-Kxb-Platform") != null;
  }

  private static boolean matches(Pattern p, String v) { return v != null && p.matcher(v).matches(); }

  private void teachers(HttpExchange ex, boolean userRole) throws IOException {
    if (!ex.getRequestMethod().equals("GET")) { send(ex, 405, "{\"error\":\"method\"}"); return; }
    if (!authorized(ex)) { send(ex, 401, "{\"error\":\"unauthorized\"}"); return; }
    if (userRole && !signed(ex)) { send(ex, 401, "{\"error\":\"signature\"}"); return; }
    send(ex, 200, Files.readString(data));
  }

  private void receipt(HttpExchange ex) throws IOException {
    if (!ex.getRequestMethod().equals("POST")) { send(ex, 405, "{\"error\":\"method\"}"); return; }
    if (!authorized(ex)) { send(ex, 401, "{\"error\":\"unauthorized\"}"); return; }
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    receipts.add(body);
    System.out.println("receipts: " + body);
    send(ex, 200, "{\"ok\":true}");
  }

  private static void send(HttpExchange ex, int code, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    // The JDK's server adds the Date header, from which the poll takes "now".
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(code, bytes.length);
    try (var out = ex.getResponseBody()) { out.write(bytes); }
  }

  public static void main(String[] args) throws IOException {
    ApiServer s = new ApiServer(Integer.parseInt(args[0]), Path.of(args[1])).start();
    System.out.println("API stand-in on http://127.0.0.1:" + s.port());
  }
}
