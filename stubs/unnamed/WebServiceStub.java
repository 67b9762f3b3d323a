package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the recipe web service, run on this machine by the start and the tests. It answers
 * the four methods that WebService posts from its data file, stubs/webservice.json, and serves the
 * images in stubs/images. Each request is printed and kept, with its method, in requests. A
 * request it can't answer, an unknown method or a missing parameter, gets the error marker.
 */
public class WebServiceStub implements HttpHandler {

    static final String ERROR = "[{'Error':'Error'}]";

    public final JSONObject data;
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final HttpServer server;

    public WebServiceStub() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "webservice.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** The base address for WebService's "webservice.url" setting. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "application/json";
        try {
            if (path.startsWith("/images/")) {
                body = Files.readAllBytes(Paths.get("stubs", "images", path.substring("/images/".length())));
                // Sent untyped: the JVM then hands URL.getContent() callers a stream, as Android does.
                type = "application/octet-stream";
            } else {
                Map<String, String> params = form(exchange.getRequestBody());
                params.put("method", path.substring(path.lastIndexOf('/') + 1));
                System.out.println("WebServiceStub " + path + " " + params);
                requests.add(params);
                body = answer(path, params).getBytes(StandardCharsets.UTF_8);
            }
        } catch (NoSuchFileException e) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String answer(String path, Map<String, String> params) {
        try {
            if (path.equals("/AppService/InsertDeviceID") && params.keySet().containsAll(List.of("DeviceID", "DeviceType", "AppID"))) {
                return new JSONObject().put("DatabaseVersion", data.getString("DatabaseVersion")).toString();
            }
            if (path.equals("/ItemService/getItembyCategory") && params.containsKey("TokenID")) {
                return list(data.getJSONArray("recipes"));
            }
            if (path.equals("/AppService/getAPPList") && params.containsKey("AppID")) {
                return list(data.getJSONObject("apps").optJSONArray(params.get("AppID")));
            }
            if (path.equals("/AppService/InsertAppClick") && params.keySet().containsAll(List.of("AppID", "ClickedAppID", "type"))) {
                return new JSONObject().put("Message", "Inserted").toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ERROR;
    }

    /** Rows with their image paths made whole; an empty list comes with a Message and no Data. */
    private String list(JSONArray rows) throws JSONException {
        if (rows == null || rows.length() == 0) {
            return new JSONObject().put("Message", "No data found").toString();
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = new JSONObject(rows.getJSONObject(i).toString());
            row.put("ImagePath", url() + row.getString("ImagePath"));
            out.put(row);
        }
        return new JSONObject().put("Message", "").put("Data", out).toString();
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
