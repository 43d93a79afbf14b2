/*
 * Stand-in for the game's payment server, which can't be had here. It answers by the form of the
 * request, whatever its path: a POST with birth_year, birth_month and birth_day keeps that birth
 * date; a GET with price (repeated, beside currency) answers the age and which prices the monthly
 * limit for that age accepts or rejects; a POST with signed_data and signature is always refused:
 * it holds no key and verifies no purchase. It prints one line a request and listens on
 * 127.0.0.1 on the port given (0 for any).
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentServer {
    private final HttpServer server;
    private LocalDate birthDate = null;
    /** The line printed for each request. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public PaymentServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /** The monthly limit for an age, or -1 for none. */
    static double monthlyLimit(int age) {
        return age < 16 ? 5000 : age < 20 ? 10000 : -1;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                + " query=" + query
                + " User-Agent=" + exchange.getRequestHeaders().getFirst("User-Agent")
                + " X-GACCT-Version=" + exchange.getRequestHeaders().getFirst("X-GACCT-Version");
        System.out.println("payment server: " + line);
        requests.add(line);

        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                List<String> prices = new ArrayList<String>();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    if (kv[0].equals("price") && kv.length > 1) prices.add(URLDecoder.decode(kv[1], "UTF-8"));
                }
                if (birthDate == null) {
                    answer.put("is_error", true).put("reasons", "age not registered");
                } else {
                    int age = Period.between(birthDate, LocalDate.now()).getYears();
                    double limit = monthlyLimit(age);
                    JSONArray accepted = new JSONArray();
                    JSONArray rejected = new JSONArray();
                    for (String price : prices) {
                        double value = Double.parseDouble(price);
                        (limit < 0 || value <= limit ? accepted : rejected).put(value);
                    }
                    answer.put("age", age).put("accept_prices", accepted).put("reject_prices", rejected);
                }
            } else {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (body.has("birth_year") && body.has("birth_month") && body.has("birth_day")) {
                    birthDate = LocalDate.of(body.getInt("birth_year"), body.getInt("birth_month"), body.getInt("birth_day"));
                    answer.put("is_error", false);
                } else if (body.has("signed_data") && body.has("signature")) {
                    answer.put("is_error", true).put("reasons", "purchase not verified: this server holds no key");
                } else {
                    status = 400;
                    answer.put("is_error", true).put("reasons", "unknown request");
                }
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            answer = new JSONObject(Map.of("is_error", true, "reasons", String.valueOf(e.getMessage())));
        }

        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
