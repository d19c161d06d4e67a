/*
 * Stand-in for the vendor's server, which cannot be had. A small working replacement written from
 * what the app sends and reads (shared/protocol.md): JDK com.sun.net.httpserver plus Gson, listening
 * on 127.0.0.1 only. POST /vendor takes the raw JSON body (the app sends JSON text under a form
 * content type), dispatches on "action" and answers HTTP 200 {"response":{...}}: text fields as JSON
 * strings, status_code and shop_status as JSON integers. Settings, outlets, catalogue, cities, pickup
 * points, time slots, loyalty points and access codes come from a data file (stubs/vendor-data.json);
 * orders, one-time codes and payment sessions live in memory. GET /pay is the payment page the app's
 * WebView loads; no payment is taken there: a session counts as paid only after markPaid (billing
 * stand-in). GET /img/<name> answers a small solid PNG for the catalogue's relative image paths.
 */
package vendorserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class VendorServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** A stored order: whose it is, its payment session, and the row getCustOrders answers. */
    private static class Order {
        String vendorId, email, sessionId;
        JsonObject row;
    }

    private final JsonObject data;
    private final Map<String, String> lastOtp = new HashMap<>();     // mobile -> last code made
    private final Map<String, String> pendingOtp = new HashMap<>();  // mobile -> code not yet used
    private final List<Order> orders = new ArrayList<>();
    private final Map<String, Order> sessions = new HashMap<>();     // session_id -> order
    private final Set<String> paidSessions = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private int orderSeq = 0;
    private HttpServer server;
    private int port;

    public VendorServer(JsonObject data) {
        this.data = data;
    }

    public static VendorServer fromFile(String path) {
        try {
            String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            return new VendorServer(JsonParser.parseString(text).getAsJsonObject());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Listens on 127.0.0.1:port (0 picks a free port; see port()). */
    public void start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/vendor", this::serveVendor);
        server.createContext("/pay", this::servePay);
        server.createContext("/img/", this::serveImage);
        server.start();
        this.port = server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int port() {
        return port;
    }

    /** The last one-time code made for this mobile number, or null. */
    public synchronized String otpFor(String mobile) {
        return lastOtp.get(mobile);
    }

    /** Billing stand-in: the payment for this session has arrived. */
    public synchronized void markPaid(String sessionId) {
        Order o = sessions.get(sessionId);
        if (o == null) throw new IllegalArgumentException("Unknown payment session " + sessionId);
        paidSessions.add(sessionId);
        o.row.addProperty("order_status", "Confirmed");
        o.row.addProperty("transaction_id", "TXN" + sessionId.toUpperCase(Locale.US));
        o.row.addProperty("order_confirm_button", "Order Received");
    }

    /** The vendor cancels an order, giving a reason. */
    public synchronized void cancel(String orderCode, String reason) {
        for (Order o : orders) {
            if (str(o.row, "order_code").equals(orderCode)) {
                o.row.addProperty("order_status", "Cancelled");
                o.row.addProperty("cancel_reason", reason);
                o.row.addProperty("order_confirm_button", "");
                return;
            }
        }
        throw new IllegalArgumentException("Unknown order " + orderCode);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        VendorServer vs = fromFile(args.length > 1 ? args[1] : "stubs/vendor-data.json");
        vs.start(port);
        System.out.println("Vendor server stand-in listening on http://127.0.0.1:" + vs.port() + "/vendor");
    }

    // ---- HTTP ----

    private void serveVendor(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod()) || !"/vendor".equals(ex.getRequestURI().getPath())) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject answer;
        try {
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            answer = handle(JsonParser.parseString(body).getAsJsonObject());
        } catch (RuntimeException e) {
            System.err.println("[vendor server] invalid request: " + e);
            answer = reply(1, "Invalid request.");
        }
        JsonObject root = new JsonObject();
        root.add("response", answer);
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(root).getBytes(StandardCharsets.UTF_8));
    }

    private void servePay(HttpExchange ex) throws IOException {
        String sid = "";
        String query = ex.getRequestURI().getQuery();
        if (query != null) {
            for (String part : query.split("&")) {
                if (part.startsWith("sid=")) sid = part.substring(4);
            }
        }
        String text;
        synchronized (this) {
            Order o = sessions.get(sid);
            text = o == null ? "Unknown payment session."
                    : "Order " + o.row.get("order_code").getAsString() + ": Rs. " + o.row.get("total_amt").getAsString()
                    + (paidSessions.contains(sid) ? ". Paid." : ". Waiting for the payment.");
        }
        String html = "<html><head><title>Payment</title></head><body><h3>Payment</h3><p>" + escape(text)
                + "</p><p>Press back when done.</p></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private void serveImage(HttpExchange ex) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color c = new Color(ex.getRequestURI().getPath().hashCode() & 0x7F7F7F | 0x404040);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, c.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- actions ----

    synchronized JsonObject handle(JsonObject req) {
        String action = str(req, "action");
        switch (action) {
            case "app_initialize": return appInitialize(req);
            case "initialize": return initialize(req);
            case "getCategoriesWithItems": return categories(req);
            case "getTimeSlots": return timeSlots(req);
            case "validateCustomerMobileNumber": return sendOtp(req);
            case "verifyCustomerOTP": return verifyOtp(req);
            case "saveOrderDetails": return order(req, false);
            case "pgCheckOrderDetails": return order(req, true);
            case "pgCheckSession": return checkSession(req);
            case "getCustOrders": return custOrders(req);
            case "custOrderReceived": return orderReceived(req);
            case "getCustomerLoyaltyPoints": return loyaltyPoints(req);
            case "validateAccessCode": return accessCode(req);
            default: return reply(1, "Unknown action: " + action);
        }
    }

    private JsonObject appInitialize(JsonObject req) {
        JsonObject v = vendor(str(req, "vendor_id"));
        JsonObject r = v == null ? reply(1, "Unknown vendor.")
                : tooOld(str(req, "app_version")) ? reply(2, "A new version of the app is available. Please update.")
                : null;
        if (r != null) {
            r.addProperty("sub_vendor_exists", "0");
            return r;
        }
        JsonArray outletIds = v.has("outlets") ? v.getAsJsonArray("outlets") : new JsonArray();
        if (outletIds.size() == 0) {
            r = reply(0, "Success");
            r.addProperty("sub_vendor_exists", "0");
            r.add("data", vendorData(v));
            return r;
        }
        final double lat = num(req, "lat"), lon = num(req, "long");
        final boolean located = lat != 0 || lon != 0;
        List<JsonObject> outlets = new ArrayList<>();
        final Map<JsonObject, Double> distance = new IdentityHashMap<>();
        for (JsonElement id : outletIds) {
            JsonObject o = vendor(id.getAsString());
            if (o == null) continue;
            JsonObject row = new JsonObject();
            row.addProperty("vendor_id", id.getAsString());
            row.addProperty("shop_name", str(o, "shop_name"));
            row.addProperty("shop_address", str(o, "shop_address"));
            double km = located ? haversineKm(lat, lon, num(o, "lat"), num(o, "long")) : 0;
            distance.put(row, km);
            row.addProperty("shop_distance", located ? String.format(Locale.US, "%.1f", km) : "0");
            outlets.add(row);
        }
        Collections.sort(outlets, (a, b) -> Double.compare(distance.get(a), distance.get(b)));
        JsonArray subVendors = new JsonArray();
        for (JsonObject row : outlets) subVendors.add(row);
        JsonObject d = settings(v);
        d.addProperty("min_distance", str(v, "min_distance"));
        addPaymentUrl(d);
        r = reply(0, "Success");
        r.addProperty("sub_vendor_exists", "1");
        r.add("data", d);
        r.add("sub_vendors", subVendors);
        return r;
    }

    private JsonObject initialize(JsonObject req) {
        JsonObject v = vendor(str(req, "vendor_id"));
        if (v == null) return reply(1, "Unknown vendor.");
        if (tooOld(str(req, "app_version"))) return reply(2, "A new version of the app is available. Please update.");
        JsonObject r = reply(0, "Success");
        r.add("data", vendorData(v));
        return r;
    }

    private JsonObject categories(JsonObject req) {
        JsonObject v = vendor(str(req, "vendor_id"));
        if (v == null) return reply(1, "Unknown vendor.");
        JsonArray cats = new JsonArray();
        for (JsonElement c : array(v, "categories")) {
            JsonObject cat = strings(c).getAsJsonObject();
            JsonArray items = new JsonArray();
            for (JsonElement i : array(c.getAsJsonObject(), "items")) {
                JsonObject item = strings(i).getAsJsonObject();
                JsonElement images = item.remove("images");
                JsonArray extra = new JsonArray();
                if (images != null && images.isJsonArray()) {
                    for (JsonElement img : images.getAsJsonArray()) {
                        JsonObject o = new JsonObject();
                        o.addProperty("additional_img", imageUrl(img.getAsString()));
                        extra.add(o);
                    }
                }
                item.addProperty("item_img_url", imageUrl(str(item, "item_img_url")));
                item.add("item_additional_images", extra);
                items.add(item);
            }
            cat.add("items", items);
            cats.add(cat);
        }
        JsonObject d = new JsonObject();
        d.add("categories", cats);
        if ("1".equals(setting(v, "super_category_enabled"))) {
            d.add("cat_super_categories", strings(array(v, "super_categories")));
        }
        JsonObject r = reply(0, "Success");
        r.add("data", d);
        return r;
    }

    private JsonObject timeSlots(JsonObject req) {
        JsonObject v = vendor(str(req, "vendor_id"));
        if (v == null) return reply(1, "Unknown vendor.");
        JsonObject ts = v.has("time_slots") ? v.getAsJsonObject("time_slots") : new JsonObject();
        JsonArray slots = strings(array(ts, "slots")).getAsJsonArray();
        int days = (int) num(ts, "days");
        if (slots.size() == 0 || days <= 0) return reply(1, "No time slots available.");
        JsonArray list = new JsonArray();
        for (int i = 1; i <= days; i++) {
            JsonObject day = new JsonObject();
            day.addProperty("date", LocalDate.now().plusDays(i).toString());
            day.add("slots", slots);
            list.add(day);
        }
        JsonObject d = new JsonObject();
        d.add("time_slots", list);
        JsonObject r = reply(0, "Success");
        r.add("data", d);
        return r;
    }

    private JsonObject sendOtp(JsonObject req) {
        String mobile = str(req, "mobile_no");
        if (!mobile.matches("\\d{10,}")) return reply(1, "Please enter a valid mobile number.");
        int digits = 4 + random.nextInt(3);
        StringBuilder code = new StringBuilder().append(1 + random.nextInt(9));
        while (code.length() < digits) code.append(random.nextInt(10));
        lastOtp.put(mobile, code.toString());
        pendingOtp.put(mobile, code.toString());
        System.out.println("[vendor server] one-time code for " + mobile + ": " + code);
        return reply(0, "A one-time code has been sent to " + mobile + ".");
    }

    private JsonObject verifyOtp(JsonObject req) {
        String mobile = str(req, "mobile_no");
        String code = pendingOtp.get(mobile);
        if (code == null || !code.equals(str(req, "otp"))) return reply(1, "Invalid one-time code.");
        pendingOtp.remove(mobile);
        return reply(0, "Mobile number verified.");
    }

    private JsonObject order(JsonObject req, boolean online) {
        String vendorId = str(req, "vendor_id");
        JsonObject v = vendor(vendorId);
        if (v == null) return orderFail("Unknown vendor.", 0, online);
        if (v.has("shop_open") && !"true".equals(str(v, "shop_open")) && !"1".equals(str(v, "shop_open"))) {
            return orderFail("The shop is closed now. Please order later.", 1, online);
        }
        JsonArray asked = req.has("order_items") && req.get("order_items").isJsonArray()
                ? req.getAsJsonArray("order_items") : new JsonArray();
        if (asked.size() == 0) return orderFail("Your basket is empty.", 0, online);

        // Check each item against the catalogue's current prices and stock.
        boolean tracking = "1".equals(setting(v, "available_item_qty_enabled"));
        boolean changed = false;
        double itemsTotal = 0;
        JsonArray current = new JsonArray(), stored = new JsonArray();
        List<JsonObject> catalogueItems = new ArrayList<>();
        List<Double> quantities = new ArrayList<>();
        for (JsonElement e : asked) {
            JsonObject it = e.getAsJsonObject();
            JsonObject c = findItem(v, str(it, "item_id"));
            if (c == null) {
                changed = true;
                continue;
            }
            double qty = num(it, "item_qty"), reg = num(c, "item_reg_price"), offer = num(c, "item_offer_price");
            if (Math.abs(num(it, "item_reg_price") - reg) > 0.001 || Math.abs(num(it, "item_offer_price") - offer) > 0.001) {
                changed = true;
            }
            if (tracking && qty > num(c, "available_item_quantity")) {
                changed = true;
                qty = Math.max(0, num(c, "available_item_quantity"));
            }
            if (qty <= 0) {
                changed = true;
                continue;
            }
            double total = qty * (offer != 0 ? offer : reg);
            itemsTotal += total;
            JsonObject s = new JsonObject();
            s.addProperty("item_id", str(c, "item_id"));
            s.addProperty("item_reg_price", str(c, "item_reg_price"));
            s.addProperty("item_offer_price", str(c, "item_offer_price"));
            s.addProperty("item_qty", fmt(qty));
            s.addProperty("item_total_price", fmt(total));
            current.add(s);
            JsonObject row = s.deepCopy();
            row.remove("item_id");
            row.addProperty("item_name", str(c, "item_name"));
            row.addProperty("item_unit", str(c, "item_unit"));
            stored.add(row);
            catalogueItems.add(c);
            quantities.add(qty);
        }
        if (changed) {
            JsonObject r = orderFail("Some items in your basket have changed in price or stock. Please check your basket.", 0, online);
            r.add("order_items", current);
            return r;
        }

        boolean pickup = "pickup".equalsIgnoreCase(str(req, "delivery_option_type"));
        String pickupName = "";
        double charges = 0;
        if (pickup) {
            pickupName = findName(array(v, "pickup_points"), "id_pickup_point", str(req, "pickup_point"), "pickup_point_name");
            if (pickupName == null) return orderFail("Please choose a pickup point.", 0, online);
        } else {
            if (itemsTotal < num(settings(v), "free_delivery_min_amt")) charges += num(settings(v), "delivery_charge");
            for (JsonElement city : array(v, "cities")) {
                String extra = findName(array(city.getAsJsonObject(), "areas"), "id_area", str(req, "customer_area_id"),
                        "additional_delivery_charge");
                if (extra != null && !extra.isEmpty()) charges += Double.parseDouble(extra);
            }
        }
        String email = str(req, "customer_email");
        int redeem = (int) num(req, "redeem_points");
        if (redeem > 0) {
            JsonObject points = v.has("loyalty_points") ? v.getAsJsonObject("loyalty_points") : new JsonObject();
            int have = points.has(email) ? points.get(email).getAsInt() : 0;
            if (redeem > have) return orderFail("Not enough loyalty points.", 0, online);
            points.addProperty(email, have - redeem);
        }
        if (tracking) {
            for (int i = 0; i < catalogueItems.size(); i++) {
                JsonObject c = catalogueItems.get(i);
                c.addProperty("available_item_quantity", fmt(num(c, "available_item_quantity") - quantities.get(i)));
            }
        }

        // Store the order.
        orderSeq++;
        Order o = new Order();
        o.vendorId = vendorId;
        o.email = email;
        String code = "ORD" + (1000 + orderSeq);
        String slotId = str(req, "id_delivery_timeslot");
        JsonObject ts = v.has("time_slots") ? v.getAsJsonObject("time_slots") : new JsonObject();
        String start = findName(array(ts, "slots"), "id_vendor_timeslot", slotId, "start_tms");
        String end = findName(array(ts, "slots"), "id_vendor_timeslot", slotId, "end_tms");
        String address = str(req, "customer_address");
        String city = str(req, "customer_city");
        if (!city.isEmpty()) address = address.isEmpty() ? city : address + ", " + city;
        JsonObject row = new JsonObject();
        row.addProperty("order_date", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
        row.addProperty("order_status", online ? "Payment Pending" : "Confirmed");
        row.addProperty("total_amt", fmt(Math.max(0, itemsTotal + charges - redeem)));
        row.addProperty("order_id", String.valueOf(orderSeq));
        row.addProperty("order_code", code);
        row.addProperty("order_delivery_date", start == null ? "" : str(req, "delivery_date"));
        row.addProperty("order_delivery_time", start == null ? "" : start + " - " + end);
        row.addProperty("delivery_option_type", pickup ? "Pickup" : "Delivery");
        row.addProperty("pickup_point_name", pickupName);
        row.addProperty("cancel_reason", "");
        row.addProperty("special_instructions", str(req, "special_instructions"));
        row.addProperty("cust_address", pickup ? "" : address);
        row.addProperty("order_confirm_button", online ? "" : "Order Received");
        row.addProperty("shop_name", str(v, "shop_name"));
        row.addProperty("transaction_type", online ? "Online Payment" : "Cash on Delivery");
        row.addProperty("transaction_id", "");
        row.addProperty("requested_delivery_date", start == null ? "" : str(req, "delivery_date"));
        row.addProperty("start_tms", start == null ? "" : start);
        row.addProperty("end_tms", end == null ? "" : end);
        row.add("items", stored);
        o.row = row;
        orders.add(o);

        JsonObject r = reply(0, online ? "Order " + code + " is saved. Please complete the payment."
                : "Thank you! Your order " + code + " has been placed.");
        r.addProperty("shop_status", 0);
        r.addProperty("order_id", String.valueOf(orderSeq));
        r.addProperty("order_code", code);
        if (online) {
            o.sessionId = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(orderSeq);
            sessions.put(o.sessionId, o);
            r.addProperty("session_id", o.sessionId);
        }
        return r;
    }

    /** A failed order reply: status 1, always shop_status, order_items "" and (online) session_id "". */
    private static JsonObject orderFail(String msg, int shopStatus, boolean online) {
        JsonObject r = reply(1, msg);
        r.addProperty("shop_status", shopStatus);
        r.addProperty("order_items", "");
        if (online) r.addProperty("session_id", "");
        return r;
    }

    private JsonObject checkSession(JsonObject req) {
        String sid = str(req, "session_id");
        if (!sessions.containsKey(sid)) return reply(1, "Unknown payment session.");
        if (!paidSessions.contains(sid)) return reply(1, "Payment not received.");
        return reply(0, "Payment received. Your order " + sessions.get(sid).row.get("order_code").getAsString() + " is confirmed.");
    }

    private JsonObject custOrders(JsonObject req) {
        String email = str(req, "customer_email");
        Set<String> family = family(str(req, "vendor_id"));
        JsonArray list = new JsonArray();
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order o = orders.get(i);
            if (!email.isEmpty() && o.email.equalsIgnoreCase(email) && family.contains(o.vendorId)) list.add(o.row.deepCopy());
        }
        JsonObject d = new JsonObject();
        d.add("orders", list);
        JsonObject r = list.size() == 0 ? reply(1, "No orders found.") : reply(0, "Success");
        r.add("data", d);
        return r;
    }

    private JsonObject orderReceived(JsonObject req) {
        Set<String> family = family(str(req, "vendor_id"));
        for (Order o : orders) {
            if (family.contains(o.vendorId) && str(o.row, "order_id").equals(str(req, "order_id"))
                    && str(o.row, "order_code").equals(str(req, "order_code"))) {
                if (str(o.row, "order_confirm_button").isEmpty()) return reply(1, "This order cannot be marked received.");
                o.row.addProperty("order_status", "Received");
                o.row.addProperty("order_confirm_button", "");
                return reply(0, "Thank you for confirming that order " + str(o.row, "order_code") + " was received.");
            }
        }
        return reply(1, "Order not found.");
    }

    private JsonObject loyaltyPoints(JsonObject req) {
        JsonObject v = vendor(str(req, "vendor_id"));
        if (v == null) return reply(1, "Unknown vendor.");
        String email = str(req, "customerEmail");
        JsonObject points = v.has("loyalty_points") ? v.getAsJsonObject("loyalty_points") : new JsonObject();
        if (email.isEmpty() || !points.has(email)) return reply(1, "No loyalty points found for this customer.");
        int p = points.get(email).getAsInt();
        JsonObject r = reply(0, "You have " + p + " loyalty points.");
        r.addProperty("customer_loyalty_points", String.valueOf(p));
        return r;
    }

    private JsonObject accessCode(JsonObject req) {
        JsonObject v = vendor(str(req, "vendor_id"));
        if (v == null) return reply(1, "Unknown vendor.");
        String code = str(v, "access_code");
        if (!code.isEmpty() && code.equals(str(req, "access_code"))) return reply(0, "Access granted.");
        return reply(1, "Invalid access code.");
    }

    // ---- data helpers ----

    private JsonObject vendor(String id) {
        JsonObject vendors = data.getAsJsonObject("vendors");
        return vendors != null && vendors.has(id) ? vendors.getAsJsonObject(id) : null;
    }

    /** This vendor id and the ids of its outlets (getCustOrders and custOrderReceived send the app's vendor_id). */
    private Set<String> family(String id) {
        Set<String> ids = new HashSet<>();
        ids.add(id);
        JsonObject v = vendor(id);
        if (v != null) for (JsonElement e : array(v, "outlets")) ids.add(e.getAsString());
        return ids;
    }

    /** default_settings overlaid with the vendor's own settings, all as strings. */
    private JsonObject settings(JsonObject v) {
        JsonObject s = new JsonObject();
        for (JsonObject src : new JsonObject[]{data.getAsJsonObject("default_settings"), v.getAsJsonObject("settings")}) {
            if (src == null) continue;
            for (Map.Entry<String, JsonElement> e : src.entrySet()) s.add(e.getKey(), strings(e.getValue()));
        }
        return s;
    }

    private String setting(JsonObject v, String key) {
        return str(settings(v), key);
    }

    /** The "data" of app_initialize (single vendor) and initialize. */
    private JsonObject vendorData(JsonObject v) {
        JsonObject d = settings(v);
        d.add("cities", strings(array(v, "cities")));
        if ("1".equals(str(d, "pickup_points_enabled"))) d.add("pickup_points", strings(array(v, "pickup_points")));
        addPaymentUrl(d);
        return d;
    }

    private void addPaymentUrl(JsonObject d) {
        if ("1".equals(str(d, "payment_gateway"))) {
            String url = "http://127.0.0.1:" + port + "/pay";
            d.addProperty("pu", Base64.getEncoder().encodeToString(url.getBytes(StandardCharsets.UTF_8)));
        }
    }

    private String imageUrl(String path) {
        return path.isEmpty() || path.startsWith("http") ? path : "http://127.0.0.1:" + port + "/" + path;
    }

    private JsonObject findItem(JsonObject v, String itemId) {
        for (JsonElement c : array(v, "categories")) {
            for (JsonElement i : array(c.getAsJsonObject(), "items")) {
                if (str(i.getAsJsonObject(), "item_id").equals(itemId)) return i.getAsJsonObject();
            }
        }
        return null;
    }

    /** The field `want` of the entry in `list` whose `key` equals `value`, or null. */
    private static String findName(JsonArray list, String key, String value, String want) {
        for (JsonElement e : list) {
            if (str(e.getAsJsonObject(), key).equals(value)) return str(e.getAsJsonObject(), want);
        }
        return null;
    }

    private boolean tooOld(String version) {
        String min = str(data, "min_app_version");
        if (version.isEmpty() || min.isEmpty()) return false;
        String[] a = version.split("\\."), b = min.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? parseIntOr(a[i]) : 0, y = i < b.length ? parseIntOr(b[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    private static int parseIntOr(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D.*", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double haversineKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- JSON helpers ----

    private static JsonObject reply(int code, String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("status_code", code);
        r.addProperty("status_msg", msg);
        return r;
    }

    /** The value as text: "" when absent or null. */
    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** The value as a number: 0 when absent or "". */
    private static double num(JsonObject o, String key) {
        String s = str(o, key).trim();
        return s.isEmpty() ? 0 : Double.parseDouble(s);
    }

    private static JsonArray array(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    /** A copy with every number, boolean and null turned into a JSON string, as the app reads them. */
    private static JsonElement strings(JsonElement e) {
        if (e == null || e.isJsonNull()) return new JsonPrimitive("");
        if (e.isJsonPrimitive()) return new JsonPrimitive(e.getAsString());
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(strings(x));
            return a;
        }
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) o.add(en.getKey(), strings(en.getValue()));
        return o;
    }

    private static String fmt(double d) {
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(d);
    }
}
