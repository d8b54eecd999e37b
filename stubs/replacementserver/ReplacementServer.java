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
    static Map<Long, ObjectNode> VENUES, VENDORS, ITEMS, SEATS, USERS, REQUESTS_DONE;
    static Map<Long, ArrayNode> SECTIONS;
    static Map<Long, Long> REQUESTS;
    static Map<String, BigDecimal> CARDS;
    static Map<String, Long> RESETS;
    static Map<String, byte[]> FILES;
    static List<ObjectNode> ORDERS;
    static List<Map<String, String>> MAIL;
    static long sNextId;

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

    public static synchronized void stop() {
        if (sServer != null) sServer.stop(0);
        sServer = null;
        sUrl = null;
    }

    /** E-mails the server recorded (receipts, password resets) instead of sending them: to, subject, body. */
    public static synchronized List<Map<String, String>> mail() {
        return new ArrayList<>(MAIL);
    }

    // ---- data ----

    static void load() throws IOException {
        VENUES = new LinkedHashMap<>(); VENDORS = new HashMap<>(); ITEMS = new HashMap<>(); SEATS = new HashMap<>();
        USERS = new LinkedHashMap<>(); REQUESTS_DONE = new HashMap<>(); SECTIONS = new HashMap<>(); REQUESTS = new HashMap<>();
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
            long id = v.path("id").asLong();
            VENUES.put(id, v);
            v.put("venue_id", id);
            def(v, "status", 1); def(v, "image_url", img(id));
            if (v.path("type").asInt() == 4) def(v, "campus_icon", img(id + 3));
            for (JsonNode ft : v.path("food_types")) def((ObjectNode) ft, "category_image", img(ft.path("id").asLong() + 5));
            int[] counts = new int[6];
            for (JsonNode cn : v.path("vendors")) loadVendor(v, (ObjectNode) cn, counts);
            v.put("vendor_count", v.path("vendors").size());
            countsInto(v, counts);
            for (JsonNode l : v.path("levels")) loadLevel(v, (ObjectNode) l);
        }
        for (JsonNode c : D.path("campus_cards")) CARDS.put(c.path("number").asText(), dec(c.path("balance").asText()));
        for (JsonNode n : D.path("users")) {
            ObjectNode u = ((ObjectNode) n).deepCopy();
            u.put("id", u.path("id").asText()).put("_pw", hash(u.remove("password").asText()));
            def(u, "card", "false");
            u.putArray("_promos");
            USERS.put(u.path("id").asLong(), u);
        }
        for (JsonNode o : D.path("orders")) {
            ObjectNode c = vendor(o.path("vendor").asText());
            ArrayNode lines = M.createArrayNode();
            for (JsonNode l : o.path("lines")) {
                ObjectNode line = lines.addObject().put("food_id", l.get(0).asText()).put("quantity", l.get(1).asText()).put("fast_pass_lane", "PICKUP");
                line.set("additional_item", l.path(2).isArray() ? l.get(2) : M.createArrayNode());
            }
            ObjectNode p = price(c, lines, null, null);
            BigDecimal tip = pct(p.path("subtotal").decimalValue(), o.path("tip").asDouble());
            long when = System.currentTimeMillis() - o.path("days_ago").asLong() * 86400000L;
            ObjectNode seat = SEATS.get(o.path("seat").asLong());
            order(USERS.get(o.path("user").asLong()), c, p, tip, null, seat == null ? "PICKUP" : "DELIVERY", 1, 0, seat == null ? null : seatInfo(seat), when, o.path("refunded").asBoolean());
        }
    }

    static void loadVendor(ObjectNode v, ObjectNode c, int[] venueCounts) {
        long id = c.path("id").asLong();
        VENDORS.put(id, c);
        c.put("venue_id", v.path("id").asLong());
        def(c, "status", 1); def(c, "status_description", "ACTIVE"); def(c, "image_url", img(id));
        if (c.path("quick_order_view").asInt() == 1) def(c, "quick_order_image", img(id + 1));
        JsonNode ci = c.get("campus_info");
        if (ci != null) {
            JsonNode h = ((ObjectNode) ci).remove("hours");
            ArrayNode hours = ((ObjectNode) ci).putArray("open_hours");
            for (int d = 0; d < 7; d++) {
                hours.addObject().put("open_weekday", d).put("open_hour", h.get(0).asInt()).put("open_minute", h.get(1).asInt())
                        .put("close_weekday", d).put("close_hour", h.get(2).asInt()).put("close_minute", h.get(3).asInt());
            }
        }
        int[] counts = new int[6];
        Map<Long, JsonNode> groups = new LinkedHashMap<>();
        for (JsonNode n : c.path("items")) {
            ObjectNode it = (ObjectNode) n;
            long iid = it.path("id").asLong();
            ITEMS.put(iid, it);
            it.put("vendor_id", id);
            def(it, "status", 1); def(it, "show_in_browse", true); def(it, "is_clickable", 1); def(it, "image_url", img(iid));
            if (!it.has("images")) it.putArray("images").addObject().put("image", img(iid));
            if (!it.has("additional_items")) it.putArray("additional_items");
            for (JsonNode a : it.path("additional_items")) {
                def((ObjectNode) a, "status", 1); def((ObjectNode) a, "enabled", true); def((ObjectNode) a, "fnd_id", iid);
            }
            if (it.path("item_group").isNumber()) {
                for (JsonNode ft : v.path("food_types")) {
                    if (ft.path("id").asLong() == it.path("item_group").asLong()) {
                        it.set("item_group", ft);
                        groups.put(ft.path("id").asLong(), ft);
                    }
                }
            }
            int k = "FOOD DRINK MIXER MIXER_BUILT MERCH BUNDLE".indexOf(it.path("type").asText());
            if (k == 5 && it.path("is_alcohol").asInt() == 1) continue; // drink_count: soft drinks only
            counts[k == 0 ? 0 : k == 5 ? 1 : k == 11 ? 2 : k == 17 ? 3 : k == 29 ? 4 : 5]++;
        }
        if (ci != null) {
            ArrayNode g = c.putArray("groups");
            for (JsonNode ft : groups.values()) g.addObject().put("id", ft.path("id").asLong()).put("name", ft.path("name").asText());
        }
        countsInto(c, counts);
        for (int i = 0; i < 6; i++) venueCounts[i] += counts[i];
    }

    static void countsInto(ObjectNode n, int[] counts) {
        n.put("food_count", counts[0]).put("drink_count", counts[1]).put("mixer_count", counts[2]).put("mixer_built_count", counts[3])
                .put("merch_count", counts[4]).put("bundle_count", counts[5]);
    }

    /** Expands a level's sections; row id = section id * 100 + position, seat id = row id * 100 + seat number. */
    static void loadLevel(ObjectNode v, ObjectNode l) {
        ArrayNode sections = M.createArrayNode();
        int rowsMax = 0, seatsMax = 0;
        for (JsonNode s : l.path("sections")) {
            ObjectNode so = sections.addObject().put("section_id", s.path("id").asLong()).put("section_name", s.path("name").asText());
            ArrayNode rows = so.putArray("rows");
            int r = 0;
            for (Iterator<Map.Entry<String, JsonNode>> it = s.path("rows").fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                long rowId = s.path("id").asLong() * 100 + ++r;
                ArrayNode seats = rows.addObject().put("row_id", rowId).put("row_name", e.getKey()).putArray("seats");
                for (String part : e.getValue().asText().split(",")) {
                    String[] ab = part.trim().split("-");
                    for (int n = Integer.parseInt(ab[0]); n <= Integer.parseInt(ab[ab.length - 1]); n++) {
                        long seatId = rowId * 100 + n;
                        seats.addObject().put("seat_id", seatId).put("seat_name", String.valueOf(n));
                        SEATS.put(seatId, M.createObjectNode().put("seat_id", seatId).put("venue_id", v.path("id").asLong())
                                .put("level_id", l.path("id").asLong()).put("level_name", l.path("name").asText())
                                .put("section_id", s.path("id").asLong()).put("section_name", s.path("name").asText())
                                .put("row_id", rowId).put("row_name", e.getKey()).put("seat_name", String.valueOf(n)));
                    }
                    seatsMax = Math.max(seatsMax, seats.size());
                }
            }
            rowsMax = Math.max(rowsMax, r);
        }
        SECTIONS.put(l.path("id").asLong(), sections);
        l.put("default_rows", rowsMax).put("default_seats", seatsMax);
    }

    static byte[] resource(String name) throws IOException {
        try (InputStream in = ReplacementServer.class.getResourceAsStream(name)) {
            if (in == null) throw new IOException("missing resource " + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    // ---- HTTP ----

    static void serve(HttpExchange x) throws IOException {
        int code = 200;
        String type = "application/json";
        byte[] body;
        try {
            synchronized (ReplacementServer.class) {
                Map<String, String> q = new HashMap<>();
                form(x.getRequestURI().getRawQuery(), q);
                if ("POST".equals(x.getRequestMethod())) form(new String(read(x.getRequestBody()), StandardCharsets.UTF_8), q);
                String path = x.getRequestURI().getPath().replaceFirst("^/(v5/)?", "");
                if (path.startsWith("images/") || path.startsWith("photos/")) {
                    type = path.startsWith("images/") ? "image/png" : "image/jpeg";
                    body = path.startsWith("images/") ? png(Integer.parseInt(path.substring(7, 13), 16)) : FILES.get(path);
                    if (body == null) throw new Fail(404, "Not found");
                } else {
                    if (empty(q.get("api_key"))) throw new Fail(401, "Missing API key");
                    body = M.writeValueAsBytes(route(x.getRequestMethod() + " " + path, path.split("/"), q));
                }
            }
        } catch (Fail f) {
            code = f.code;
            body = M.writeValueAsBytes(M.createObjectNode().put("error", f.getMessage()));
        } catch (Exception e) {
            code = 500;
            body = M.writeValueAsBytes(M.createObjectNode().put("error", String.valueOf(e)));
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
        switch (k) {
            case "GET welcome": {
                ObjectNode r = M.createObjectNode().put("welcome_text", D.path("welcome_text").asText());
                ArrayNode a = r.putArray("venues");
                for (ObjectNode v : VENUES.values()) a.add(venueOut(v, q.get("latitude"), q.get("longitude")));
                return r;
            }
            case "GET eventwelcome": return events(q);
            case "POST users/login": {
                ObjectNode u = userByEmail(q.get("email"));
                if (u == null || !hash(str(q, "password")).equals(u.path("_pw").asText())) throw new Fail(401, "Invalid e-mail or password");
                if (q.get("device_id") != null) u.put("device_id", q.get("device_id"));
                return userOut(u.put("auth_token", token()));
            }
            case "POST users/signup": return signUp(q);
            case "POST users/forgot_password": {
                ObjectNode u = userByEmail(q.get("email"));
                if (u == null) throw new Fail(404, "No account uses that e-mail");
                String t = token();
                RESETS.put(t, u.path("id").asLong());
                mail(u.path("email").asText(), "Reset your password", "Open valberen://resetpassword?auth=" + t + " to choose a new password.");
                return ok("We have sent password reset instructions to " + u.path("email").asText());
            }
            case "POST users/new_password": {
                Long id = RESETS.get(str(q, "auth"));
                if (id == null) throw new Fail(400, "The reset link is invalid or was already used");
                if (!str(q, "password").equals(str(q, "confirm_password"))) throw new Fail(400, "Passwords do not match");
                if (str(q, "password").length() < 8) throw new Fail(400, "Password must have at least 8 characters");
                RESETS.remove(str(q, "auth"));
                USERS.get(id).put("_pw", hash(q.get("password")));
                return ok("Password changed");
            }
            case "POST users/edit_profile": {
                ObjectNode u = checkedUser(q);
                ObjectNode other = userByEmail(q.get("email"));
                if (empty(q.get("name")) || empty(q.get("email")) || !q.get("email").contains("@")) throw new Fail(400, "Name and a valid e-mail are required");
                if (other != null && other != u) throw new Fail(409, "That e-mail is already registered");
                u.put("name", q.get("name")).put("email", q.get("email"));
                if (!empty(q.get("new_password"))) u.put("_pw", hash(q.get("new_password")));
                return ok("Profile updated");
            }
            case "POST users/change_password": {
                ObjectNode u = user(q.get("user_id"));
                if (!hash(str(q, "old_password")).equals(u.path("_pw").asText())) throw new Fail(401, "The current password is wrong");
                if (str(q, "new_password").length() < 6) throw new Fail(400, "The new password is too short");
                u.put("_pw", hash(q.get("new_password")));
                return ok("Password changed");
            }
            case "POST users/photo": {
                ObjectNode u = checkedUser(q);
                byte[] jpeg = Base64.getMimeDecoder().decode(str(q, "profile_image"));
                if (jpeg.length == 0) throw new Fail(400, "No photo received");
                String name = "photos/" + u.path("id").asText() + "-" + (++sNextId) + ".jpg";
                FILES.put(name, jpeg);
                u.put("profile_photo", sUrl + name);
                return ok("Photo updated").put("profile_url", sUrl + name);
            }
            case "POST orders/email": {
                ObjectNode o = null;
                for (ObjectNode c : ORDERS) if (c.path("order_id").asText().equals(q.get("order_id"))) o = c;
                if (o == null) throw new Fail(404, "Unknown order");
                if (empty(q.get("email")) || !q.get("email").contains("@")) throw new Fail(400, "Please enter a valid e-mail");
                StringBuilder b = new StringBuilder("Order " + o.path("order_id").asText() + ", confirmation " + o.path("confirmation_code").asText() + "\n");
                for (JsonNode l : o.path("cart")) b.append(l.path("quantity").asText()).append(" x ").append(l.path("item").path("name").asText()).append('\n');
                b.append("Total $").append(o.path("order_total").asText());
                mail(q.get("email"), "Your receipt from " + o.path("venue").path("name").asText(), b.toString());
                return ok("Receipt sent to " + q.get("email"));
            }
            case "GET users/payment_profile": {
                ObjectNode u = user(q.get("user_id"));
                String card = u.path("card").asText();
                return M.createObjectNode().put("card_number", "false".equals(card) ? "" : card)
                        .put("expiration_date", u.path("expiration_date").asText("")).put("card_type", u.path("card_type").asText(""));
            }
            case "POST users/payment_profile": {
                ObjectNode u = user(q.get("user_id"));
                String card = q.get("card") != null ? q.get("card") : q.get("gateway_token");
                if (empty(card)) throw new Fail(400, "No card received");
                if (q.get("card") != null || card.matches("[\\d ]+")) {
                    card(card, q.get("expiration_date"));
                } else if (!"braintree".equals(q.get("provider"))) {
                    throw new Fail(400, "Unknown payment provider");
                }
                saveCard(u, card, q.get("expiration_date"));
                return ok("Payment method saved").put("card", u.path("card").asText()).put("card_type", u.path("card_type").asText());
            }
            case "GET payments/client_token": {
                user(q.get("user_id"));
                if (venue(str(q, "venue_id")).path("use_braintree").asInt() != 1) throw new Fail(400, "This venue takes cards directly");
                return M.createObjectNode().put("success", true).put("client_token", token());
            }
            case "GET orders": return orders(q);
            case "GET promos": {
                ArrayNode a = M.createArrayNode();
                for (JsonNode pi : user(q.get("user_id")).path("_promos")) {
                    if ((pi.path("redeemed").asInt() == 1) == "true".equals(q.get("redeemed"))) a.add(pi);
                }
                return a;
            }
            case "POST promos": {
                ObjectNode u = user(q.get("user_id"));
                JsonNode pr = promo(q.get("promo_code"), null);
                if (pr == null) throw new Fail(404, "Promo code not found");
                for (JsonNode pi : u.path("_promos")) {
                    if (pi.path("promo_id").asLong() == pr.path("id").asLong()) throw new Fail(409, "You already added this promo code");
                }
                ((ArrayNode) u.get("_promos")).addObject().put("user_id", u.path("id").asLong()).put("promo_id", pr.path("id").asLong())
                        .put("promo_code", pr.path("code").asText()).put("redeemed", 0).put("date_added", date(System.currentTimeMillis()));
                return ok("Promo code added");
            }
            case "POST promos/redeem": {
                ObjectNode u = user(q.get("user_id"));
                for (JsonNode pi : u.path("_promos")) {
                    if (pi.path("promo_id").asText().equals(q.get("promo_id")) && pi.path("redeemed").asInt() == 0) {
                        ((ObjectNode) pi).put("redeemed", 1).put("date_redeemed", date(System.currentTimeMillis()));
                        return ok("Promo redeemed");
                    }
                }
                throw new Fail(404, "No active promo with that id");
            }
            case "POST promos/apply":
                if (empty(q.get("promo_code"))) throw new Fail(400, "Please enter a promo code");
                return price(vendor(q.get("vendor_id")), cart(q.get("cart")), q.get("promo_code"), userOrNull(q.get("user_id")));
            case "POST cart": return price(vendor(q.get("vendor_id")), cart(q.get("cart")), q.get("promo_code"), userOrNull(q.get("user_id")));
            case "POST checkout/request_id": {
                ObjectNode u = user(q.get("user_id"));
                long id = ++sNextId;
                REQUESTS.put(id, u.path("id").asLong());
                return M.createObjectNode().put("request_id", id);
            }
            case "POST checkout": return checkout(q, false);
            case "POST checkout/mini": return checkout(q, true);
            default: throw new Fail(404, "Not found: " + k);
        }
    }

    static Object venues(String[] p, Map<String, String> q) {
        ObjectNode v = venue(p[1]);
        StringBuilder b = new StringBuilder();
        for (int i = 2; i < p.length; i += 2) b.append(i > 2 ? "/" : "").append(p[i]);
        String k = b + (p.length % 2 == 0 && p.length > 2 ? "/*" : "");
        switch (k) {
            case "": return venueOut(v, null, null);
            case "levels": {
                ObjectNode r = M.createObjectNode().put("level_title", v.path("level_title").asText("Level"));
                ArrayNode a = r.putArray("levels");
                for (JsonNode l : v.path("levels")) a.add(level(v, l));
                return r;
            }
            case "levels/seats":
                return M.createObjectNode().put("section_title", "Section").put("row_title", "Row").put("seat_title", "Seat")
                        .set("sections", sections(v, p[3]));
            case "seats": return seatFromText(v, str(q, "seat_text"));
            case "vendors": return vendorsOut(v, null);
            case "vendors/*": return vendorOut(vendorOf(v, p[3]));
            case "vendors/all_items": return itemsOut(vendorOf(v, p[3]));
            case "vendors/seats": {
                ObjectNode c = vendorOf(v, p[3]);
                ObjectNode r = M.createObjectNode().put("level_title", v.path("level_title").asText("Level"))
                        .put("section_title", "Section").put("row_title", "Row").put("seat_title", "Seat");
                ArrayNode a = r.putArray("levels");
                for (JsonNode l : v.path("levels")) {
                    if (serves(c, l.path("id").asLong())) {
                        a.addObject().put("level_id", l.path("id").asLong()).put("level_name", l.path("name").asText())
                                .set("sections", SECTIONS.get(l.path("id").asLong()));
                    }
                }
                return r;
            }
            case "levels/sections/rows/vendors": return vendorsOut(v, row(v, p));
            case "levels/sections/rows/vendors/all_items": {
                ObjectNode c = vendorOf(v, p[9]);
                if (!serves(c, row(v, p).path("level_id").asLong())) throw new Fail(404, c.path("name").asText() + " does not serve this seat");
                return itemsOut(c);
            }
            case "dorms": return v.path("dorms");
            case "food_types": return v.path("food_types");
            default: throw new Fail(404, "Not found");
        }
    }

    // ---- venues, events, seats, vendors ----

    static ObjectNode venueOut(ObjectNode v, String lat, String lng) {
        ObjectNode o = v.deepCopy();
        o.remove(Arrays.asList("level_title", "events", "levels", "vendors", "dorms", "food_types"));
        Double d = distance(v, lat, lng);
        if (d != null) o.put("distance", String.format(Locale.US, "%.1f", d));
        List<ObjectNode> events = venueEvents(v);
        if (!events.isEmpty()) {
            ObjectNode e = events.get(0);
            o.put("event", new SimpleDateFormat("EEE, MMM d", Locale.US).format(day(e.path("days").asInt())) + " - " + e.path("name").asText());
        }
        return o;
    }

    static Double distance(JsonNode p, String lat, String lng) {
        if (empty(lat) || empty(lng)) return null;
        double la1 = Math.toRadians(Double.parseDouble(lat)), la2 = Math.toRadians(p.path("latitude").asDouble());
        double dLa = la2 - la1, dLo = Math.toRadians(p.path("longitude").asDouble() - Double.parseDouble(lng));
        double a = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
        return 3958.8 * 2 * Math.asin(Math.sqrt(a));
    }

    static List<ObjectNode> venueEvents(JsonNode v) {
        List<ObjectNode> list = new ArrayList<>();
        for (JsonNode e : v.path("events")) list.add((ObjectNode) e);
        Collections.sort(list, new java.util.Comparator<ObjectNode>() {
            @Override
            public int compare(ObjectNode a, ObjectNode b) {
                return (a.path("days").asInt() + a.path("time").asText()).compareTo(b.path("days").asInt() + b.path("time").asText());
            }
        });
        return list;
    }

    static Date day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return c.getTime();
    }

    static ArrayNode events(Map<String, String> q) {
        ArrayNode a = M.createArrayNode();
        for (ObjectNode v : VENUES.values()) {
            if (!empty(q.get("venue_id")) && v.path("id").asLong() != lng(q.get("venue_id"))) continue;
            for (ObjectNode e : venueEvents(v)) {
                ObjectNode o = a.addObject().put("event_id", e.path("id").asInt()).put("event_name", e.path("name").asText())
                        .put("venue_name", v.path("name").asText()).put("date", date(day(e.path("days").asInt()).getTime()))
                        .put("time", e.path("time").asText());
                o.putArray("image_url").addObject().put("image", img(e.path("id").asLong() + 2));
                Double d = distance(v, q.get("latitude"), q.get("longitude"));
                if (d != null) o.put("distance", Math.round(d * 10) / 10.0);
            }
        }
        return a;
    }

    static ObjectNode eventDetail(String id) {
        for (ObjectNode v : VENUES.values()) {
            for (ObjectNode e : venueEvents(v)) {
                if (e.path("id").asText().equals(id)) {
                    ObjectNode o = M.createObjectNode().put("name", e.path("name").asText())
                            .put("datetime", date(day(e.path("days").asInt()).getTime()) + " " + e.path("time").asText());
                    o.putArray("image_url").addObject().put("image", img(e.path("id").asLong() + 2));
                    if (v.path("is_open").asInt() == 1) o.set("venue", venueOut(v, null, null));
                    return o;
                }
            }
        }
        throw new Fail(404, "Unknown event");
    }

    static ObjectNode level(JsonNode v, JsonNode l) {
        return M.createObjectNode().put("id", l.path("id").asLong()).put("venue_id", v.path("id").asLong()).put("name", l.path("name").asText())
                .put("default_rows", l.path("default_rows").asInt()).put("default_seats", l.path("default_seats").asInt())
                .put("status", 1).put("status_description", "ACTIVE").put("welcome_text", v.path("welcome_text").asText());
    }

    static ArrayNode sections(ObjectNode v, String levelId) {
        for (JsonNode l : v.path("levels")) if (l.path("id").asText().equals(levelId)) return SECTIONS.get(l.path("id").asLong());
        throw new Fail(404, "Unknown level");
    }

    /** The seat path levels/{l}/sections/{s}/rows/{r}: returns any seat of that row (its level, section and row). */
    static ObjectNode row(ObjectNode v, String[] p) {
        for (ObjectNode s : SEATS.values()) {
            if (s.path("venue_id").asLong() == v.path("id").asLong() && s.path("level_id").asText().equals(p[3])
                    && s.path("section_id").asText().equals(p[5]) && s.path("row_id").asText().equals(p[7])) return s;
        }
        throw new Fail(404, "Unknown seat");
    }

    /** Accepts "[Level] L [Section] S [Row] R [Seat] N" or "S R N" (keywords optional, names as the venue lists them). */
    static ObjectNode seatFromText(ObjectNode v, String text) {
        String[] t = text.replaceAll("(?i)\\b(level|section|sec|row|seat)\\b", " ").trim().split("[^A-Za-z0-9]+");
        int n = t.length;
        if (n >= 3) {
            for (ObjectNode s : SEATS.values()) {
                if (s.path("venue_id").asLong() == v.path("id").asLong() && s.path("seat_name").asText().equalsIgnoreCase(t[n - 1])
                        && s.path("row_name").asText().equalsIgnoreCase(t[n - 2]) && s.path("section_name").asText().equalsIgnoreCase(t[n - 3])
                        && (n == 3 || s.path("level_name").asText().equalsIgnoreCase(t[n - 4]))) return seatInfo(s);
            }
        }
        throw new Fail(404, "No seat matches \"" + text + "\"");
    }

    static ObjectNode seatInfo(ObjectNode s) {
        ObjectNode o = s.deepCopy();
        ObjectNode v = VENUES.get(s.path("venue_id").asLong());
        for (JsonNode l : v.path("levels")) if (l.path("id").asLong() == s.path("level_id").asLong()) o.set("level", level(v, l));
        o.putObject("section").put("section_id", s.path("section_id").asLong()).put("section_name", s.path("section_name").asText());
        o.putObject("row").put("row_id", s.path("row_id").asLong()).put("row_name", s.path("row_name").asText());
        o.putObject("seat").put("seat_id", s.path("seat_id").asLong()).put("seat_name", s.path("seat_name").asText());
        return o;
    }

    static boolean serves(JsonNode c, long levelId) {
        if (!c.has("levels")) return true;
        for (JsonNode l : c.path("levels")) if (l.asLong() == levelId) return true;
        return false;
    }

    static ArrayNode vendorsOut(ObjectNode v, ObjectNode seat) {
        ArrayNode a = M.createArrayNode();
        for (JsonNode c : v.path("vendors")) if (seat == null || serves(c, seat.path("level_id").asLong())) a.add(vendorOut((ObjectNode) c));
        return a;
    }

    static ObjectNode vendorOut(ObjectNode c) {
        ObjectNode o = c.deepCopy();
        o.remove("items");
        o.remove("levels");
        return o;
    }

    static ArrayNode itemsOut(ObjectNode c) {
        if (c.path("status").asInt() == 0) throw new Fail(409, c.path("name").asText() + " is closed");
        return (ArrayNode) c.path("items");
    }

    static ObjectNode venue(String id) {
        return need(VENUES.get(lng(id)), "Unknown venue");
    }

    static ObjectNode vendor(String id) {
        return need(VENDORS.get(lng(id)), "Unknown vendor");
    }

    static ObjectNode vendorOf(ObjectNode v, String id) {
        ObjectNode c = vendor(id);
        if (c.path("venue_id").asLong() != v.path("id").asLong()) throw new Fail(404, "Unknown vendor");
        return c;
    }

    // ---- users ----

    static ObjectNode signUp(Map<String, String> q) {
        String email = str(q, "email").trim(), name = q.get("name");
        if (!email.contains("@")) throw new Fail(400, "Please enter a valid e-mail");
        ObjectNode u = userByEmail(email);
        boolean guest = name == null;
        if (u != null && !"guest".equalsIgnoreCase(u.path("name").asText())) throw new Fail(409, "That e-mail is already registered");
        if (!guest && empty(q.get("password"))) throw new Fail(400, "Please choose a password");
        if (u == null) {
            long id = 1;
            for (long k : USERS.keySet()) id = Math.max(id, k + 1);
            u = M.createObjectNode().put("id", String.valueOf(id)).put("email", email).put("card", "false");
            u.putArray("_promos");
            USERS.put(id, u);
        }
        u.put("name", guest ? "guest" : name).put("auth_token", token());
        if (!empty(q.get("password"))) u.put("_pw", hash(q.get("password")));
        if (q.get("device_id") != null) u.put("device_id", q.get("device_id"));
        if (!empty(q.get("fb_id"))) u.put("fb_id", q.get("fb_id"));
        return userOut(u);
    }

    static ObjectNode userOut(ObjectNode u) {
        ObjectNode o = u.deepCopy();
        for (Iterator<String> it = o.fieldNames(); it.hasNext(); ) if (it.next().startsWith("_")) it.remove();
        return o;
    }

    static ObjectNode userByEmail(String email) {
        for (ObjectNode u : USERS.values()) if (u.path("email").asText().equalsIgnoreCase(String.valueOf(email).trim())) return u;
        return null;
    }

    static ObjectNode user(String id) {
        return need(USERS.get(lng(id)), "Unknown user");
    }

    static ObjectNode userOrNull(String id) {
        return empty(id) ? null : USERS.get(lng(id));
    }

    static ObjectNode checkedUser(Map<String, String> q) {
        ObjectNode u = user(q.get("user_id"));
        if (!hash(str(q, "password")).equals(u.path("_pw").asText())) throw new Fail(401, "Wrong password");
        return u;
    }

    /** Checks a card number (Luhn) and expiry "M/YY"; returns its type as the app names them. */
    static String card(String number, String expiry) {
        String n = number.replaceAll("\\D", "");
        int sum = 0;
        for (int i = 0; i < n.length(); i++) {
            int d = n.charAt(n.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        if (n.length() < 12 || sum % 10 != 0) throw new Fail(400, "Invalid card number");
        if (expiry != null) {
            String[] my = expiry.split("/");
            Calendar now = Calendar.getInstance();
            try {
                int m = Integer.parseInt(my[0].trim()), y = Integer.parseInt(my[1].trim()) % 100 + 2000;
                if (m < 1 || m > 12 || y * 12 + m < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) throw new Fail(400, "The card has expired");
            } catch (RuntimeException e) {
                if (e instanceof Fail) throw e;
                throw new Fail(400, "Invalid expiry date");
            }
        }
        return n.matches("4\\d*") ? "VISA" : n.matches("5[1-5]\\d*") ? "MASTERCARD" : n.matches("3[47]\\d*") ? "AMEX"
                : n.matches("3(0[0-5]|[68]\\d)\\d*") ? "DINERS_CLUB" : n.matches("6(011|5\\d\\d)\\d*") ? "DISCOVER" : "JCB";
    }

    static void saveCard(ObjectNode u, String card, String expiry) {
        String n = card.replaceAll("\\s", "");
        u.put("card", "XXXX" + n.substring(Math.max(0, n.length() - 4)));
        u.put("card_type", n.matches("\\d+") ? card(n, null) : "CARD");
        if (expiry != null) u.put("expiration_date", expiry);
    }

    // ---- promos, cart pricing, checkout, orders ----

    static JsonNode promo(String code, String id) {
        for (JsonNode p : D.path("promos")) {
            if (p.path("code").asText().equalsIgnoreCase(String.valueOf(code).trim()) || p.path("id").asText().equals(id)) return p;
        }
        return null;
    }

    static JsonNode cart(String json) throws IOException {
        if (empty(json)) throw new Fail(400, "Your cart is empty");
        JsonNode c = M.readTree(json);
        return c.isArray() ? c : c.path("items");
    }

    /** Prices cart lines from the vendor's data like the app does; the result is the cart sent back to checkout. */
    static ObjectNode price(ObjectNode c, JsonNode lines, String code, ObjectNode u) {
        if (!lines.isArray() || lines.size() == 0) throw new Fail(400, "Your cart is empty");
        Map<String, BigDecimal> parents = new HashMap<>();
        for (JsonNode l : lines) if (l.hasNonNull("fast_pass_lane") && l.hasNonNull("group_id")) parents.put(l.get("group_id").asText(), dec(l.path("quantity").asText()));
        ObjectNode r = M.createObjectNode().put("vendor_id", c.path("id").asLong());
        ArrayNode out = r.putArray("items");
        BigDecimal orig = ZERO;
        int alcohol = 0;
        for (JsonNode l : lines) {
            ObjectNode it = ITEMS.get(lng(l.path("food_id").asText()));
            if (it == null || it.path("vendor_id").asLong() != c.path("id").asLong()) throw new Fail(400, "Unknown item " + l.path("food_id").asText());
            if (it.path("status").asInt() == 0) throw new Fail(409, it.path("name").asText() + " is not available");
            boolean mixer = !l.hasNonNull("fast_pass_lane") && parents.containsKey(l.path("group_id").asText());
            BigDecimal qty = mixer ? parents.get(l.path("group_id").asText()) : dec(l.path("quantity").asText());
            if (qty.signum() <= 0) throw new Fail(400, "Invalid quantity");
            BigDecimal unit = dec(it.path("cost").asText()), adds = ZERO;
            ArrayNode ids = M.createArrayNode();
            for (JsonNode a : l.path("additional_item")) {
                adds = adds.add(dec(addOn(it, a.asText()).path("cost").asText()));
                ids.add(a.asText());
            }
            if (ids.size() > 0 && it.path("add_price_override").asInt() == 1) unit = ZERO;
            unit = unit.add(adds);
            if (it.path("is_alcohol").asInt() == 1) alcohol += qty.intValue();
            ObjectNode o = out.addObject().put("food_id", it.path("id").asText()).put("name", it.path("name").asText()).put("quantity", qty).put("cost", unit);
            o.set("additional_item", ids);
            o.put("group_id", l.path("group_id").asText(null)).put("fast_pass_lane", l.path("fast_pass_lane").asText(null)).put("isalcohol", it.path("is_alcohol").asInt() == 1);
            orig = orig.add(unit.multiply(qty));
        }
        BigDecimal disc = ZERO;
        String msg = null;
        JsonNode pr = empty(code) ? null : promo(code, null);
        if (!empty(code)) {
            if (pr == null) msg = "Promo code " + code + " is not valid";
            else if (c.path("promo_enabled").asInt() != 1) msg = c.path("name").asText() + " does not accept promo codes";
            else if (u != null && redeemed(u, pr)) msg = "You have already used this promo code";
            else if (orig.compareTo(dec(pr.path("min").asText("0"))) < 0) msg = "This promo code needs a subtotal of at least $" + pr.path("min").asText();
            else disc = pr.has("percent") ? pct(orig, pr.path("percent").asDouble()) : dec(pr.path("amount").asText()).min(orig);
            if (msg != null) pr = null;
        }
        BigDecimal sub = orig.subtract(disc), fee = ZERO;
        if (c.path("fee").asInt() == 1) fee = c.path("fee_in_percent").asInt() == 1 ? pct(sub, c.path("convince_fee").asDouble()) : r2(dec(c.path("convince_fee").asText()));
        r.put("original_subtotal", r2(orig)).put("subtotal", r2(sub)).put("discount", r2(disc)).put("fee", fee)
                .put("tax", tax(c, c.path("tax_charge_after_discount").asInt() == 1 ? sub : orig, fee, ZERO))
                .put("promo_code", pr == null ? "" : pr.path("code").asText()).put("promo_id", pr == null ? null : pr.path("id").asText())
                .put("promo_code_applied", pr != null).put("promo_code_message", pr != null ? "Promo code applied" : msg).put("alcohol_count", alcohol);
        return r;
    }

    static JsonNode addOn(JsonNode it, String id) {
        for (JsonNode a : it.path("additional_items")) if (a.path("id").asText().equals(id)) return a;
        throw new Fail(400, "Unknown option " + id + " for " + it.path("name").asText());
    }

    static boolean redeemed(ObjectNode u, JsonNode pr) {
        for (JsonNode pi : u.path("_promos")) if (pi.path("promo_id").asLong() == pr.path("id").asLong() && pi.path("redeemed").asInt() == 1) return true;
        return false;
    }

    /** Tax the way the app computes it: each taxed part rounded on its own. */
    static BigDecimal tax(JsonNode c, BigDecimal base, BigDecimal fee, BigDecimal tip) {
        double rate = c.path("collected_tax_rate").asDouble();
        BigDecimal t = ZERO;
        if (c.path("tax_on_total").asInt() == 1) t = t.add(pct(base, rate));
        if (c.path("tax_on_fee").asInt() == 1) t = t.add(pct(fee, rate));
        if (c.path("tax_on_tip").asInt() == 1) t = t.add(pct(tip, rate));
        return t;
    }

    static ObjectNode checkout(Map<String, String> q, boolean mini) throws IOException {
        ObjectNode u = user(q.get("user_id"));
        long rid = lng(q.get("request_id"));
        if (REQUESTS_DONE.containsKey(rid)) return REQUESTS_DONE.get(rid);
        if (!Long.valueOf(u.path("id").asLong()).equals(REQUESTS.get(rid))) throw new Fail(400, "Invalid checkout request id");
        ObjectNode c = vendor(q.get("vendor_id")), v = VENUES.get(c.path("venue_id").asLong());
        if (c.path("status").asInt() == 0 || v.path("is_open").asInt() != 1) throw new Fail(409, c.path("name").asText() + " is closed");
        JsonNode in = M.readTree(str(q, "cart"));
        String code = in.path("promo_code").asText(null), mode = q.get("order_mode");
        if (mini) {
            JsonNode promo = empty(q.get("promo_info")) ? null : promo(null, M.readTree(q.get("promo_info")).path("promo_id").asText());
            code = promo == null ? null : promo.path("code").asText();
            decrypt(str(q, "submit_date"));
            for (JsonNode l : in) {
                decrypt(l.path("x_submit_date").asText());
                mode = l.path("fast_pass_lane").asText("PICKUP");
            }
        }
        ObjectNode p = price(c, in.isArray() ? in : in.path("items"), code, u);
        JsonNode a = c.path("alcohol");
        if (a.path("isAlcoholLimitPerOrderEnabled").asInt() == 1 && p.path("alcohol_count").asInt() > a.path("alcoholLimitPerOrder").asInt()) {
            throw new Fail(409, "Orders are limited to " + a.path("alcoholLimitPerOrder").asInt() + " alcoholic drinks");
        }
        ObjectNode seat = empty(q.get("seat_id")) ? null : SEATS.get(lng(q.get("seat_id")));
        if (seat != null && seat.path("venue_id").asLong() != v.path("id").asLong()) throw new Fail(400, "That seat is not in " + v.path("name").asText());
        if (seat == null && !mini && v.path("seat_required").asInt() == 1 && "DELIVERY".equals(mode)) throw new Fail(400, "Please choose your seat");
        BigDecimal tip = r2(dec(q.get("tip")));
        if (tip.signum() < 0) throw new Fail(400, "Invalid tip");
        String type = null, last4 = null, dorm = null;
        ObjectNode r = M.createObjectNode().put("success", true);
        if (mini) {
            if ("DELIVERY".equals(mode)) {
                for (JsonNode d : v.path("dorms")) if (d.path("id").asText().equals(q.get("dorm_id")) && d.path("is_active").asInt() == 1) dorm = d.path("name").asText();
                if (dorm == null || empty(q.get("room_number"))) throw new Fail(400, "Please choose a dorm and a room for delivery");
            }
            BigDecimal paid = ZERO, total = total(c, p, tip, null);
            Map<String, BigDecimal> charges = new HashMap<>();
            for (JsonNode pay : M.readTree(str(q, "payments"))) {
                BigDecimal amount = dec(pay.path("amount").asText());
                if ("11".equals(pay.path("payment_type").asText())) {
                    String number = decrypt(pay.path("card_number").asText()).replaceAll("\\D", "");
                    BigDecimal balance = CARDS.get(number);
                    if (balance == null) throw new Fail(402, "This campus card is not accepted");
                    BigDecimal sum = amount.add(charges.containsKey(number) ? charges.get(number) : ZERO);
                    if (balance.compareTo(sum) < 0) throw new Fail(402, "Insufficient campus card balance");
                    charges.put(number, sum);
                } else if ("false".equals(u.path("card").asText())) {
                    throw new Fail(402, "No card on file");
                }
                paid = paid.add(amount);
            }
            if (paid.compareTo(total.subtract(new BigDecimal("0.01"))) < 0) throw new Fail(402, "The payments do not cover the total of $" + total);
            for (Map.Entry<String, BigDecimal> e : charges.entrySet()) CARDS.put(e.getKey(), CARDS.get(e.getKey()).subtract(e.getValue()));
            ObjectNode o = order(u, c, p, tip, null, mode, charges.isEmpty() ? 1 : 11, 0, null, System.currentTimeMillis(), false);
            if (dorm != null) o.put("delivery_address", dorm + ", room " + q.get("room_number"));
            r.put("order_id", o.path("order_id").asText()).put("confirmation_code", o.path("confirmation_code").asText());
        } else {
            String number = q.get("card_number"), track = q.get("track_data");
            if (!empty(track)) number = track;
            if (!empty(number) && (empty(track) || track.matches("[\\d ]+"))) {
                type = card(number, q.get("expiration_date"));
                saveCard(u, number, q.get("expiration_date"));
            } else if (empty(number) && "false".equals(u.path("card").asText())) {
                throw new Fail(402, "No card on file");
            } else if (empty(number)) {
                type = u.path("card_type").asText();
            } else {
                type = "CARD";
            }
            last4 = "false".equals(u.path("card").asText()) ? "" : u.path("card").asText().replace("XXXX", "");
            BigDecimal fee = "AMEX".equals(type) && dec(q.get("fee")).signum() == 0 ? ZERO : null;
            ObjectNode o = order(u, c, p, tip, fee, mode, 1, "1".equals(q.get("quick_checkout")) ? 1 : 0, seat == null ? null : seatInfo(seat), System.currentTimeMillis(), false);
            if (!empty(q.get("mobile"))) u.put("mobile", q.get("mobile"));
            if (!empty(q.get("secondary_email"))) u.put("secondary_email", q.get("secondary_email"));
            r.put("order_id", o.path("order_id").asText()).put("confirmation_code", o.path("confirmation_code").asText())
                    .put("card_number_last_four", last4).put("card_type", type).put("chase_merch_voucher_earned_amount", "0.00");
        }
        if (p.hasNonNull("promo_id")) {
            boolean found = false;
            for (JsonNode pi : u.path("_promos")) {
                if (pi.path("promo_id").asText().equals(p.path("promo_id").asText())) {
                    ((ObjectNode) pi).put("redeemed", 1).put("date_redeemed", date(System.currentTimeMillis()));
                    found = true;
                }
            }
            if (!found) {
                ((ArrayNode) u.get("_promos")).addObject().put("user_id", u.path("id").asLong()).put("promo_id", p.path("promo_id").asLong())
                        .put("promo_code", p.path("promo_code").asText()).put("redeemed", 1).put("date_added", date(System.currentTimeMillis()))
                        .put("date_redeemed", date(System.currentTimeMillis()));
            }
        }
        r.put("original_subtotal", p.path("original_subtotal").asText()).put("subtotal", p.path("subtotal").asText());
        REQUESTS_DONE.put(rid, r);
        return r;
    }

    static BigDecimal total(JsonNode c, ObjectNode p, BigDecimal tip, BigDecimal fee) {
        BigDecimal f = fee != null ? fee : p.path("fee").decimalValue();
        BigDecimal base = c.path("tax_charge_after_discount").asInt() == 1 ? p.path("subtotal").decimalValue() : p.path("original_subtotal").decimalValue();
        return p.path("subtotal").decimalValue().add(f).add(tip).add(tax(c, base, f, tip));
    }

    static ObjectNode order(ObjectNode u, ObjectNode c, ObjectNode p, BigDecimal tip, BigDecimal fee, String mode, int payType, int quick,
                            ObjectNode seat, long when, boolean refunded) {
        BigDecimal f = fee != null ? fee : p.path("fee").decimalValue(), total = total(c, p, tip, f);
        BigDecimal base = c.path("tax_charge_after_discount").asInt() == 1 ? p.path("subtotal").decimalValue() : p.path("original_subtotal").decimalValue();
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(RND.nextInt(32)));
        ObjectNode o = M.createObjectNode().put("order_id", ++sNextId).put("order_date", time(when)).put("order_date_tz", TimeZone.getDefault().getID())
                .put("order_total", total).put("order_subtotal", p.path("subtotal").decimalValue()).put("order_original_subtotal", p.path("original_subtotal").decimalValue())
                .put("order_tip", tip).put("order_tax", tax(c, base, f, tip)).put("order_tax_percentage", (int) c.path("collected_tax_rate").asDouble())
                .put("order_fee", f).put("order_mode", mode == null ? "PICKUP" : mode).put("quick_checkout", quick).put("delayed_charge_status", "")
                .put("training_mode", 0).put("payment_type", payType).put("confirmation_code", code.toString()).put("venue_id", c.path("venue_id").asLong())
                .put("tab_id", 0).put("customer_name", u.path("name").asText()).put("wait_time", c.path("wait_h").asInt() * 60 + c.path("wait_m").asInt());
        ArrayNode cart = o.putArray("cart");
        for (JsonNode l : p.path("items")) {
            JsonNode it = ITEMS.get(lng(l.path("food_id").asText()));
            ObjectNode ic = cart.addObject();
            ic.set("item", it);
            ic.put("quantity", l.path("quantity").asDouble());
            ArrayNode adds = ic.putArray("additional_items");
            for (JsonNode a : l.path("additional_item")) adds.add(addOn(it, a.asText()));
        }
        o.set("seat_info", seat);
        o.set("venue", venueOut(VENUES.get(c.path("venue_id").asLong()), null, null));
        o.put("_user", u.path("id").asLong()).put("_when", when).put("_refunded", refunded);
        ORDERS.add(o);
        return o;
    }

    static ArrayNode orders(Map<String, String> q) throws Exception {
        long uid = user(q.get("user_id")).path("id").asLong(), from = 0;
        if (!empty(q.get("from_date"))) from = new SimpleDateFormat("yyyy-MM-dd").parse(q.get("from_date")).getTime();
        ArrayNode a = M.createArrayNode();
        for (int i = ORDERS.size() - 1; i >= 0; i--) {
            ObjectNode o = ORDERS.get(i);
            long when = o.path("_when").asLong();
            String status = o.path("_refunded").asBoolean() ? "REFUNDED"
                    : System.currentTimeMillis() >= when + o.path("wait_time").asLong() * 60000 ? "COMPLETED" : "IN_PROGRESS";
            boolean past = !"IN_PROGRESS".equals(status);
            if (o.path("_user").asLong() != uid || when < from || past != "past".equals(q.get("status"))
                    || !empty(q.get("venue_id")) && o.path("venue_id").asLong() != lng(q.get("venue_id"))) continue;
            a.add(userOut(o).put("order_status", status));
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
            throw new Fail(400, "Cannot read the encrypted card data");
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
        return M.createObjectNode().put("success", true).put("message", message);
    }

    static <T> T need(T t, String error) {
        if (t == null) throw new Fail(404, error);
        return t;
    }

    static void def(ObjectNode n, String k, Object value) {
        if (!n.has(k)) n.set(k, M.valueToTree(value));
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

    static String time(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(t));
    }

    static String token() {
        return new BigInteger(80, RND).toString(16);
    }

    static String hash(String password) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(("obmevex:" + password).getBytes(StandardCharsets.UTF_8));
            return new BigInteger(1, h).toString(16);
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
        for (int y = 0; y < 32; y++) {
            raw.write(0);
            for (int x = 0; x < 32; x++) raw.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        }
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
