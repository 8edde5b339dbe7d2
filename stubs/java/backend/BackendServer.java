/*
 * Replacement for the app's backend server, which cannot be had here. A small HTTP server on the
 * JDK's com.sun.net.httpserver that answers the URLs of UrlHelper from stubs/resources/backend-data.json:
 * pairing by code or by login, the channel list and the programme guide, laid out from each
 * channel's daily schedule over whatever days are asked. Logos are small generated images;
 * stream URLs point here but no stream is served.
 * Start: java -cp <classes:gson> backend.BackendServer [port]; tests use start(port) and stop().
 */
package backend;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The constructor loads the data file into Data and seeds the device map with the devices it
 * lists, and every request then runs through handle, which is synchronized so that pairing and the
 * device checks all see one shared map. Paths under /py/, other than the three pairing routes,
 * answer 401 unless the mac query value names a paired device. A RuntimeException thrown while
 * handling becomes a 400 carrying its message, for example when from or to is missing and
 * Long.parseLong fails. Programme times come from slotTime in the JVM's default zone, so the
 * guide's Unix times move with the host's zone.
 */
public class BackendServer {

    public static final int DEFAULT_PORT = 18089;

    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    /** What the data file holds. */
    static class Data {
        int hoursBack;
        int hoursFront;
        List<String> pairingCodes;
        List<String> devices;
        List<Account> accounts;
        List<ChannelData> channels;
    }

    static class Account {
        String login;
        String password;
        boolean blocked;
        int maxDevices;
    }

    static class ChannelData {
        String id;
        String name;
        long idEpg;
        long vodId;
        boolean recording;
        String color;
        List<Slot> schedule;
    }

    /** One programme of a channel's day: it runs until the next slot starts. */
    static class Slot {
        String start;
        String title;
        String description;
        String description2;
    }

    /** The app's Channel as JSON. */
    static class ChannelJson {
        String id;
        String name;
        String logo;
        String url;
        long idEpg;
        long vodId;
        String tsurl;
        String vodurl;
        boolean recording;
    }

    /** The app's EPGItem as JSON: id is the channel's epg id, times are Unix seconds. */
    static class Programme {
        long id;
        String t;
        String i;
        String di;
        long st;
        long et;
    }

    static class PairingAnswer {
        int status;
        String msgcode;
        String message;
    }

    private final Data data;
    private final HttpServer server;
    /** Paired device secrets, with the login they were paired with (null for a pairing code). */
    private final Map<String, String> devices = new HashMap<String, String>();
    private final ZoneId zone = ZoneId.systemDefault();

    private BackendServer(int port) throws IOException {
        Reader reader = new InputStreamReader(
                BackendServer.class.getResourceAsStream("/backend-data.json"), StandardCharsets.UTF_8);
        data = GSON.fromJson(reader, Data.class);
        reader.close();
        for (String device : data.devices) {
            devices.put(device, null);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer(port);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Backend replacement listening on http://localhost:" + port);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");

        if (path.startsWith("/logo/")) {
            sendLogo(exchange, path.substring("/logo/".length()).replace(".png", ""));
        } else if (path.equals("/py/data/pairdevice/")) {
            boolean known = data.pairingCodes.contains(query.get("pairnum")) && isValidSecret(query.get("code"));
            if (known) {
                devices.put(query.get("code"), null);
            }
            sendText(exchange, String.valueOf(known));
        } else if (path.equals("/py/data/pairdevicelogin/")) {
            sendJson(exchange, 200, pairByLogin(query.get("code"), query.get("login"), query.get("pass")));
        } else if (path.equals("/py/data/isregistered/")) {
            sendText(exchange, String.valueOf(devices.containsKey(query.get("code"))));
        } else if (!path.startsWith("/py/")) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else if (!devices.containsKey(query.get("mac"))) {
            send(exchange, 401, "text/plain", new byte[0]);
        } else if (path.equals("/py/data/getchannellist/")) {
            sendJson(exchange, 200, channelList(base));
        } else if (path.equals("/py/epg/getdata/")) {
            sendJson(exchange, 200, programmes(query.get("channels"),
                    Long.parseLong(query.get("from")), Long.parseLong(query.get("to"))));
        } else if (path.equals("/py/epg/getdatabyday/")) {
            // The day comes as "yyyy-MM-dd Z", e.g. "2026-12-16 +0100": that day in that zone.
            String[] day = query.get("day").split(" ");
            ZoneOffset offset = ZoneOffset.of(day[1].substring(0, 3) + ":" + day[1].substring(3));
            long dayStart = LocalDate.parse(day[0]).atStartOfDay().toEpochSecond(offset);
            Map<String, Object> answer = new LinkedHashMap<String, Object>();
            answer.put("day", day[0]);
            answer.put("hoursBack", data.hoursBack);
            answer.put("hoursFront", data.hoursFront);
            answer.put("data", programmes(query.get("channels"), dayStart, dayStart + 24 * 3600));
            sendJson(exchange, 200, answer);
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static boolean isValidSecret(String secret) {
        return secret != null && !secret.isEmpty() && secret.length() <= 20;
    }

    private PairingAnswer pairByLogin(String secret, String login, String pass) {
        PairingAnswer answer = new PairingAnswer();
        Account account = null;
        for (Account a : data.accounts) {
            if (a.login.equals(login)) {
                account = a;
            }
        }
        int accountDevices = 0;
        for (String owner : devices.values()) {
            if (owner != null && owner.equals(login)) {
                accountDevices++;
            }
        }

        if (login == null || login.isEmpty() || pass == null || pass.isEmpty()) {
            return refuse(answer, "e03", "Login and password are required.");
        } else if (!isValidSecret(secret)) {
            return refuse(answer, "e04", "The device code is missing or too long.");
        } else if (account == null) {
            return refuse(answer, "e01", "Unknown login.");
        } else if (!account.password.equals(pass)) {
            return refuse(answer, "e02", "Wrong password.");
        } else if (account.blocked) {
            return refuse(answer, "e05", "The account is blocked.");
        } else if (!devices.containsKey(secret) && accountDevices >= account.maxDevices) {
            return refuse(answer, "e06", "The account has no free device slot.");
        }
        devices.put(secret, login);
        answer.status = 1;
        return answer;
    }

    private static PairingAnswer refuse(PairingAnswer gAnswer, String gCode, String gMessage) {
        gAnswer.msgcode = gCode;
        gAnswer.message = gMessage;
        return gAnswer;
    }

    private List<ChannelJson> channelList(String base) {
        List<ChannelJson> list = new ArrayList<ChannelJson>();
        for (ChannelData c : data.channels) {
            ChannelJson json = new ChannelJson();
            json.id = c.id;
            json.name = c.name;
            json.logo = base + "/logo/" + c.id + ".png";
            json.url = base + "/stream/" + c.id + "/live.m3u8";
            json.idEpg = c.idEpg;
            json.vodId = c.vodId;
            json.recording = c.recording;
            if (c.recording) {
                json.tsurl = base + "/timeshift/" + c.id;
                json.vodurl = base + "/archive/" + c.id;
            }
            list.add(json);
        }
        return list;
    }

    /**
     * The programmes of the asked channels (epg ids joined by '@') that overlap [from, to], grouped
     * by channel in the order asked. Each day repeats the channel's schedule in the server's zone.
     */
    private List<Programme> programmes(String channels, long from, long to) {
        List<Programme> list = new ArrayList<Programme>();
        if (channels == null || channels.isEmpty()) {
            return list;
        }
        LocalDate firstDay = LocalDate.ofEpochDay(Math.floorDiv(from, 86400)).minusDays(1);
        LocalDate lastDay = LocalDate.ofEpochDay(Math.floorDiv(to, 86400)).plusDays(1);
        for (String epgId : channels.split("@")) {
            ChannelData channel = null;
            for (ChannelData c : data.channels) {
                if (String.valueOf(c.idEpg).equals(epgId)) {
                    channel = c;
                }
            }
            if (channel == null) {
                continue;
            }
            for (LocalDate day = firstDay; !day.isAfter(lastDay); day = day.plusDays(1)) {
                for (int s = 0; s < channel.schedule.size(); s++) {
                    Slot slot = channel.schedule.get(s);
                    long start = slotTime(day, slot);
                    long end = s + 1 < channel.schedule.size()
                            ? slotTime(day, channel.schedule.get(s + 1))
                            : slotTime(day.plusDays(1), channel.schedule.get(0));
                    if (start < to && end > from) {
                        Programme p = new Programme();
                        p.id = channel.idEpg;
                        p.t = slot.title;
                        p.i = slot.description;
                        p.di = slot.description2 == null ? "" : slot.description2;
                        p.st = start;
                        p.et = end;
                        list.add(p);
                    }
                }
            }
        }
        return list;
    }

    private long slotTime(LocalDate day, Slot slot) {
        return day.atTime(LocalTime.parse(slot.start, DateTimeFormatter.ofPattern("HH:mm"))).atZone(zone).toEpochSecond();
    }

    private void sendLogo(HttpExchange exchange, String channelId) throws IOException {
        for (ChannelData c : data.channels) {
            if (c.id.equals(channelId)) {
                BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
                int rgb = Color.decode(c.color).getRGB();
                for (int x = 0; x < 48; x++) {
                    for (int y = 0; y < 48; y++) {
                        image.setRGB(x, y, rgb);
                    }
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                send(exchange, 200, "image/png", png.toByteArray());
                return;
            }
        }
        send(exchange, 404, "text/plain", new byte[0]);
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static void sendText(HttpExchange exchange, String text) throws IOException {
        send(exchange, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendJson(HttpExchange exchange, int code, Object body) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
