/*
 * Cities are read once in the constructor from the cities.csv resource beside the class, skipping
 * its first line; both handlers answer with HTTP 200 and report failures only through a
 * "status":"error" body.
 */
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the lock screen's weather service, which can't be reached here: an HTTP server on
 * loopback answering GET /api/v1/location?lat=..&lon=.. with the nearest city of cities.csv and
 * GET /api/v1/weather?lid=..&lang=.. with that city's weather. The app reaches it through the
 * JVM's http.proxyHost / http.proxyPort settings.
 */
public class WeatherStubServer {

    static final class City {
        String lid, name, code, low, high;
        double lat, lon;
    }

    private final List<City> mCities = new ArrayList<>();
    private final HttpServer mServer;

    public WeatherStubServer(int port) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                WeatherStubServer.class.getResourceAsStream("cities.csv"), StandardCharsets.UTF_8))) {
            in.readLine();
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.split(",");
                City c = new City();
                c.lid = f[0];
                c.name = f[1];
                c.lat = Double.parseDouble(f[2]);
                c.lon = Double.parseDouble(f[3]);
                c.code = f[4];
                c.low = f[5];
                c.high = f[6];
                mCities.add(c);
            }
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/api/v1/location", this::location);
        mServer.createContext("/api/v1/weather", this::weather);
    }

    public int start() {
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void location(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        City nearest = null;
        try {
            double lat = Double.parseDouble(query.get("lat"));
            double lon = Double.parseDouble(query.get("lon"));
            double best = Double.MAX_VALUE;
            for (City c : mCities) {
                double d = (c.lat - lat) * (c.lat - lat) + (c.lon - lon) * (c.lon - lon);
                if (d < best) {
                    best = d;
                    nearest = c;
                }
            }
        } catch (RuntimeException e) {
            nearest = null;
        }
        reply(exchange, nearest == null ? error("bad location")
                : "{\"status\":\"ok\",\"loc\":{\"lid\":\"" + nearest.lid + "\",\"name\":\"" + nearest.name + "\"}}");
    }

    private void weather(HttpExchange exchange) throws IOException {
        String lid = query(exchange).get("lid");
        for (City c : mCities) {
            if (c.lid.equals(lid)) {
                String page = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/weather/" + c.lid;
                reply(exchange, "{\"status\":\"ok\",\"code\":\"" + c.code + "\",\"low\":" + c.low + ",\"high\":"
                        + c.high + ",\"weather_page\":\"" + page + "\"}");
                return;
            }
        }
        reply(exchange, error("unknown lid"));
    }

    private static String error(String message) {
        return "{\"status\":\"error\",\"message\":\"" + message + "\"}";
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> res = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    res.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return res;
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = new WeatherStubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println("Weather stand-in on 127.0.0.1:" + port);
    }
}
