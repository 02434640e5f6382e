// The stand-in for the seller's API server (the shop's PHP endpoints), which can't be had.
// A small HTTP server on localhost that computes every answer from the request's parameters and
// the shop's data file stubs/shop.json, in the shapes the app's screens parse. Tests and the
// launcher start it in-process: ShopServer.start(ShopServer.PORT) ... stop().
package com.telvodor.taobaoshow.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopServer {
    /** The port the app's res/raw/http_config names (SERVER_TYPE_NORMAL=http://localhost:18080/). */
    public static final int PORT = 18080;

    /** The shop's data as loaded from stubs/shop.json; tests may change it before a request. */
    public final JSONObject data;

    private final HttpServer server;
    private final byte[] placeholder;

    private ShopServer(JSONObject data, HttpServer server) throws IOException {
        this.data = data;
        this.server = server;
        // every picture is one solid square, as big as the gallery's 90-pixel thumbnails
        BufferedImage image = new BufferedImage(90, 90, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 90; x++)
            for (int y = 0; y < 90; y++)
                image.setRGB(x, y, 0x6FA8DC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        placeholder = png.toByteArray();
    }

    /** Loads stubs/shop.json (relative to the working directory) and serves it on localhost:port. */
    public static ShopServer start(int port) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get("stubs", "shop.json")), StandardCharsets.UTF_8);
        JSONObject data;
        try {
            data = new JSONObject(text);
        } catch (JSONException e) {
            throw new IOException("stubs/shop.json: " + e.getMessage(), e);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ShopServer shop = new ShopServer(data, http);
        http.createContext("/", shop::handle);
        http.start();
        return shop;
    }

    /** Stops at once and frees the port. */
    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + server.getAddress().getPort());
            if (path.startsWith("/pic/")) {
                send(ex, 200, "image/png", placeholder);
                return;
            }
            if (path.startsWith("/update/")) {
                String ver = version().optString("newest");
                if (path.equals("/update/taobaoshow_" + ver + ".apk"))
                    send(ex, 200, "application/vnd.android.package-archive", updatePackage(ver));
                else
                    send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            JSONObject answer;
            synchronized (this) {
                answer = answer(path.substring(1), p, base);
            }
            if (answer == null)
                send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            else
                send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | RuntimeException e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JSONObject answer(String endpoint, Map<String, String> p, String base) throws JSONException {
        switch (endpoint) {
            case "item.init.php": return init(p, base);
            case "items.hot.get.php": return hot(base);
            case "sellercats.list.php": {
                JSONArray cats = new JSONArray();
                for (JSONObject c : list(data.optJSONArray("categories")))
                    cats.put(new JSONObject().put("cid", c.optLong("cid")).put("parent_cid", c.optLong("parent_cid", 0))
                            .put("name", c.optString("name")));
                return new JSONObject().put("seller_cats", new JSONObject().put("seller_cat", cats));
            }
            case "items.get.php": return itemPage(itemsOfCategory(p.get("cid")), p, base);
            case "items.search.php": {
                String q = p.containsKey("q") ? p.get("q").trim() : "";
                if (!q.isEmpty() && intParam(p, "page_no", 1) <= 1) { // a new search, not its "more" pages
                    JSONObject counts = child(data, "search_counts");
                    counts.put(q, counts.optInt(q) + 1);
                }
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject item : list(data.optJSONArray("items")))
                    if (item.optString("title").toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT)))
                        found.add(item);
                return itemPage(found, p, base);
            }
            case "items.barcode.get.php": {
                JSONArray found = new JSONArray();
                String barcode = p.containsKey("barcode") ? p.get("barcode").trim() : "";
                for (JSONObject item : list(data.optJSONArray("items")))
                    if (!barcode.isEmpty() && barcode.equals(item.optString("barcode")))
                        found.put(brief(item, base));
                if (found.length() == 0)
                    return new JSONObject().put("total_results", 0);
                return new JSONObject().put("items", new JSONObject().put("item", found));
            }
            case "item.get.php": return itemDetail(p.get("num_iid"), base);
            case "item.comment.get.php": {
                String result = p.containsKey("result") ? p.get("result").trim() : "";
                List<JSONObject> rates = new ArrayList<>();
                JSONObject comments = data.optJSONObject("comments");
                for (JSONObject c : list(comments == null ? null : comments.optJSONArray(String.valueOf(p.get("num_iid")))))
                    if (result.isEmpty() || result.equalsIgnoreCase("all") || result.equalsIgnoreCase(c.optString("result")))
                        rates.add(new JSONObject().put("rated_nick", c.optString("rated_nick")).put("created", c.optString("created"))
                                .put("content", c.optString("content")).put("result", c.optString("result")));
                return page(rates, p, "trade_rates", "trade_rate");
            }
            case "keyword.get.php": {
                final JSONObject counts = child(data, "search_counts");
                List<String> names = new ArrayList<>();
                JSONArray hot = data.optJSONArray("hot_keywords");
                for (int i = 0; hot != null && i < hot.length(); i++)
                    names.add(hot.optString(i));
                Collections.sort(names, (a, b) -> counts.optInt(b) - counts.optInt(a)); // stable: ties keep data order
                JSONArray keywords = new JSONArray();
                for (String name : names)
                    keywords.put(new JSONObject().put("name", name));
                return new JSONObject().put("total_results", names.size()).put("keyword_get_response",
                        new JSONObject().put("keywords", new JSONObject().put("keyword", keywords)));
            }
            case "refresh.token.upload.php": {
                String nick = p.getOrDefault("taobao_user_nick", ""), token = p.getOrDefault("access_token", "");
                if (nick.isEmpty() || token.isEmpty())
                    return new JSONObject().put("result", "fail");
                child(data, "tokens").put(nick, new JSONObject().put("access_token", token)
                        .put("refresh_token", p.getOrDefault("refresh_token", "")));
                return new JSONObject().put("result", "success");
            }
            case "user.get.php": {
                String nick = p.getOrDefault("taobao_user_nick", ""), token = p.getOrDefault("access_token", "");
                JSONObject buyer = buyer(nick), uploaded = child(data, "tokens").optJSONObject(nick);
                if (buyer == null || uploaded == null || token.isEmpty() || !token.equals(uploaded.optString("access_token")))
                    return new JSONObject().put("code", 27).put("msg", "Invalid session");
                return new JSONObject().put("user", new JSONObject().put("nick", buyer.optString("nick"))
                        .put("avatar", pic(base, buyer.optString("avatar")))
                        .put("buyer_credit", new JSONObject().put("total_num", buyer.optInt("credit"))));
            }
            case "user.trade.get.php": return trades(p, base);
            default: return null;
        }
    }

    private JSONObject init(Map<String, String> p, String base) throws JSONException {
        JSONObject v = version();
        String newest = v.optString("newest"), softver = p.getOrDefault("softver", "");
        JSONArray channels = data.optJSONArray("scanner_channels");
        boolean scanner = false;
        for (int i = 0; channels != null && i < channels.length(); i++)
            scanner |= channels.optString(i).equals(p.getOrDefault("channelid", "").trim());
        int type = compareVersions(softver, newest) >= 0 ? 0 : compareVersions(softver, v.optString("oldest")) < 0 ? 2 : 1;
        return new JSONObject().put("init_response", new JSONObject()
                .put("have_barcode", scanner ? 1 : 0)
                .put("update_type", type)
                .put("update_method", v.optInt("update_method"))
                .put("update_url", base + "/update/taobaoshow_" + newest + ".apk")
                .put("update_ver", newest)
                .put("update_size", updatePackage(newest).length)
                .put("update_msg", v.optString("update_msg")));
    }

    private JSONObject hot(String base) throws JSONException {
        JSONObject hot = data.optJSONObject("hot") != null ? data.optJSONObject("hot") : new JSONObject();
        int total = 0;
        JSONArray cats = new JSONArray(), pics = new JSONArray();
        for (JSONObject cat : list(hot.optJSONArray("cats"))) {
            JSONArray items = new JSONArray(), ids = cat.optJSONArray("items");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject item = item(ids.optString(i));
                if (item != null)
                    items.put(brief(item, base));
            }
            total += items.length();
            cats.put(new JSONObject().put("catname", cat.optString("catname")).put("items", items));
        }
        for (JSONObject pic : list(hot.optJSONArray("pics")))
            pics.put(new JSONObject().put("pic", pic(base, pic.optString("pic"))).put("cid", pic.optLong("cid"))
                    .put("description", pic.optString("description")));
        total += pics.length();
        return new JSONObject().put("hot_goods_get_response", new JSONObject().put("total_results", total)
                .put("hotcats", new JSONObject().put("hotcat", cats)).put("hotpic", new JSONObject().put("pics", pics)));
    }

    private List<JSONObject> itemsOfCategory(String cidParam) {
        List<String> cids = new ArrayList<>();
        String cid = cidParam == null ? "" : cidParam.trim();
        for (JSONObject c : list(data.optJSONArray("categories")))
            if (String.valueOf(c.optLong("cid")).equals(cid) || String.valueOf(c.optLong("parent_cid")).equals(cid))
                cids.add(String.valueOf(c.optLong("cid")));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject item : list(data.optJSONArray("items")))
            if (cids.contains(String.valueOf(item.optLong("cid"))))
                found.add(item);
        return found;
    }

    private JSONObject itemPage(List<JSONObject> found, Map<String, String> p, String base) throws JSONException {
        if (found.isEmpty())
            return new JSONObject().put("total_results", 0);
        String[] order = p.getOrDefault("order_by", "").split(":");
        if (!order[0].isEmpty()) {
            final String field = order[0];
            Comparator<JSONObject> by = (a, b) -> compareValues(field(a, field), field(b, field));
            Collections.sort(found, order.length > 1 && order[1].equalsIgnoreCase("desc") ? by.reversed() : by);
        }
        List<JSONObject> briefs = new ArrayList<>();
        for (JSONObject item : found)
            briefs.add(brief(item, base));
        return page(briefs, p, "items", "item");
    }

    private JSONObject itemDetail(String numIid, String base) throws JSONException {
        JSONObject item = item(numIid);
        if (item == null)
            return new JSONObject().put("code", 40).put("msg", "Item not found: num_iid=" + numIid);
        JSONArray imgs = new JSONArray(), pics = (JSONArray) field(item, "pics");
        for (int i = 0; pics != null && i < pics.length(); i++)
            imgs.put(new JSONObject().put("url", pic(base, pics.optString(i))));
        JSONObject out = new JSONObject().put("num_iid", item.optLong("num_iid")).put("title", item.optString("title"))
                .put("nick", data.optJSONObject("seller").optString("nick")).put("price", item.optString("price"))
                .put("num", item.optInt("num")).put("pic_url", picUrl(item, base));
        for (String key : new String[] {"freight_payer", "post_fee", "express_fee", "ems_fee", "stuff_status", "location", "desc"})
            out.put(key, field(item, key));
        return new JSONObject().put("item", out.put("item_imgs", new JSONObject().put("item_img", imgs)));
    }

    private JSONObject trades(Map<String, String> p, String base) throws JSONException {
        String nick = p.getOrDefault("buyer_nick", ""), status = p.getOrDefault("status", "").trim();
        String rate = p.getOrDefault("rate_status", "").trim();
        JSONObject buyer = buyer(nick);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject t : list(data.optJSONArray("trades"))) {
            if (buyer == null || !nick.equals(t.optString("buyer_nick")))
                continue;
            if (!status.isEmpty() && !status.equalsIgnoreCase(t.optString("status")))
                continue;
            List<JSONObject> orders = list(t.optJSONArray("orders"));
            boolean unrated = false;
            for (JSONObject o : orders)
                unrated |= !o.optBoolean("buyer_rate");
            if (!rate.isEmpty() && !unrated)
                continue;
            BigDecimal payment = new BigDecimal(t.optString("post_fee", "0.00"));
            JSONArray out = new JSONArray();
            for (JSONObject o : orders) {
                JSONObject item = item(o.optString("num_iid"));
                String title = o.has("title") || item == null ? o.optString("title") : item.optString("title");
                String price = o.has("price") || item == null ? o.optString("price", "0.00") : item.optString("price");
                payment = payment.add(new BigDecimal(price).multiply(BigDecimal.valueOf(o.optInt("num", 1))));
                out.put(new JSONObject().put("num_iid", o.optLong("num_iid")).put("title", title)
                        .put("pic_path", item == null ? "" : picUrl(item, base)).put("price", price).put("num", o.optInt("num", 1))
                        .put("buyer_rate", o.optBoolean("buyer_rate")).put("seller_rate", o.optBoolean("seller_rate"))
                        .put("refund_status", o.optString("refund_status", "NO_REFUND")));
            }
            JSONObject trade = new JSONObject().put("tid", t.optLong("tid"));
            for (String key : new String[] {"created", "pay_time", "end_time", "status"})
                trade.put(key, t.optString(key));
            trade.put("payment", payment.setScale(2, RoundingMode.HALF_UP).toPlainString())
                    .put("post_fee", t.optString("post_fee", "0.00"))
                    .put("seller_nick", data.optJSONObject("seller").optString("nick"))
                    .put("shipping_type", t.optString("shipping_type"));
            JSONObject receiver = buyer.optJSONObject("receiver");
            for (String key : new String[] {"city", "district", "address", "zip", "name", "mobile"}) {
                key = "receiver_" + key;
                trade.put(key, t.has(key) || receiver == null ? t.optString(key) : receiver.optString(key));
            }
            found.add(trade.put("orders", new JSONObject().put("order", out)));
        }
        return page(found, p, "trades", "trade");
    }

    // ---- helpers ----

    /** {"total_results": all, outer: {inner: [the page asked for by page_no / page_size]}}. */
    private static JSONObject page(List<JSONObject> all, Map<String, String> p, String outer, String inner) throws JSONException {
        int size = Math.max(1, intParam(p, "page_size", 20)), no = Math.max(1, intParam(p, "page_no", 1));
        JSONArray slice = new JSONArray();
        for (int i = (no - 1) * size; i < Math.min(all.size(), no * size); i++)
            slice.put(all.get(i));
        return new JSONObject().put("total_results", all.size()).put(outer, new JSONObject().put(inner, slice));
    }

    private JSONObject brief(JSONObject item, String base) throws JSONException {
        return new JSONObject().put("num_iid", item.optLong("num_iid")).put("title", item.optString("title"))
                .put("price", item.optString("price")).put("num", item.optInt("num")).put("pic_url", picUrl(item, base));
    }

    /** An item's own value, else the data's item_defaults value. */
    private Object field(JSONObject item, String key) {
        JSONObject defaults = data.optJSONObject("item_defaults");
        return item.has(key) ? item.opt(key) : defaults == null ? null : defaults.opt(key);
    }

    private String picUrl(JSONObject item, String base) {
        JSONArray pics = (JSONArray) field(item, "pics");
        return pic(base, pics == null || pics.length() == 0 ? "item_" + item.optLong("num_iid") : pics.optString(0));
    }

    private static String pic(String base, String name) {
        return base + "/pic/" + name + ".jpg";
    }

    private JSONObject item(String numIid) {
        for (JSONObject item : list(data.optJSONArray("items")))
            if (String.valueOf(item.optLong("num_iid")).equals(numIid == null ? "" : numIid.trim()))
                return item;
        return null;
    }

    private JSONObject buyer(String nick) {
        for (JSONObject b : list(data.optJSONArray("buyers")))
            if (b.optString("nick").equals(nick))
                return b;
        return null;
    }

    private JSONObject version() {
        return data.optJSONObject("version") != null ? data.optJSONObject("version") : new JSONObject();
    }

    private byte[] updatePackage(String ver) {
        return ("TaobaoShow client " + ver + " for seller " + data.optJSONObject("seller").optString("nick")
                + " (stand-in update package; there is no real apk)\n").getBytes(StandardCharsets.UTF_8);
    }

    /** The object under key, created (and kept in the data) when missing. */
    private static JSONObject child(JSONObject parent, String key) throws JSONException {
        if (parent.optJSONObject(key) == null)
            parent.put(key, new JSONObject());
        return parent.optJSONObject(key);
    }

    private static List<JSONObject> list(JSONArray array) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++)
            if (array.optJSONObject(i) != null)
                out.add(array.optJSONObject(i));
        return out;
    }

    /** Dotted versions compared numerically part by part ("4.10" > "4.9"; missing parts are 0). */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(number(i < x.length ? x[i] : ""), number(i < y.length ? y[i] : ""));
            if (c != 0)
                return c;
        }
        return 0;
    }

    private static long number(String part) {
        String digits = part.replaceAll("^\\D*(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /** Numbers (also numeric strings such as prices) numerically, everything else as text. */
    private static int compareValues(Object a, Object b) {
        String x = a == null ? "" : a.toString(), y = b == null ? "" : b.toString();
        try {
            return Double.compare(Double.parseDouble(x), Double.parseDouble(y));
        } catch (NumberFormatException e) {
            return x.compareTo(y);
        }
    }

    private static int intParam(Map<String, String> p, String key, int fallback) {
        try {
            return Integer.parseInt(p.getOrDefault(key, "").trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> p = new HashMap<>();
        if (query == null)
            return p;
        for (String pair : query.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return p;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
