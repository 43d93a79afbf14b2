/*
 * Stand-in for the log collector, a fluentd HTTP input (served by no registry here). It takes
 * POST /<tag> with a JSON array of records, or one record, as the body, answers 200 and prints
 * each record on one line as fluentd's stdout output does: time, tag, record. A body that is not
 * JSON gets 400. It listens on 127.0.0.1 on the port given (0 for any).
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LogCollector {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSSSSS Z");

    private final HttpServer server;
    /** Each record received, as {"tag": ..., "record": ...}. */
    public final List<JSONObject> records = Collections.synchronizedList(new ArrayList<JSONObject>());

    public LogCollector(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The URL of the input for the given fluentd tag. */
    public String url(String tag) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + tag;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else {
            String tag = exchange.getRequestURI().getPath().substring(1);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                Object value = new JSONTokener(body).nextValue();
                JSONArray batch = value instanceof JSONObject ? new JSONArray().put(value) : (JSONArray) value;
                for (int i = 0; i < batch.length(); i++) {
                    JSONObject record = batch.getJSONObject(i);
                    System.out.println(ZonedDateTime.now().format(TIME) + " " + tag + ": " + record);
                    records.add(new JSONObject().put("tag", tag).put("record", record));
                }
            } catch (JSONException | ClassCastException e) {
                status = 400;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
