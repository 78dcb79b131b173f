// Stand-in for the Orbital server, which can't be reached here: not the real server, only a local
// page for the viewer and its tests. It shows the Accept-Language header it received and links a
// file to download. Start it with: java stubs/OrbitalServer.java [port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class OrbitalServer {
  private static final AtomicInteger requests_ = new AtomicInteger();

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      // The request number tells a reload from a page that stayed.
      String page = "<html><head><title>Orbital</title></head><body><h1>Orbital</h1>"
          + "<p>Request " + requests_.incrementAndGet() + ": " + exchange.getRequestURI() + "</p>"
          + "<p>Accept-Language: " + exchange.getRequestHeaders().getFirst("Accept-Language") + "</p>"
          + "<p><a href=\"/files/sample.txt\">Download sample.txt</a></p></body></html>";
      send(exchange, "text/html; charset=utf-8", page);
    });
    server.createContext("/files/sample.txt", exchange -> {
      exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"sample.txt\"");
      send(exchange, "text/plain", "Orbital sample file\n");
    });
    server.start();
    System.out.println("Orbital stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/");
  }

  private static void send(HttpExchange exchange, String type, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", type);
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
