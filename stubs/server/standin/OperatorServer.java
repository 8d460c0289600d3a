/*
 * Stand-in for the rail operator's server, which can't be had here: an HTTPS server on 127.0.0.1
 * (its key store server.p12 beside this folder) that answers the app's requests from a JSON data
 * file, read again at every request. Keys are the app models' serialized names; depot and model
 * images are plain squares of the item's "color", made on demand.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class OperatorServer {

    public static final String KEY_STORE = "stubs/server/server.p12";
    private static final char[] PASSWORD = "standin".toCharArray();

    private final HttpsServer server;
    private final Path data;

    /**
     * Starts serving data on 127.0.0.1; port 0 picks a free one.
     */
    public OperatorServer(Path data, int port) throws Exception {
        this.data = data;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer;
        try (InputStream body = exchange.getRequestBody()) {
            JsonObject all = JsonParser.parseString(Files.readString(data)).getAsJsonObject();
            String request = new String(body.readAllBytes(), StandardCharsets.UTF_8);
            answer = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()), request, all);
        } catch (NotFound e) {
            code = 404;
            answer = "";
        } catch (Exception e) {
            code = 500;
            answer = String.valueOf(e);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String answer(String path, Map<String, String> query, String body, JsonObject all) throws Exception {
        switch (path) {
            case "/stations/getStations":
                long sum = 0;
                for (JsonElement station : all.getAsJsonArray("stations")) {
                    sum += station.getAsJsonObject().get("ha").getAsLong();
                }
                return Long.toHexString(sum).equals(query.get("hash")) ? "[]" : all.get("stations").toString();
            case "/trains/getTrains":
                return all.get("trains").toString();
            case "/stations/getDepartures":
                return departures(all, find(all, "stations", Long.parseLong(query.get("id"))).get("id").getAsLong()).toString();
            case "/stations/getDepot":
                return image(find(all, "depots", Long.parseLong(query.get("id"))), query, false).toString();
            case "/models/getModel":
                return image(find(all, "models", Long.parseLong(query.get("id"))), query, true).toString();
            case "/courses/getCourse":
                return find(all, "courses", Long.parseLong(query.get("id"))).toString();
            case "/courses/getCourses":
                JsonArray courses = new JsonArray();
                for (JsonElement id : JsonParser.parseString(body).getAsJsonArray()) {
                    courses.add(find(all, "courses", id.getAsLong()));
                }
                return courses.toString();
            case "/info/getInfo":
                return all.get("infos").toString();
            default:
                throw new NotFound();
        }
    }

    /**
     * One departure for each stop at the station: the course's first and last stations, and the
     * train running the course, if any (none makes it scheduled; a train past the stop makes it
     * visited).
     */
    private static JsonArray departures(JsonObject all, long station) {
        JsonArray departures = new JsonArray();
        for (JsonElement element : all.getAsJsonArray("courses")) {
            JsonObject course = element.getAsJsonObject();
            JsonArray stops = course.getAsJsonArray("st");
            JsonObject train = null;
            for (JsonElement candidate : all.getAsJsonArray("trains")) {
                if (candidate.getAsJsonObject().get("co").getAsLong() == course.get("id").getAsLong()) {
                    train = candidate.getAsJsonObject();
                }
            }
            int current = -1;
            for (int i = 0; i < stops.size(); i++) {
                if (train != null && stops.get(i).getAsJsonObject().get("id").equals(train.get("sc"))) {
                    current = i;
                }
            }
            for (int i = 0; i < stops.size(); i++) {
                JsonObject stop = stops.get(i).getAsJsonObject();
                if (stop.get("id").getAsLong() != station) {
                    continue;
                }
                JsonObject departure = new JsonObject();
                departure.add("de", stop.get("de"));
                departure.add("sf", stops.get(0).getAsJsonObject().get("id"));
                departure.add("st", stops.get(stops.size() - 1).getAsJsonObject().get("id"));
                departure.addProperty("sc", train == null);
                departure.addProperty("vi", current > i);
                if (train != null) {
                    departure.add("tr", train.get("id"));
                    departure.add("dl", train.get("dl"));
                }
                departures.add(departure);
            }
        }
        return departures;
    }

    /**
     * The item's id and version (and a model's name), with a size x size image only when the
     * item's version is newer than the one asked for.
     */
    private static JsonObject image(JsonObject item, Map<String, String> query, boolean named) throws IOException {
        JsonObject answer = new JsonObject();
        answer.add("id", item.get("id"));
        answer.add("ve", item.get("ve"));
        if (named) {
            answer.add("na", item.get("na"));
        }
        if (item.get("ve").getAsInt() > Integer.parseInt(query.get("version"))) {
            int size = Integer.parseInt(query.get("size"));
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.decode(item.get("color").getAsString()).getRGB();
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            answer.addProperty("im", Base64.getEncoder().encodeToString(png.toByteArray()));
        }
        return answer;
    }

    private static JsonObject find(JsonObject all, String kind, long id) throws NotFound {
        for (JsonElement element : all.getAsJsonArray(kind)) {
            if (element.getAsJsonObject().get("id").getAsLong() == id) {
                return element.getAsJsonObject();
            }
        }
        throw new NotFound();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static final class NotFound extends Exception {
    }
}
