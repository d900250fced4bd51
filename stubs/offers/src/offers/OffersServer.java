package offers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the app's offers server (see README), on 127.0.0.1. A POST to get-offers.php
 * answers the offer list in offers.json; images/NAME.png answers that file of images/. Alone:
 * java stubs/offers/src/offers/OffersServer.java PORT [FOLDER]
 */
public class OffersServer {

    /**
     * Serves the offers.json and images/ of the folder at that port (0 for a free one).
     */
    public static HttpServer start(int port, final Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/get-offers.php", exchange -> {
            if (exchange.getRequestMethod().equals("POST")) {
                exchange.getRequestBody().readAllBytes();
                send(exchange, 200, Files.readAllBytes(folder.resolve("offers.json")));
            } else {
                send(exchange, 405, new byte[0]);
            }
        });
        server.createContext("/images/", exchange -> {
            Path image = folder.resolve("images").resolve(
                    Paths.get(exchange.getRequestURI().getPath()).getFileName());
            if (Files.isRegularFile(image)) {
                send(exchange, 200, Files.readAllBytes(image));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/offers"));
        System.out.println("Offers at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
