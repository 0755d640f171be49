package weatherapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the weather API (api.weatherapi.com), which can't be had here. On loopback it serves
 * /v1/current.json and /v1/forecast.json (key, q = a place's name or "lat,lng", days) with the
 * fields the widgets read, computed from a small table of places and the date, and the API's error
 * answers for a missing key, a missing or unknown place and any other path.
 * Start: java stubs/weatherapi/WeatherServer.java [port], then run with
 * -Dweather.api.url=http://127.0.0.1:PORT/v1/ -Dweather.api.key=KEY (any key).
 */
public class WeatherServer {
    /** Name, region, country, latitude, longitude, mean °C in mid-January and mid-July, humidity %. */
    private static final Object[][] PLACES = {
            {"London", "City of London, Greater London", "United Kingdom", 51.52, -0.11, 5.0, 18.0, 79},
            {"Paris", "Ile-de-France", "France", 48.87, 2.33, 5.0, 21.0, 72},
            {"Oslo", "Oslo", "Norway", 59.91, 10.75, -4.0, 17.0, 75},
            {"Cairo", "Al Qahirah", "Egypt", 30.05, 31.25, 14.0, 28.0, 50},
            {"Riyadh", "Ar Riyad", "Saudi Arabia", 24.64, 46.77, 15.0, 36.0, 25},
            {"Tokyo", "Tokyo", "Japan", 35.69, 139.69, 6.0, 27.0, 68},
            {"Bangkok", "Krung Thep", "Thailand", 13.75, 100.52, 27.0, 29.0, 74},
            {"Sydney", "New South Wales", "Australia", -33.88, 151.22, 23.0, 13.0, 65},
            {"New York", "New York", "United States of America", 40.71, -74.01, 1.0, 25.0, 63},
    };
    private static final String[] DIRECTIONS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", WeatherServer::answer);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Weather API stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/v1/");
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String key = params.get("key");
        String q = params.get("q");
        Object[] place = q == null ? null : find(q.trim());
        int status = 400;
        String body;
        if (!path.equals("/v1/current.json") && !path.equals("/v1/forecast.json")) {
            body = error(1005, "API request url is invalid.");
        } else if (key == null || key.isEmpty()) {
            status = 401;
            body = error(1002, "API key is invalid or not provided.");
        } else if (q == null || q.isBlank()) {
            body = error(1003, "Parameter q is missing.");
        } else if (place == null) {
            body = error(1006, "No matching location found.");
        } else {
            status = 200;
            int days = 0;
            if (path.endsWith("forecast.json")) {
                try {
                    days = Math.max(1, Math.min(14, Integer.parseInt(params.getOrDefault("days", "1"))));
                } catch (NumberFormatException e) {
                    days = 1;
                }
            }
            body = weather(place, days);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String error(int code, String message) {
        return "{\"error\":{\"code\":" + code + ",\"message\":\"" + message + "\"}}";
    }

    /** A place by its name (the text before any comma), or the nearest within 100 km of "lat,lng". */
    private static Object[] find(String q) {
        String[] parts = q.split(",");
        String number = "\\s*-?\\d+(\\.\\d+)?\\s*";
        if (parts.length == 2 && parts[0].matches(number) && parts[1].matches(number)) {
            double lat = Math.toRadians(Double.parseDouble(parts[0].trim()));
            double lon = Math.toRadians(Double.parseDouble(parts[1].trim()));
            Object[] nearest = null;
            double best = 100;
            for (Object[] p : PLACES) {
                double plat = Math.toRadians((double) p[3]);
                double a = Math.pow(Math.sin((plat - lat) / 2), 2)
                        + Math.cos(lat) * Math.cos(plat) * Math.pow(Math.sin((Math.toRadians((double) p[4]) - lon) / 2), 2);
                double km = 2 * 6371 * Math.asin(Math.sqrt(a));
                if (km < best) {
                    best = km;
                    nearest = p;
                }
            }
            return nearest;
        }
        for (Object[] p : PLACES) {
            if (((String) p[0]).equalsIgnoreCase(parts.length > 0 ? parts[0].trim() : q)) {
                return p;
            }
        }
        return null;
    }

    /**
     * The day's weather at a place: the seasonal mean between its January and July means, and a
     * spread, humidity, cloud, rain and wind drawn from the place and the date.
     * Returns {mean °C, half the day's range, humidity %, cloud 0..1, rain mm, wind km/h, direction}.
     */
    private static double[] day(Object[] p, LocalDate date) {
        Random random = new Random((p[0] + " " + date).hashCode());
        double season = (1 - Math.cos(2 * Math.PI * (date.getDayOfYear() - 15) / 365.0)) / 2;
        double mean = (double) p[5] + ((double) p[6] - (double) p[5]) * season + random.nextGaussian() * 2;
        double spread = 3 + random.nextDouble() * 4;
        double humidity = Math.max(5, Math.min(100, (int) p[7] + random.nextInt(31) - 15));
        double cloud = random.nextDouble();
        double rain = cloud > 0.7 ? Math.round((cloud - 0.7) * 400) / 10.0 : 0;
        return new double[]{mean, spread, humidity, cloud, rain, 5 + random.nextDouble() * 25, random.nextInt(16)};
    }

    private static String condition(double temp, double[] day, boolean isDay) {
        if (day[4] > 0) {
            if (temp <= 1) {
                return day[4] < 4 ? "Light snow" : "Moderate snow";
            }
            if (day[4] > 9 && temp > 20) {
                return "Moderate or heavy rain with thunder";
            }
            return day[4] < 2.5 ? "Light rain" : day[4] < 7.5 ? "Moderate rain" : "Heavy rain";
        }
        if (day[2] >= 95) {
            return "Mist";
        }
        return day[3] > 0.55 ? "Cloudy" : day[3] > 0.3 ? "Partly cloudy" : isDay ? "Sunny" : "Clear";
    }

    /** Current weather at the place's solar time, with a forecast of the given days (0: none). */
    private static String weather(Object[] p, int days) {
        LocalDateTime local = LocalDateTime.now(ZoneOffset.UTC).plusMinutes(Math.round((double) p[4] * 4));
        double[] today = day(p, local.toLocalDate());
        double temp = today[0] + today[1] * Math.sin(2 * Math.PI * (local.getHour() - 9) / 24);
        boolean isDay = local.getHour() >= 6 && local.getHour() < 18;
        double gamma = Math.log(today[2] / 100) + 17.62 * temp / (243.12 + temp);
        double dewpoint = 243.12 * gamma / (17.62 - gamma);
        StringBuilder json = new StringBuilder(String.format(Locale.ROOT,
                "{\"location\":{\"name\":\"%s\",\"region\":\"%s\",\"country\":\"%s\",\"lat\":%.2f,\"lon\":%.2f,"
                        + "\"localtime\":\"%s %02d:%02d\"},\"current\":{\"temp_c\":%.1f,\"temp_f\":%.1f,\"is_day\":%d,"
                        + "\"condition\":{\"text\":\"%s\"},\"wind_kph\":%.1f,\"wind_dir\":\"%s\",\"precip_mm\":%.1f,"
                        + "\"humidity\":%d,\"dewpoint_c\":%.1f,\"dewpoint_f\":%.1f}",
                p[0], p[1], p[2], p[3], p[4], local.toLocalDate(), local.getHour(), local.getMinute(),
                temp, temp * 9 / 5 + 32, isDay ? 1 : 0, condition(temp, today, isDay), today[5],
                DIRECTIONS[(int) today[6]], today[4] / 8, (int) today[2], dewpoint, dewpoint * 9 / 5 + 32));
        if (days > 0) {
            json.append(",\"forecast\":{\"forecastday\":[");
            for (int i = 0; i < days; i++) {
                LocalDate date = local.toLocalDate().plusDays(i);
                double[] d = day(p, date);
                json.append(String.format(Locale.ROOT,
                        "%s{\"date\":\"%s\",\"day\":{\"maxtemp_c\":%.1f,\"mintemp_c\":%.1f,\"condition\":{\"text\":\"%s\"}}}",
                        i > 0 ? "," : "", date, d[0] + d[1], d[0] - d[1], condition(d[0] + d[1], d, true)));
            }
            json.append("]}");
        }
        return json.append("}").toString();
    }
}
