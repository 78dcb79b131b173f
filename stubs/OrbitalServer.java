// Stand-in for the Orbital server, which can't be reached here: not the real server, only a local
// page for the viewer. It shows the Accept-Language header it received and links a file to
// download. Start it with: java stubs/OrbitalServer.java [port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class OrbitalServer {
  static final byte[] FILE = "Orbital sample file\n".getBytes(StandardCharsets.UTF_8);

  private static final AtomicInteger requests_ = new AtomicInteger();

  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      String language = exchange.getRequestHeaders().getFirst("Accept-Language");
      String page = "<html><head><title>Orbital</title></head><body><h1>Orbital</h1>"
          + "<p>Request " + requests_.incrementAndGet() + ": " + exchange.getRequestURI() + "</p>"
          + "<p>Accept-Language: " + language + "</p>"
          + "<p><a href=\"/files/sample.txt\">Download sample.txt</a></p></body></html>";
      send(exchange, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    });
    server.createContext("/files/sample.txt", exchange -> {
      exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"sample.txt\"");
      send(exchange, "text/plain", FILE);
    });
    server.start();
    return server;
  }

  private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().add("Content-Type", type);
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("Orbital stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/");
  }
}
