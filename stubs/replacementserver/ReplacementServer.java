// Stand-in for the Obmevex REST server, which can't be had: a small working replacement (JDK HTTP server + Jackson)
// that serves VenueApi, UserApi and ConfigApi on 127.0.0.1, computing each answer from the request and data.json.
package replacementserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;

public final class ReplacementServer {

    static final ObjectMapper M = new ObjectMapper();
    static final BigDecimal ZERO = new BigDecimal("0.00");
    static final String[] COLORS = {"E57373", "64B5F6", "81C784", "FFB74D", "BA68C8", "4DB6AC", "F06292", "A1887F"};
    static final SecureRandom RND = new SecureRandom();

    static HttpServer sServer;
    static String sUrl;
    static JsonNode D;
    static PrivateKey sKey;
    static Map<Long, ObjectNode> VENUES, VENDORS, ITEMS, SEATS, USERS, DONE;
    static Map<Long, ArrayNode> SECTIONS;
    static Map<Long, Long> REQUESTS;
    static Map<String, BigDecimal> CARDS;
    static Map<String, Long> RESETS;
    static Map<String, byte[]> FILES;
    static List<ObjectNode> ORDERS;
    static List<Map<String, String>> MAIL;
    static long sNextId;
    static volatile long sLastRequest;

    private ReplacementServer() {
    }

    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Replacement server listening at " + url());
    }

    public static synchronized String start() throws IOException {
        return start(0);
    }

    /** Starts the server on 127.0.0.1 (port 0 = a free port) with fresh data; returns its URL. */
    public static synchronized String start(int port) throws IOException {
        if (sServer != null) return sUrl;
        InetAddress host = InetAddress.getLoopbackAddress();
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        sUrl = "http://" + host.getHostAddress() + ":" + server.getAddress().getPort() + "/";
        load();
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange x) throws IOException {
                serve(x);
            }
        });
        server.start();
        sServer = server;
        return sUrl;
    }

    public static synchronized String url() {
        return sUrl;
    }

    /** Stops outside the lock, so a request waiting for it can finish. */
    public static void stop() {
        HttpServer server;
        synchronized (ReplacementServer.class) {
            server = sServer;
            sServer = null;
            sUrl = null;
        }
        if (server != null) server.stop(0);
    }

    /** When the last request came in (ms), so a caller can wait until none is under way. */
    public static long lastRequest() {
        return sLastRequest;
    }

    /** E-mails the server recorded (receipts, password resets) instead of sending them: to, subject, body. */
    public static synchronized List<Map<String, String>> mail() {
        return new ArrayList<>(MAIL);
    }

    /** A campus card's balance; mini checkout charges the card whose number it decrypts. */
    public static synchronized BigDecimal campusCardBalance(String number) {
        return CARDS.get(number);
    }

    // ---- data ----

    static void load() throws IOException {
        VENUES = new LinkedHashMap<>(); VENDORS = new HashMap<>(); ITEMS = new HashMap<>(); SEATS = new LinkedHashMap<>();
        USERS = new LinkedHashMap<>(); DONE = new HashMap<>(); SECTIONS = new HashMap<>(); REQUESTS = new HashMap<>();
        CARDS = new HashMap<>(); RESETS = new HashMap<>(); FILES = new HashMap<>(); ORDERS = new ArrayList<>();
        MAIL = new ArrayList<>(); sNextId = 1000;
        D = M.readTree(resource("data.json"));
        try {
            String pem = new String(resource("private_key.pem"), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----|\\s", "");
            sKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        } catch (Exception e) {
            throw new IOException(e);
        }
        for (JsonNode n : D.path("venues")) {
            ObjectNode v = (ObjectNode) n;
            VENUES.put(id(v), v);
            v.put("venue_id", id(v));
            def(v, "status", 1); def(v, "image_url", img(id(v))); def(v, "tip_status", "ENABLE");
            if (i(v, "type") == 4) def(v, "campus_icon", img(id(v) + 3));
            for (JsonNode ft : v.path("food_types")) def((ObjectNode) ft, "category_image", img(id(ft) + 5));
            int[] counts = new int[6];
            for (JsonNode c : v.path("vendors")) loadVendor(v, (ObjectNode) c, counts);
            counts(v.put("vendor_count", v.path("vendors").size()), counts);
            for (JsonNode lv : v.path("levels")) loadLevel(v, (ObjectNode) lv);
        }
        for (JsonNode c : D.path("campus_cards")) CARDS.put(s(c, "number"), b(c, "balance"));
        for (JsonNode n : D.path("users")) {
            ObjectNode u = ((ObjectNode) n).deepCopy();
            u.put("id", s(u, "id")).put("_pw", hash(u.remove("password").asText()));
            def(u, "card", "false");
            u.putArray("_promos");
            USERS.put(id(u), u);
        }
        for (JsonNode o : D.path("orders")) {
            ObjectNode c = vendor(s(o, "vendor")), seat = SEATS.get(l(o, "seat"));
            ArrayNode lines = M.createArrayNode();
            for (JsonNode x : o.path("lines")) {
                lines.addObject().put("food_id", x.get(0).asText()).put("quantity", x.get(1).asText()).put("fast_pass_lane", "PICKUP")
                        .put("group_id", x.path(3).asText(null)).set("additional_item", x.path(2).isArray() ? x.get(2) : M.createArrayNode());
            }
            ObjectNode p = price(c, lines, null, null);
            order(USERS.get(l(o, "user")), c, p, pct(b(p, "subtotal"), o.path("tip").asDouble()), null, seat == null ? "PICKUP" : "DELIVERY",
                    1, 0, seat == null ? null : seatInfo(seat), System.currentTimeMillis() - l(o, "days_ago") * 86400000L, o.path("refunded").asBoolean());
        }
    }

    static void loadVendor(ObjectNode v, ObjectNode c, int[] venueCounts) {
        VENDORS.put(id(c), c);
        c.put("venue_id", id(v));
        def(c, "status", 1); def(c, "status_description", "ACTIVE"); def(c, "image_url", img(id(c)));
        if (i(c, "quick_order_view") == 1) def(c, "quick_order_image", img(id(c) + 1));
        ObjectNode ci = (ObjectNode) c.get("campus_info");
        if (ci != null) {
            JsonNode h = ci.remove("hours");
            ArrayNode hours = ci.putArray("open_hours");
            for (int d = 0; d < 7; d++) {
                hours.addObject().put("open_weekday", d).put("open_hour", h.get(0).asInt()).put("open_minute", h.get(1).asInt())
                        .put("close_weekday", d).put("close_hour", h.get(2).asInt()).put("close_minute", h.get(3).asInt());
            }
        }
        int[] counts = new int[6];
        Map<Long, JsonNode> groups = new LinkedHashMap<>();
        for (JsonNode n : c.path("items")) {
            ObjectNode it = (ObjectNode) n;
            ITEMS.put(id(it), it);
            it.put("vendor_id", id(c));
            def(it, "status", 1); def(it, "show_in_browse", true); def(it, "is_clickable", 1); def(it, "image_url", img(id(it)));
            if (!it.has("images")) it.putArray("images").addObject().put("image", img(id(it)));
            if (!it.has("additional_items")) it.putArray("additional_items");
            for (JsonNode a : it.path("additional_items")) {
                def((ObjectNode) a, "status", 1); def((ObjectNode) a, "enabled", true); def((ObjectNode) a, "fnd_id", id(it));
            }
            for (JsonNode ft : v.path("food_types")) {
                if (it.path("item_group").isNumber() && id(ft) == l(it, "item_group")) {
                    it.set("item_group", ft);
                    groups.put(id(ft), ft);
                }
            }
            int k = "FOOD DRINK MIXER MIXER_BUILT MERCH BUNDLE".indexOf(s(it, "type"));
            if (k == 5 && i(it, "is_alcohol") == 1) continue; // drink_count: soft drinks only
            counts[k == 0 ? 0 : k == 5 ? 1 : k == 11 ? 2 : k == 17 ? 3 : k == 29 ? 4 : 5]++;
        }
        if (ci != null) {
            ArrayNode g = c.putArray("groups");
            for (JsonNode ft : groups.values()) g.addObject().put("id", id(ft)).put("name", s(ft, "name"));
        }
        counts(c, counts);
        for (int k = 0; k < 6; k++) venueCounts[k] += counts[k];
    }

    static void counts(ObjectNode n, int[] c) {
        n.put("food_count", c[0]).put("drink_count", c[1]).put("mixer_count", c[2]).put("mixer_built_count", c[3]).put("merch_count", c[4]).put("bundle_count", c[5]);
    }

    /** Expands a level's sections; row id = section id * 100 + position, seat id = row id * 100 + seat number. */
    static void loadLevel(ObjectNode v, ObjectNode lv) {
        ArrayNode sections = M.createArrayNode();
        int rowsMax = 0, seatsMax = 0;
        for (JsonNode sc : lv.path("sections")) {
            ArrayNode rows = sections.addObject().put("section_id", id(sc)).put("section_name", s(sc, "name")).putArray("rows");
            for (Iterator<Map.Entry<String, JsonNode>> it = sc.path("rows").fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                long rowId = id(sc) * 100 + rows.size() + 1;
                ArrayNode seats = rows.addObject().put("row_id", rowId).put("row_name", e.getKey()).putArray("seats");
                for (String part : e.getValue().asText().split(",")) {
                    String[] ab = part.trim().split("-");
                    for (int n = Integer.parseInt(ab[0]); n <= Integer.parseInt(ab[ab.length - 1]); n++) {
                        long seatId = rowId * 100 + n;
                        seats.addObject().put("seat_id", seatId).put("seat_name", String.valueOf(n));
                        SEATS.put(seatId, obj().put("seat_id", seatId).put("venue_id", id(v)).put("level_id", id(lv)).put("level_name", s(lv, "name"))
                                .put("section_id", id(sc)).put("section_name", s(sc, "name")).put("row_id", rowId).put("row_name", e.getKey())
                                .put("seat_name", String.valueOf(n)));
                    }
                }
                seatsMax = Math.max(seatsMax, seats.size());
            }
            rowsMax = Math.max(rowsMax, rows.size());
        }
        SECTIONS.put(id(lv), sections);
        lv.put("default_rows", rowsMax).put("default_seats", seatsMax);
    }

    static byte[] resource(String name) throws IOException {
        try (InputStream in = ReplacementServer.class.getResourceAsStream(name)) {
            return read(need(in, "missing resource " + name));
        }
    }

    // ---- HTTP ----

    static void serve(HttpExchange x) throws IOException {
        sLastRequest = System.currentTimeMillis();
        int code = 200;
        String type = "application/json";
        byte[] body;
        try {
            synchronized (ReplacementServer.class) {
                Map<String, String> q = new HashMap<>();
                form(x.getRequestURI().getRawQuery(), q);
                if ("POST".equals(x.getRequestMethod())) form(new String(read(x.getRequestBody()), StandardCharsets.UTF_8), q);
                String path = x.getRequestURI().getPath().replaceFirst("^/(v5/)?", "");
                if (path.matches("images/[0-9A-F]{6}\\.png")) {
                    type = "image/png";
                    body = png(Integer.parseInt(path.substring(7, 13), 16));
                } else if (path.startsWith("photos/")) {
                    type = "image/jpeg";
                    body = need(FILES.get(path), "Not found");
                } else {
                    if (empty(q.get("api_key"))) throw new Fail(401, "Missing API key");
                    body = M.writeValueAsBytes(route(x.getRequestMethod() + " " + path, path.split("/"), q));
                }
            }
        } catch (Fail f) {
            code = f.code;
            body = M.writeValueAsBytes(obj().put("error", f.getMessage()));
        } catch (Exception e) {
            code = 500;
            body = M.writeValueAsBytes(obj().put("error", String.valueOf(e)));
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    static void form(String s, Map<String, String> q) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    static Object route(String k, String[] p, Map<String, String> q) throws Exception {
        if (k.startsWith("GET venues/")) return venues(p, q);
        if (k.startsWith("GET eventdetails/")) return eventDetail(p[1]);
        if (k.startsWith("GET configuration/")) return need(D.path("configuration").get(p[1]), "Unknown configuration template");
        long now = System.currentTimeMillis();
        ObjectNode u = empty(q.get("user_id")) ? null : user(q.get("user_id"));
        if (u == null && !k.matches("GET (welcome|eventwelcome)|POST (users/(login|signup|forgot_password|new_password)|orders/email|cart|promos/apply)")) {
            throw new Fail(404, "Unknown user");
        }
        switch (k) {
            case "GET welcome": {
                ObjectNode r = obj().put("welcome_text", s(D, "welcome_text"));
                ArrayNode a = r.putArray("venues");
                for (ObjectNode v : nearest(q)) a.add(venueOut(v, q.get("latitude"), q.get("longitude")));
                return r;
            }
            case "GET eventwelcome": return events(q);
            case "POST users/login":
                u = userByEmail(q.get("email"));
                if (u == null || !hash(str(q, "password")).equals(s(u, "_pw"))) throw new Fail(401, "Invalid e-mail or password");
                return userOut(u.put("auth_token", token()));
            case "POST users/signup": return signUp(q);
            case "POST users/forgot_password": {
                u = need(userByEmail(q.get("email")), "No account uses that e-mail");
                String t = token();
                RESETS.put(t, id(u));
                mail(s(u, "email"), "Reset your password", "Open valberen://resetpassword?auth=" + t + " to choose a new password.");
                return ok("We have sent password reset instructions to " + s(u, "email"));
            }
            case "POST users/new_password": {
                Long id = RESETS.get(str(q, "auth"));
                if (id == null) throw new Fail(400, "The reset link is invalid or was already used");
                if (!str(q, "password").equals(q.get("confirm_password"))) throw new Fail(400, "Passwords do not match");
                if (str(q, "password").length() < 8) throw new Fail(400, "Password must have at least 8 characters");
                RESETS.remove(q.get("auth"));
                USERS.get(id).put("_pw", hash(q.get("password")));
                return ok("Password changed");
            }
            case "POST users/edit_profile": {
                checkPassword(u, q.get("password"));
                ObjectNode other = userByEmail(q.get("email"));
                if (empty(q.get("name")) || !str(q, "email").contains("@")) throw new Fail(400, "Name and a valid e-mail are required");
                if (other != null && other != u) throw new Fail(409, "That e-mail is already registered");
                u.put("name", q.get("name")).put("email", q.get("email"));
                if (!empty(q.get("new_password"))) u.put("_pw", hash(q.get("new_password")));
                return ok("Profile updated");
            }
            case "POST users/change_password":
                checkPassword(u, q.get("old_password"));
                if (str(q, "new_password").length() < 6) throw new Fail(400, "The new password is too short");
                u.put("_pw", hash(q.get("new_password")));
                return ok("Password changed");
            case "POST users/photo": {
                checkPassword(u, q.get("password"));
                byte[] jpeg = Base64.getMimeDecoder().decode(str(q, "profile_image"));
                if (jpeg.length == 0) throw new Fail(400, "No photo received");
                String name = "photos/" + id(u) + "-" + (++sNextId) + ".jpg";
                FILES.put(name, jpeg);
                u.put("profile_photo", sUrl + name);
                return ok("Photo updated").put("profile_url", sUrl + name);
            }
            case "POST orders/email": {
                ObjectNode o = null;
                for (ObjectNode c : ORDERS) if (s(c, "order_id").equals(q.get("order_id"))) o = c;
                need(o, "Unknown order");
                if (!str(q, "email").contains("@")) throw new Fail(400, "Please enter a valid e-mail");
                StringBuilder b = new StringBuilder("Order " + s(o, "order_id") + ", confirmation " + s(o, "confirmation_code") + "\n");
                for (JsonNode x : o.path("cart")) b.append(s(x, "quantity")).append(" x ").append(s(x.path("item"), "name")).append('\n');
                mail(q.get("email"), "Your receipt from " + s(o.path("venue"), "name"), b.append("Total $").append(s(o, "order_total")).toString());
                return ok("Receipt sent to " + q.get("email"));
            }
            case "GET users/payment_profile":
                return obj().put("card_number", "false".equals(s(u, "card")) ? "" : s(u, "card"))
                        .put("expiration_date", u.path("expiration_date").asText("")).put("card_type", u.path("card_type").asText(""));
            case "POST users/payment_profile": {
                String card = q.get("card") != null ? q.get("card") : str(q, "gateway_token");
                if (card.matches("[\\d ]+")) card(card, q.get("expiration_date"));
                else if (!"braintree".equals(q.get("provider")) || card.isEmpty()) throw new Fail(400, "No card received");
                saveCard(u, card, q.get("expiration_date"));
                return ok("Payment method saved").put("card", s(u, "card")).put("card_type", s(u, "card_type"));
            }
            case "GET payments/client_token":
                if (i(venue(q.get("venue_id")), "use_braintree") != 1) throw new Fail(400, "This venue takes cards directly");
                // The client token is just 80 random bits in hex. Braintree client tokens are
                // issued by the Braintree gateway.
                return obj().put("success", true).put("client_token", token());
            case "GET orders": return orders(u, q);
            case "GET promos": {
                ArrayNode a = M.createArrayNode();
                for (JsonNode pi : u.path("_promos")) if ((i(pi, "redeemed") == 1) == "true".equals(q.get("redeemed"))) a.add(pi);
                return a;
            }
            case "POST promos": {
                JsonNode pr = need(promo(q.get("promo_code"), null), "Promo code not found");
                for (JsonNode pi : u.path("_promos")) if (l(pi, "promo_id") == id(pr)) throw new Fail(409, "You already added this promo code");
                promoItem(u, pr);
                return ok("Promo code added");
            }
            case "POST promos/redeem":
                for (JsonNode pi : u.path("_promos")) {
                    if (s(pi, "promo_id").equals(q.get("promo_id")) && i(pi, "redeemed") == 0) {
                        ((ObjectNode) pi).put("redeemed", 1).put("date_redeemed", date(now));
                        return ok("Promo redeemed");
                    }
                }
                throw new Fail(404, "No active promo with that id");
            case "POST promos/apply":
                if (empty(q.get("promo_code"))) throw new Fail(400, "Please enter a promo code"); // else prices like POST cart
            case "POST cart": return price(vendor(q.get("vendor_id")), cart(q.get("cart")), q.get("promo_code"), u);
            case "POST checkout/request_id":
                REQUESTS.put(++sNextId, id(u));
                return obj().put("request_id", sNextId);
            case "POST checkout":
            case "POST checkout/mini": return checkout(u, q, k.endsWith("mini"));
            default: throw new Fail(404, "Not found: " + k);
        }
    }

    static Object venues(String[] p, Map<String, String> q) {
        ObjectNode v = venue(p[1]);
        StringBuilder b = new StringBuilder();
        for (int n = 2; n < p.length; n += 2) b.append(n > 2 ? "/" : "").append(p[n]);
        switch (b + (p.length % 2 == 0 && p.length > 2 ? "/*" : "")) {
            case "": return venueOut(v, null, null);
            case "levels": {
                ObjectNode r = obj().put("level_title", v.path("level_title").asText("Level"));
                ArrayNode a = r.putArray("levels");
                for (JsonNode lv : v.path("levels")) a.add(level(v, lv));
                return r;
            }
            case "levels/seats":
                for (JsonNode lv : v.path("levels")) {
                    if (s(lv, "id").equals(p[3])) {
                        return titles(obj()).set("sections", SECTIONS.get(id(lv)));
                    }
                }
                throw new Fail(404, "Unknown level");
            case "seats": return seatFromText(v, str(q, "seat_text"));
            case "vendors": return vendorsOut(v, null);
            case "vendors/all_items": return itemsOut(vendorOf(v, p[3]));
            case "levels/sections/rows/vendors": return vendorsOut(v, row(v, p));
            case "levels/sections/rows/vendors/all_items": {
                ObjectNode c = vendorOf(v, p[9]);
                if (!serves(c, l(row(v, p), "level_id"))) throw new Fail(404, s(c, "name") + " does not serve this seat");
                return itemsOut(c);
            }
            case "dorms": return v.path("dorms");
            case "food_types": return v.path("food_types");
            default: throw new Fail(404, "Not found");
        }
    }

    // ---- venues, events, seats, vendors ----

    static ObjectNode venueOut(ObjectNode v, String lat, String lng) {
        ObjectNode o = v.deepCopy().remove(Arrays.asList("level_title", "events", "levels", "vendors", "dorms", "food_types"));
        Double d = distance(v, lat, lng);
        if (d != null) o.put("distance", String.format(Locale.US, "%.1f", d));
        List<ObjectNode> events = venueEvents(v);
        return events.isEmpty() ? o : o.put("event", eventText(events.get(0)));
    }

    static String eventText(JsonNode e) {
        return new SimpleDateFormat("EEE, MMM d", Locale.US).format(day(e)) + " - " + s(e, "name");
    }

    /** The venues, nearest first when the request gives a location. */
    static List<ObjectNode> nearest(final Map<String, String> q) {
        List<ObjectNode> list = new ArrayList<>(VENUES.values());
        if (empty(q.get("latitude")) || empty(q.get("longitude"))) return list;
        Collections.sort(list, new Comparator<ObjectNode>() {
            @Override
            public int compare(ObjectNode a, ObjectNode b) {
                return distance(a, q.get("latitude"), q.get("longitude")).compareTo(distance(b, q.get("latitude"), q.get("longitude")));
            }
        });
        return list;
    }

    static Double distance(JsonNode p, String lat, String lng) {
        if (empty(lat) || empty(lng)) return null;
        double la1 = Math.toRadians(Double.parseDouble(lat)), la2 = Math.toRadians(p.path("latitude").asDouble());
        double dLo = Math.toRadians(p.path("longitude").asDouble() - Double.parseDouble(lng));
        double a = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
        return 3958.8 * 2 * Math.asin(Math.sqrt(a));
    }

    static List<ObjectNode> venueEvents(JsonNode v) {
        List<ObjectNode> list = new ArrayList<>();
        for (JsonNode e : v.path("events")) list.add((ObjectNode) e);
        Collections.sort(list, new Comparator<ObjectNode>() {
            @Override
            public int compare(ObjectNode a, ObjectNode b) {
                return (i(a, "days") + s(a, "time")).compareTo(i(b, "days") + s(b, "time"));
            }
        });
        return list;
    }

    /** An event's day: "days" after today. */
    static Date day(JsonNode e) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, i(e, "days"));
        return c.getTime();
    }

    static ArrayNode events(Map<String, String> q) {
        ArrayNode a = M.createArrayNode();
        for (ObjectNode v : nearest(q)) {
            if (!empty(q.get("venue_id")) && id(v) != lng(q.get("venue_id"))) continue;
            Double d = distance(v, q.get("latitude"), q.get("longitude"));
            for (ObjectNode e : venueEvents(v)) {
                ObjectNode o = a.addObject().put("event_id", i(e, "id")).put("event_name", s(e, "name")).put("venue_name", s(v, "name"))
                        .put("date", date(day(e).getTime())).put("time", s(e, "time")).put("distance", d == null ? null : Math.round(d * 10) / 10.0);
                o.putArray("image_url").addObject().put("image", img(id(e) + 2));
            }
        }
        return a;
    }

    static ObjectNode eventDetail(String id) {
        for (ObjectNode v : VENUES.values()) {
            for (ObjectNode e : venueEvents(v)) {
                if (s(e, "id").equals(id)) {
                    ObjectNode o = obj().put("name", s(e, "name")).put("datetime", date(day(e).getTime()) + " " + s(e, "time"));
                    o.putArray("image_url").addObject().put("image", img(id(e) + 2));
                    return i(v, "is_open") == 1 ? o.set("venue", venueOut(v, null, null).put("event", eventText(e))) : o;
                }
            }
        }
        throw new Fail(404, "Unknown event");
    }

    static ObjectNode titles(ObjectNode o) {
        return o.put("section_title", "Section").put("row_title", "Row").put("seat_title", "Seat");
    }

    static ObjectNode level(JsonNode v, JsonNode lv) {
        return obj().put("id", id(lv)).put("venue_id", id(v)).put("name", s(lv, "name")).put("default_rows", i(lv, "default_rows"))
                .put("default_seats", i(lv, "default_seats")).put("status", 1).put("status_description", "ACTIVE").put("welcome_text", s(v, "welcome_text"));
    }

    /** The seat path levels/{l}/sections/{s}/rows/{r}: returns any seat of that row (its level, section and row). */
    static ObjectNode row(ObjectNode v, String[] p) {
        for (ObjectNode st : SEATS.values()) {
            if (l(st, "venue_id") == id(v) && s(st, "level_id").equals(p[3]) && s(st, "section_id").equals(p[5]) && s(st, "row_id").equals(p[7])) return st;
        }
        throw new Fail(404, "Unknown seat");
    }

    /** Accepts "[Level] L [Section] S [Row] R [Seat] N" or "S R N" (keywords optional, names as the venue lists them). */
    static ObjectNode seatFromText(ObjectNode v, String text) {
        String[] t = text.replaceAll("(?i)\\b(level|section|sec|row|seat)\\b", " ").trim().split("[^A-Za-z0-9]+");
        int n = t.length;
        for (ObjectNode st : SEATS.values()) {
            if (n >= 3 && l(st, "venue_id") == id(v) && s(st, "seat_name").equalsIgnoreCase(t[n - 1]) && s(st, "row_name").equalsIgnoreCase(t[n - 2])
                    && s(st, "section_name").equalsIgnoreCase(t[n - 3]) && (n == 3 || s(st, "level_name").equalsIgnoreCase(t[n - 4]))) return seatInfo(st);
        }
        throw new Fail(404, "No seat matches \"" + text + "\"");
    }

    static ObjectNode seatInfo(ObjectNode st) {
        ObjectNode o = st.deepCopy(), v = VENUES.get(l(st, "venue_id"));
        for (JsonNode lv : v.path("levels")) if (id(lv) == l(st, "level_id")) o.set("level", level(v, lv));
        o.putObject("section").put("section_id", l(st, "section_id")).put("section_name", s(st, "section_name"));
        o.putObject("row").put("row_id", l(st, "row_id")).put("row_name", s(st, "row_name"));
        o.putObject("seat").put("seat_id", l(st, "seat_id")).put("seat_name", s(st, "seat_name"));
        return o;
    }

    static boolean serves(JsonNode c, long levelId) {
        for (JsonNode lv : c.path("levels")) if (lv.asLong() == levelId) return true;
        return !c.has("levels");
    }

    static ArrayNode vendorsOut(ObjectNode v, ObjectNode seat) {
        ArrayNode a = M.createArrayNode();
        for (JsonNode c : v.path("vendors")) if (seat == null || serves(c, l(seat, "level_id"))) a.add(vendorOut((ObjectNode) c));
        return a;
    }

    static ObjectNode vendorOut(ObjectNode c) {
        return c.deepCopy().remove(Arrays.asList("items", "levels"));
    }

    static JsonNode itemsOut(ObjectNode c) {
        if (i(c, "status") == 0) throw new Fail(409, s(c, "name") + " is closed");
        return c.path("items");
    }

    static ObjectNode venue(String id) {
        return need(VENUES.get(lng(id)), "Unknown venue");
    }

    static ObjectNode vendor(String id) {
        return need(VENDORS.get(lng(id)), "Unknown vendor");
    }

    static ObjectNode vendorOf(ObjectNode v, String id) {
        ObjectNode c = vendor(id);
        if (l(c, "venue_id") != id(v)) throw new Fail(404, "Unknown vendor");
        return c;
    }

    // ---- users ----

    /** Sign-up; without a name it is a guest sign-up (name "guest"), which an existing guest account may repeat. */
    static ObjectNode signUp(Map<String, String> q) {
        String email = str(q, "email").trim(), name = q.get("name");
        if (!email.contains("@")) throw new Fail(400, "Please enter a valid e-mail");
        if (name != null && empty(q.get("password"))) throw new Fail(400, "Please choose a password");
        ObjectNode u = userByEmail(email);
        if (u != null && !"guest".equalsIgnoreCase(s(u, "name"))) throw new Fail(409, "That e-mail is already registered");
        if (u == null) {
            long id = 1;
            for (long k : USERS.keySet()) id = Math.max(id, k + 1);
            u = obj().put("id", String.valueOf(id)).put("email", email).put("card", "false");
            u.putArray("_promos");
            USERS.put(id, u);
        }
        u.put("name", name == null ? "guest" : name).put("auth_token", token());
        if (!empty(q.get("password"))) u.put("_pw", hash(q.get("password")));
        if (!empty(q.get("fb_id"))) u.put("fb_id", q.get("fb_id"));
        return userOut(u);
    }

    /** A copy without the server's own keys (those starting with "_"). */
    static ObjectNode userOut(ObjectNode u) {
        ObjectNode o = u.deepCopy();
        for (Iterator<String> it = o.fieldNames(); it.hasNext(); ) if (it.next().startsWith("_")) it.remove();
        return o;
    }

    static ObjectNode userByEmail(String email) {
        for (ObjectNode u : USERS.values()) if (s(u, "email").equalsIgnoreCase(String.valueOf(email).trim())) return u;
        return null;
    }

    static ObjectNode user(String id) {
        return need(USERS.get(lng(id)), "Unknown user");
    }

    static void checkPassword(ObjectNode u, String password) {
        if (!hash(String.valueOf(password)).equals(s(u, "_pw"))) throw new Fail(401, "Wrong password");
    }

    /** Checks a card number (Luhn) and an expiry "M/YY"; returns its type as the app names them. */
    static String card(String number, String expiry) {
        String n = number.replaceAll("\\D", "");
        int sum = 0;
        for (int k = 0; k < n.length(); k++) {
            int d = (n.charAt(n.length() - 1 - k) - '0') * (k % 2 + 1);
            sum += d > 9 ? d - 9 : d;
        }
        if (n.length() < 12 || sum % 10 != 0) throw new Fail(400, "Invalid card number");
        if (expiry != null) {
            if (!expiry.matches("\\s*\\d{1,2}\\s*/\\s*\\d{2,4}\\s*")) throw new Fail(400, "Invalid expiry date");
            String[] my = expiry.replaceAll("\\s", "").split("/");
            int m = Integer.parseInt(my[0]), y = Integer.parseInt(my[1]) % 100 + 2000;
            Calendar now = Calendar.getInstance();
            if (m < 1 || m > 12 || y * 12 + m < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) throw new Fail(400, "The card has expired");
        }
        return n.matches("4\\d*") ? "VISA" : n.matches("5[1-5]\\d*") ? "MASTERCARD" : n.matches("3[47]\\d*") ? "AMEX"
                : n.matches("3(0[0-5]|[68]\\d)\\d*") ? "DINERS_CLUB" : n.matches("6(011|5\\d\\d)\\d*") ? "DISCOVER" : "JCB";
    }

    /** Keeps only the masked card ("XXXX" + last four), its type and expiry. */
    static void saveCard(ObjectNode u, String card, String expiry) {
        String n = card.replaceAll("\\s", "");
        u.put("card", "XXXX" + n.substring(Math.max(0, n.length() - 4))).put("card_type", n.matches("\\d+") ? card(n, null) : "CARD");
        if (expiry != null) u.put("expiration_date", expiry);
    }

    // ---- promos, cart pricing, checkout, orders ----

    static JsonNode promo(String code, String id) {
        for (JsonNode pr : D.path("promos")) if (s(pr, "code").equalsIgnoreCase(String.valueOf(code).trim()) || s(pr, "id").equals(id)) return pr;
        return null;
    }

    static ObjectNode promoItem(ObjectNode u, JsonNode pr) {
        return ((ArrayNode) u.get("_promos")).addObject().put("user_id", id(u)).put("promo_id", id(pr)).put("promo_code", s(pr, "code"))
                .put("redeemed", 0).put("date_added", date(System.currentTimeMillis()));
    }

    static JsonNode cart(String json) throws IOException {
        if (empty(json)) throw new Fail(400, "Your cart is empty");
        JsonNode c = M.readTree(json);
        return c.isArray() ? c : c.path("items");
    }

    /**
     * Prices cart lines from the vendor's data the way the app does (unit = base, or 0 with add_price_override and add-ons,
     * plus add-ons; a mixer line counts as many times as its drink), applies a promo code and adds fee and tax (without
     * tax on tip). The result is what the app stores and sends back as the cart of checkout.
     */
    static ObjectNode price(ObjectNode c, JsonNode lines, String code, ObjectNode u) {
        if (!lines.isArray() || lines.size() == 0) throw new Fail(400, "Your cart is empty");
        Map<String, BigDecimal> drinks = new HashMap<>();
        for (JsonNode x : lines) if (x.hasNonNull("fast_pass_lane") && x.hasNonNull("group_id")) drinks.put(s(x, "group_id"), b(x, "quantity"));
        ObjectNode r = obj().put("vendor_id", id(c));
        ArrayNode out = r.putArray("items");
        BigDecimal orig = ZERO;
        int alcohol = 0;
        for (JsonNode x : lines) {
            ObjectNode it = ITEMS.get(lng(s(x, "food_id")));
            if (it == null || l(it, "vendor_id") != id(c)) throw new Fail(400, "Unknown item " + s(x, "food_id"));
            if (i(it, "status") == 0) throw new Fail(409, s(it, "name") + " is not available");
            boolean mixer = !x.hasNonNull("fast_pass_lane") && drinks.containsKey(s(x, "group_id"));
            BigDecimal qty = mixer ? drinks.get(s(x, "group_id")) : b(x, "quantity"), unit = b(it, "cost"), adds = ZERO;
            if (qty.signum() <= 0) throw new Fail(400, "Invalid quantity");
            ArrayNode ids = M.createArrayNode();
            for (JsonNode a : x.path("additional_item")) {
                ids.add(a.asText());
                adds = adds.add(b(addOn(it, a.asText()), "cost"));
            }
            unit = (ids.size() > 0 && i(it, "add_price_override") == 1 ? ZERO : unit).add(adds);
            if (i(it, "is_alcohol") == 1) alcohol += qty.intValue();
            out.addObject().put("food_id", s(it, "id")).put("name", s(it, "name")).put("quantity", qty).put("cost", unit)
                    .put("group_id", x.path("group_id").asText(null)).put("fast_pass_lane", x.path("fast_pass_lane").asText(null))
                    .put("isalcohol", i(it, "is_alcohol") == 1).set("additional_item", ids);
            orig = orig.add(unit.multiply(qty));
        }
        BigDecimal disc = ZERO, fee = ZERO;
        String msg = null;
        JsonNode pr = empty(code) ? null : promo(code, null);
        if (!empty(code)) {
            if (pr == null) msg = "Promo code " + code + " is not valid";
            else if (i(c, "promo_enabled") != 1) msg = s(c, "name") + " does not accept promo codes";
            else if (u != null && redeemed(u, pr)) msg = "You have already used this promo code";
            else if (orig.compareTo(b(pr, "min")) < 0) msg = "This promo code needs a subtotal of at least $" + s(pr, "min");
            else disc = pr.has("percent") ? pct(orig, pr.path("percent").asDouble()) : b(pr, "amount").min(orig);
            if (msg != null) pr = null;
        }
        BigDecimal sub = orig.subtract(disc);
        if (i(c, "fee") == 1) fee = i(c, "fee_in_percent") == 1 ? pct(sub, c.path("convince_fee").asDouble()) : r2(b(c, "convince_fee"));
        return r.put("original_subtotal", r2(orig)).put("subtotal", r2(sub)).put("discount", r2(disc)).put("fee", fee)
                .put("tax", tax(c, i(c, "tax_charge_after_discount") == 1 ? sub : orig, fee, ZERO))
                .put("promo_code", pr == null ? "" : s(pr, "code")).put("promo_id", pr == null ? null : s(pr, "id"))
                .put("promo_code_applied", pr != null).put("promo_code_message", pr != null ? "Promo code applied" : msg).put("alcohol_count", alcohol);
    }

    static JsonNode addOn(JsonNode it, String id) {
        for (JsonNode a : it.path("additional_items")) if (s(a, "id").equals(id)) return a;
        throw new Fail(400, "Unknown option " + id + " for " + s(it, "name"));
    }

    static boolean redeemed(ObjectNode u, JsonNode pr) {
        for (JsonNode pi : u.path("_promos")) if (l(pi, "promo_id") == id(pr) && i(pi, "redeemed") == 1) return true;
        return false;
    }

    /** Tax the way the app computes it: each taxed part rounded on its own. */
    static BigDecimal tax(JsonNode c, BigDecimal base, BigDecimal fee, BigDecimal tip) {
        double rate = c.path("collected_tax_rate").asDouble();
        BigDecimal t = ZERO;
        if (i(c, "tax_on_total") == 1) t = t.add(pct(base, rate));
        if (i(c, "tax_on_fee") == 1) t = t.add(pct(fee, rate));
        return i(c, "tax_on_tip") == 1 ? t.add(pct(tip, rate)) : t;
    }

    /**
     * Checkout (card) and mini checkout (campus: campus cards encrypted with the app's certificate, or the card on file;
     * pickup or dorm delivery). Each request id places at most one order; a repeated call answers as the first did.
     */
    static ObjectNode checkout(ObjectNode u, Map<String, String> q, boolean mini) throws IOException {
        long rid = lng(q.get("request_id"));
        if (DONE.containsKey(rid)) return DONE.get(rid);
        if (REQUESTS.get(rid) == null || REQUESTS.get(rid) != id(u)) throw new Fail(400, "Invalid checkout request id");
        ObjectNode c = vendor(q.get("vendor_id")), v = VENUES.get(l(c, "venue_id")), seat = SEATS.get(lng("0" + str(q, "seat_id")));
        if (i(c, "status") == 0 || i(v, "is_open") != 1) throw new Fail(409, s(c, "name") + " is closed");
        JsonNode in = M.readTree(str(q, "cart"));
        String code = in.path("promo_code").asText(null), mode = q.get("order_mode"), type = "CARD", dorm = null;
        if (mini) {
            JsonNode pr = empty(q.get("promo_info")) ? null : promo(null, s(M.readTree(q.get("promo_info")), "promo_id"));
            code = pr == null ? null : s(pr, "code");
            decrypt(str(q, "submit_date"));
            for (JsonNode x : in) {
                decrypt(s(x, "x_submit_date"));
                mode = x.path("fast_pass_lane").asText("PICKUP");
            }
        }
        ObjectNode p = price(c, in.isArray() ? in : in.path("items"), code, u), r = obj().put("success", true);
        JsonNode a = c.path("alcohol");
        if (i(a, "isAlcoholLimitPerOrderEnabled") == 1 && i(p, "alcohol_count") > i(a, "alcoholLimitPerOrder")) {
            throw new Fail(409, "Orders are limited to " + i(a, "alcoholLimitPerOrder") + " alcoholic drinks");
        }
        if (seat != null && l(seat, "venue_id") != id(v)) throw new Fail(400, "That seat is not in " + s(v, "name"));
        if (seat == null && !mini && i(v, "seat_required") == 1 && "DELIVERY".equals(mode)) throw new Fail(400, "Please choose your seat");
        BigDecimal tip = r2(dec(q.get("tip"))), fee = null;
        if (tip.signum() < 0) throw new Fail(400, "Invalid tip");
        Map<String, BigDecimal> charges = new HashMap<>();
        if (mini) {
            for (JsonNode d : v.path("dorms")) if (s(d, "id").equals(q.get("dorm_id")) && i(d, "is_active") == 1) dorm = s(d, "name");
            if ("DELIVERY".equals(mode) && (dorm == null || empty(q.get("room_number")))) throw new Fail(400, "Please choose a dorm and a room for delivery");
            BigDecimal paid = ZERO, total = total(c, p, tip, null);
            for (JsonNode pay : M.readTree(str(q, "payments"))) {
                BigDecimal amount = b(pay, "amount");
                if ("11".equals(s(pay, "payment_type"))) {
                    String number = decrypt(s(pay, "card_number")).replaceAll("\\D", "");
                    BigDecimal balance = need(CARDS.get(number), "This campus card is not accepted"), sum = amount.add(charges.containsKey(number) ? charges.get(number) : ZERO);
                    if (balance.compareTo(sum) < 0) throw new Fail(402, "Insufficient campus card balance");
                    charges.put(number, sum);
                } else if ("false".equals(s(u, "card"))) {
                    throw new Fail(402, "No card on file");
                }
                paid = paid.add(amount);
            }
            if (paid.compareTo(total.subtract(new BigDecimal("0.01"))) < 0) throw new Fail(402, "The payments do not cover the total of $" + total);
            for (Map.Entry<String, BigDecimal> e : charges.entrySet()) CARDS.put(e.getKey(), CARDS.get(e.getKey()).subtract(e.getValue()));
        } else {
            String number = empty(q.get("track_data")) ? q.get("card_number") : q.get("track_data");
            if (!empty(number) && number.matches("[\\d ]+")) {
                // The card is only checked here, by its Luhn sum and expiry, and nothing is
                // charged. A real card payment is authorised by the card's processor.
                type = card(number, q.get("expiration_date"));
                saveCard(u, number, q.get("expiration_date"));
            } else if (empty(number)) {
                if ("false".equals(s(u, "card"))) throw new Fail(402, "No card on file");
                type = s(u, "card_type");
            }
            fee = "AMEX".equals(type) && dec(q.get("fee")).signum() == 0 ? ZERO : null; // the app waives the fee for Amex cards
            if (!empty(q.get("mobile"))) u.put("mobile", q.get("mobile"));
            if (!empty(q.get("secondary_email"))) u.put("secondary_email", q.get("secondary_email"));
            r.put("card_number_last_four", s(u, "card").replace("XXXX", "").replace("false", "")).put("card_type", type)
                    .put("chase_merch_voucher_earned_amount", "0.00");
        }
        ObjectNode o = order(u, c, p, tip, fee, mode, mini && !charges.isEmpty() ? 11 : 1, "1".equals(q.get("quick_checkout")) ? 1 : 0,
                seat == null ? null : seatInfo(seat), System.currentTimeMillis(), false);
        if (dorm != null) o.put("delivery_address", dorm + ", room " + q.get("room_number"));
        if (p.hasNonNull("promo_id")) {
            ObjectNode used = null;
            for (JsonNode pi : u.path("_promos")) if (s(pi, "promo_id").equals(s(p, "promo_id"))) used = (ObjectNode) pi;
            (used != null ? used : promoItem(u, promo(null, s(p, "promo_id")))).put("redeemed", 1).put("date_redeemed", date(System.currentTimeMillis()));
        }
        r.put("order_id", s(o, "order_id")).put("confirmation_code", s(o, "confirmation_code")).put("original_subtotal", s(p, "original_subtotal"))
                .put("subtotal", s(p, "subtotal"));
        DONE.put(rid, r);
        return r;
    }

    static BigDecimal total(JsonNode c, ObjectNode p, BigDecimal tip, BigDecimal fee) {
        BigDecimal f = fee != null ? fee : b(p, "fee");
        return b(p, "subtotal").add(f).add(tip).add(tax(c, b(p, i(c, "tax_charge_after_discount") == 1 ? "subtotal" : "original_subtotal"), f, tip));
    }

    static ObjectNode order(ObjectNode u, ObjectNode c, ObjectNode p, BigDecimal tip, BigDecimal fee, String mode, int payType, int quick,
                            ObjectNode seat, long when, boolean refunded) {
        BigDecimal f = fee != null ? fee : b(p, "fee"), total = total(c, p, tip, f);
        StringBuilder code = new StringBuilder();
        for (int k = 0; k < 6; k++) code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(RND.nextInt(32)));
        ObjectNode o = obj().put("order_id", ++sNextId).put("order_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(when)))
                .put("order_date_tz", TimeZone.getDefault().getID()).put("order_total", total).put("order_subtotal", b(p, "subtotal"))
                .put("order_original_subtotal", b(p, "original_subtotal")).put("order_tip", tip).put("order_tax", total.subtract(b(p, "subtotal")).subtract(f).subtract(tip))
                .put("order_tax_percentage", (int) c.path("collected_tax_rate").asDouble()).put("order_fee", f).put("order_mode", mode == null ? "PICKUP" : mode)
                .put("quick_checkout", quick).put("delayed_charge_status", "").put("training_mode", 0).put("payment_type", payType)
                .put("confirmation_code", code.toString()).put("venue_id", l(c, "venue_id")).put("tab_id", 0).put("customer_name", s(u, "name"))
                .put("wait_time", i(c, "wait_h") * 60 + i(c, "wait_m"));
        ArrayNode cart = o.putArray("cart");
        for (JsonNode x : p.path("items")) {
            JsonNode it = ITEMS.get(l(x, "food_id"));
            ObjectNode ic = cart.addObject().put("quantity", x.path("quantity").asDouble());
            ic.set("item", x.hasNonNull("group_id") ? ((ObjectNode) it).deepCopy().put("group_id", x.path("group_id").asInt()) : it); // a drink and its mixers
            ArrayNode adds = ic.putArray("additional_items");
            for (JsonNode a : x.path("additional_item")) adds.add(addOn(it, a.asText()));
        }
        o.set("seat_info", seat);
        o.set("venue", venueOut(VENUES.get(l(c, "venue_id")), null, null));
        ORDERS.add(o.put("_user", id(u)).put("_when", when).put("_refunded", refunded));
        return o;
    }

    /** An order is IN_PROGRESS for its wait time, then COMPLETED (or REFUNDED); "current" lists the first, "past" the others. */
    static ArrayNode orders(ObjectNode u, Map<String, String> q) throws Exception {
        long from = empty(q.get("from_date")) ? 0 : new SimpleDateFormat("yyyy-MM-dd").parse(q.get("from_date")).getTime();
        ArrayNode a = M.createArrayNode();
        for (int k = ORDERS.size() - 1; k >= 0; k--) {
            ObjectNode o = ORDERS.get(k);
            String status = o.path("_refunded").asBoolean() ? "REFUNDED"
                    : System.currentTimeMillis() >= l(o, "_when") + l(o, "wait_time") * 60000 ? "COMPLETED" : "IN_PROGRESS";
            if (l(o, "_user") == id(u) && l(o, "_when") >= from && "IN_PROGRESS".equals(status) != "past".equals(q.get("status"))
                    && (empty(q.get("venue_id")) || l(o, "venue_id") == lng(q.get("venue_id")))) a.add(userOut(o).put("order_status", status));
        }
        return a;
    }

    // ---- helpers ----

    static String decrypt(String base64) {
        try {
            Cipher ci = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            ci.init(Cipher.DECRYPT_MODE, sKey);
            return new String(ci.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new Fail(400, "Cannot read the encrypted data");
        }
    }

    static void mail(String to, String subject, String body) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("to", to);
        m.put("subject", subject);
        m.put("body", body);
        MAIL.add(m);
    }

    static ObjectNode ok(String message) {
        return obj().put("success", true).put("message", message);
    }

    static <T> T need(T t, String error) {
        if (t == null) throw new Fail(404, error);
        return t;
    }

    static void def(ObjectNode n, String k, Object value) {
        if (!n.has(k)) n.set(k, M.valueToTree(value));
    }

    static ObjectNode obj() {
        return M.createObjectNode();
    }

    static String s(JsonNode n, String k) {
        return n.path(k).asText();
    }

    static int i(JsonNode n, String k) {
        return n.path(k).asInt();
    }

    static long l(JsonNode n, String k) {
        return n.path(k).asLong();
    }

    static long id(JsonNode n) {
        return n.path("id").asLong();
    }

    static BigDecimal b(JsonNode n, String k) {
        return dec(n.path(k).asText());
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String str(Map<String, String> q, String k) {
        return q.get(k) == null ? "" : q.get(k);
    }

    static long lng(String s) {
        try {
            return Long.parseLong(String.valueOf(s).trim());
        } catch (NumberFormatException e) {
            throw new Fail(404, "Unknown id " + s);
        }
    }

    /** Money from the app's strings, which may be unrounded doubles ("12.2999999999999989341858963598497211933135986328125"). */
    static BigDecimal dec(String s) {
        try {
            return empty(s) ? ZERO : new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "Invalid amount " + s);
        }
    }

    static BigDecimal r2(BigDecimal b) {
        return b.setScale(2, RoundingMode.HALF_EVEN);
    }

    static BigDecimal pct(BigDecimal amount, double percent) {
        return r2(amount.multiply(new BigDecimal(String.valueOf(percent))).multiply(new BigDecimal("0.01")));
    }

    static String date(long t) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(t));
    }

    static String token() {
        return new BigInteger(80, RND).toString(16);
    }

    static String hash(String password) {
        try {
            return new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(("obmevex:" + password).getBytes(StandardCharsets.UTF_8))).toString(16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String img(long id) {
        return sUrl + "images/" + COLORS[(int) (id % COLORS.length)] + ".png";
    }

    /** A 32x32 PNG of one colour. */
    static byte[] png(int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream(), z = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        for (int y = 0; y < 32 * 97; y++) raw.write(y % 97 == 0 ? 0 : (byte) (rgb >> 8 * (2 - (y % 97 - 1) % 3)));
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(raw.toByteArray());
        }
        out.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(32).putInt(32).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
