/*
 * CaseManagerServer is the small stand-in for the Case Manager REST server, for tests and for the app's start
 * command. It runs in-process on 127.0.0.1 (a free port) and serves the calls the app makes under /mobile/api/
 * (see /work/shared/SERVER-API.md), plus the pages the app fetches directly: the EULA, news thumbnails and the
 * knowledge-base articles.
 *
 * Its state lives in memory and is loaded fresh from casemanager-data.json at every start. Dates in that file are
 * days before now ("created": 10) or, for news expiry, days after now ("expiresIn": 30), so the "days" filters
 * keep working whenever it runs. The API writes dates as yyyy-MM-ddTHH:mm:ss.SSS in UTC, without a zone.
 *
 * Every call except account/login needs the session cookie set by account/login; without it the answer is 401.
 * Paths are matched case-insensitively. GET on PushNotification/RegisterDevice and Sync/LogDeviceData returns what
 * the signed-in user last posted there, so tests can read it back over HTTP.
 */
package casemanager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaseManagerServer {

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private static final DateTimeFormatter ISO_SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final String COOKIE = "CMSESSIONID";
    private static final String[] PROFILE = {"ContactId", "ContactFullName", "Email", "Phone", "Company", "SiteId"};
    private static final int METHOD_MOBILE = 12; // CommunicationMethod of events posted from the app

    private static class Ticket {
        int id, contactId;
        String product, version, status, owner, subject, phone, email;
        LocalDateTime created, modified;
        boolean deleted;
    }

    private static class Event {
        int id, ticketId, method;
        String from, to, subject, body;
        LocalDateTime created, modified;
        boolean isPrivate, deleted;
    }

    private static class ReadState {
        boolean read;
        LocalDateTime modified;
        ReadState(boolean read, LocalDateTime modified) { this.read = read; this.modified = modified; }
    }

    private static class NewsItem {
        int id;
        String title, summary, color;
        LocalDateTime published, expires;
    }

    /** A non-2xx answer with a short JSON message. */
    private static class HttpError extends RuntimeException {
        final int status;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    /** A non-JSON answer (HTML page or image). */
    private static class Raw {
        final String type;
        final byte[] body;
        Raw(String type, byte[] body) { this.type = type; this.body = body; }
    }

    private final HttpServer http;
    private final String origin;
    private LocalDateTime lastStamp;

    private final Map<Integer, JSONObject> users = new LinkedHashMap<>();          // by ContactId
    private final Map<Integer, Ticket> tickets = new LinkedHashMap<>();
    private final Map<Integer, Event> events = new LinkedHashMap<>();
    private final List<NewsItem> news = new ArrayList<>();
    private final List<JSONObject> articles = new ArrayList<>();
    private JSONArray products;
    private JSONObject appSettings;
    private String eula;
    private final Map<String, Integer> sessions = new HashMap<>();                    // token -> ContactId
    private final Map<Integer, Map<Integer, ReadState>> readStatus = new HashMap<>(); // ContactId -> EventId -> state
    private final Map<Integer, Map<Integer, Boolean>> newsRead = new HashMap<>();     // ContactId -> NewsId -> read
    private final Map<Integer, JSONObject> deviceData = new HashMap<>();
    private final Map<Integer, Map<String, JSONObject>> registrations = new HashMap<>(); // by NotificationType

    private CaseManagerServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        origin = "http://127.0.0.1:" + http.getAddress().getPort();
        try (InputStream in = CaseManagerServer.class.getResourceAsStream("casemanager-data.json")) {
            if (in == null) throw new IOException("casemanager-data.json not found next to CaseManagerServer");
            load(new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("casemanager-data.json: " + e.getMessage(), e);
        }
        http.createContext("/", this::handle);
    }

    /** Starts a server on a free port of 127.0.0.1 with a fresh copy of the data file's state. */
    public static CaseManagerServer start() throws IOException {
        CaseManagerServer s = new CaseManagerServer();
        s.http.start();
        return s;
    }

    /** The API base the app appends relative paths such as "account/login" to. */
    public String baseUrl() {
        return origin + "/mobile/api/";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start().baseUrl());
    }

    // ---- loading -------------------------------------------------------------------------------------------

    private void load(JSONObject d) throws JSONException {
        LocalDateTime now = now();
        lastStamp = now;
        JSONArray a = d.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) users.put(a.getJSONObject(i).getInt("ContactId"), a.getJSONObject(i));
        products = d.getJSONArray("products");
        appSettings = d.getJSONObject("appSettings");
        eula = d.getString("eula");
        a = d.getJSONArray("tickets");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Ticket t = new Ticket();
            t.id = o.getInt("id");
            t.contactId = o.getInt("contact");
            t.product = o.getString("product");
            t.version = o.getString("version");
            t.status = o.getString("status");
            t.owner = o.getString("owner");
            t.subject = o.getString("subject");
            t.phone = users.get(t.contactId).getString("Phone");
            t.email = users.get(t.contactId).getString("Email");
            t.created = daysAgo(now, o.getDouble("created"));
            t.modified = daysAgo(now, o.optDouble("modified", o.getDouble("created")));
            t.deleted = o.optBoolean("deleted", false);
            tickets.put(t.id, t);
        }
        a = d.getJSONArray("events");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Event e = new Event();
            e.id = o.getInt("id");
            e.ticketId = o.getInt("ticket");
            e.method = o.getInt("method");
            e.from = o.getString("from");
            e.to = o.getString("to");
            e.subject = o.getString("subject");
            e.body = o.getString("body");
            e.created = daysAgo(now, o.getDouble("created"));
            e.modified = daysAgo(now, o.optDouble("modified", o.getDouble("created")));
            e.isPrivate = o.optBoolean("private", false);
            e.deleted = o.optBoolean("deleted", false);
            events.put(e.id, e);
        }
        JSONObject rs = d.getJSONObject("readStatus");
        for (Iterator<String> it = rs.keys(); it.hasNext(); ) {
            String contact = it.next();
            JSONObject perEvent = rs.getJSONObject(contact);
            for (Iterator<String> ev = perEvent.keys(); ev.hasNext(); ) {
                String key = ev.next();
                Event e = events.get(Integer.parseInt(key));
                if (e == null) throw new JSONException("readStatus names unknown event " + key);
                readsOf(Integer.parseInt(contact)).put(e.id, new ReadState(perEvent.getBoolean(key), e.modified));
            }
        }
        a = d.getJSONArray("news");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            NewsItem n = new NewsItem();
            n.id = o.getInt("id");
            n.title = o.getString("title");
            n.summary = o.getString("summary");
            n.color = o.getString("color");
            n.published = daysAgo(now, o.getDouble("published"));
            n.expires = daysAgo(now, -o.getDouble("expiresIn"));
            news.add(n);
        }
        a = d.getJSONArray("articles");
        for (int i = 0; i < a.length(); i++) articles.add(a.getJSONObject(i));
    }

    // ---- HTTP plumbing -------------------------------------------------------------------------------------

    private synchronized void handle(HttpExchange ex) throws IOException {
        Object answer;
        int status = 200;
        try {
            answer = route(ex);
        } catch (HttpError e) {
            status = e.status;
            answer = "{\"Message\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (JSONException e) {
            status = 400;
            answer = "{\"Message\":" + JSONObject.quote("Bad JSON: " + e.getMessage()) + "}";
        } catch (RuntimeException e) {
            status = 500;
            answer = "{\"Message\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        Raw raw = answer instanceof Raw ? (Raw) answer
                : new Raw("application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("Content-Type", raw.type);
        ex.sendResponseHeaders(status, raw.body.length == 0 ? -1 : raw.body.length);
        ex.getResponseBody().write(raw.body);
        ex.close();
    }

    private Object route(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT);
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        Map<String, List<String>> q = parseForm(ex.getRequestURI().getRawQuery());

        // plain pages, fetched without the session cookie
        if (path.equals("/mobile/eula.html")) return html("End User License Agreement", eula);
        Matcher img = Pattern.compile("/mobile/images/news(\\d+)\\.png").matcher(path);
        if (img.matches()) return thumbnail(Integer.parseInt(img.group(1)));
        if (path.startsWith("/mobile/kb/")) {
            JSONObject a = article(path.substring("/mobile/kb/".length()));
            return html(a.getString("title"), a.getString("content"));
        }
        if (!path.startsWith("/mobile/api/")) throw new HttpError(404, "No such page: " + path);
        String call = path.substring("/mobile/api/".length());
        if (call.endsWith("/")) call = call.substring(0, call.length() - 1);

        if (call.equals("account/login")) {
            expect(method, "POST");
            return login(ex, q);
        }
        JSONObject user = sessionUser(ex);
        int me = user.getInt("ContactId");
        switch (call) {
            case "sync/getmobilenewsfeed": expect(method, "GET"); return newsFeed(me);
            case "sync/gettickets": expect(method, "GET"); return getTickets(me, since(q), days(q));
            case "sync/getticketevents": expect(method, "GET"); return getTicketEvents(me, since(q), days(q));
            case "sync/geteventreadstatus": expect(method, "GET"); return getEventReadStatus(me, since(q));
            case "sync/getvisibletickets": expect(method, "GET"); return getVisibleTickets(me, days(q));
            case "sync/getfullticketsbyids": expect(method, "GET"); return getFullTickets(me, q);
            case "sync/getproducts": expect(method, "GET"); return products;
            case "sync/getappsettings": expect(method, "GET"); return appSettings();
            case "events/getsnippet": expect(method, "GET"); return snippet(me, q);
            case "events/getdetails": expect(method, "GET"); return details(me, q);
            case "events/markevents": expect(method, "POST"); return markEvents(me, jsonBody(ex));
            case "events/postevent": expect(method, "POST"); return postEvent(user, jsonBody(ex));
            case "tickets/postticket": expect(method, "POST"); return postTicket(user, jsonBody(ex));
            case "news/marknews": expect(method, "POST"); return markNews(me, jsonBody(ex));
            case "pushnotification/registerdevice": return registerDevice(me, method, ex);
            case "sync/logdevicedata": return logDeviceData(me, method, ex);
            case "search/index": expect(method, "GET"); return search(q);
            case "search/getresultitembypath": expect(method, "GET"); return resultItem(q);
            default: throw new HttpError(404, "No such API call: " + call);
        }
    }

    private static void expect(String method, String wanted) {
        if (!method.equals(wanted)) throw new HttpError(405, "Use " + wanted);
    }

    private JSONObject sessionUser(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList())) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1])) {
                    return users.get(sessions.get(kv[1]));
                }
            }
        }
        throw new HttpError(401, "Not signed in");
    }

    /** Parses a query string or form body; "ids[]" is taken as "ids" and repeated keys collect all values. */
    private static Map<String, List<String>> parseForm(String raw) {
        Map<String, List<String>> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            String key = decode(kv[0]).toLowerCase(Locale.ROOT);
            if (key.endsWith("[]")) key = key.substring(0, key.length() - 2);
            m.computeIfAbsent(key, k -> new ArrayList<>())
                    .add(kv.length > 1 ? decode(kv[1]) : "");
        }
        return m;
    }

    private static String param(Map<String, List<String>> q, String name) {
        List<String> v = q.get(name.toLowerCase(Locale.ROOT));
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /** The request body as text: UTF-8, or ISO-8859-1 when it isn't valid UTF-8 (loopj's StringEntity default). */
    private static String body(HttpExchange ex) throws IOException {
        byte[] bytes = readAll(ex.getRequestBody());
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    private static JSONObject jsonBody(HttpExchange ex) throws IOException, JSONException {
        String text = body(ex).trim();
        if (text.isEmpty()) throw new HttpError(400, "Empty body, JSON expected");
        return new JSONObject(text);
    }

    private static Raw html(String title, String content) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head><body>" + content + "</body></html>";
        return new Raw("text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    // ---- account and device --------------------------------------------------------------------------------

    /** Form fields Username and Password (application/x-www-form-urlencoded, as loopj's RequestParams post). */
    private JSONObject login(HttpExchange ex, Map<String, List<String>> q) throws IOException, JSONException {
        Map<String, List<String>> form = new HashMap<>(q);
        form.putAll(parseForm(body(ex)));
        String username = param(form, "Username"), password = param(form, "Password");
        JSONObject r = new JSONObject();
        for (JSONObject u : users.values()) {
            if (u.getString("username").equalsIgnoreCase(username) && u.getString("password").equals(password)) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, u.getInt("ContactId"));
                ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/; HttpOnly");
                r.put("Login", 1);
                r.put("Support", u.getInt("Support"));
                for (String k : PROFILE) r.put(k, u.get(k));
                r.put("EulaURL", eulaUrl());
                return r;
            }
        }
        r.put("Login", 0);
        r.put("Message", "Invalid username or password");
        return r;
    }

    private Object registerDevice(int me, String method, HttpExchange ex) throws IOException, JSONException {
        Map<String, JSONObject> mine = registrations.computeIfAbsent(me, k -> new LinkedHashMap<>());
        if (method.equals("GET")) {
            JSONArray a = new JSONArray();
            for (JSONObject o : mine.values()) a.put(o);
            return new JSONObject().put("Registrations", a);
        }
        expect(method, "POST");
        JSONObject o = jsonBody(ex);
        if (!o.has("NotificationType") || !o.has("DeviceId")) throw new HttpError(400, "DeviceId and NotificationType needed");
        mine.put(o.getString("NotificationType"), o);
        return new JSONObject().put("Success", true);
    }

    private Object logDeviceData(int me, String method, HttpExchange ex) throws IOException, JSONException {
        if (method.equals("GET")) {
            return new JSONObject().put("DataDictionary", deviceData.containsKey(me) ? deviceData.get(me) : JSONObject.NULL);
        }
        expect(method, "POST");
        JSONObject data = jsonBody(ex).optJSONObject("DataDictionary");
        if (data == null) throw new HttpError(400, "DataDictionary needed");
        deviceData.put(me, data);
        return new JSONObject().put("Success", true);
    }

    private String eulaUrl() {
        return origin + "/mobile/eula.html";
    }

    private JSONObject appSettings() throws JSONException {
        JSONObject r = new JSONObject(appSettings.toString());
        r.put("EulaURL", eulaUrl());
        return r;
    }

    // ---- tickets and events --------------------------------------------------------------------------------

    private boolean mine(Ticket t, int me) {
        return t != null && t.contactId == me && !t.deleted;
    }

    /** The event as the user may see it: on one of the user's live tickets, not private, not deleted. */
    private Event visibleEvent(int me, Map<String, List<String>> q) {
        Event e = events.get(intOf(param(q, "id"), "id"));
        if (e == null || e.isPrivate || e.deleted || !mine(tickets.get(e.ticketId), me)) {
            throw new HttpError(404, "No such event");
        }
        return e;
    }

    private static boolean inWindow(Ticket t, Integer days) {
        if (days == null || days <= 0) return true;
        LocalDateTime cutoff = now().minusDays(days);
        return !t.created.isBefore(cutoff) || !t.modified.isBefore(cutoff);
    }

    private static boolean after(LocalDateTime date, LocalDateTime since) {
        return since == null || date.isAfter(since);
    }

    private JSONArray getTickets(int me, LocalDateTime since, Integer days) throws JSONException {
        JSONArray a = new JSONArray();
        for (Ticket t : tickets.values()) {
            // deleted tickets are listed too, flagged, so the app drops its copy
            if (t.contactId == me && after(t.modified, since) && inWindow(t, days)) a.put(ticketJson(t));
        }
        return a;
    }

    private JSONArray getTicketEvents(int me, LocalDateTime since, Integer days) throws JSONException {
        JSONArray a = new JSONArray();
        for (Event e : events.values()) {
            Ticket t = tickets.get(e.ticketId);
            // private and deleted events are listed flagged; the app removes them
            if (mine(t, me) && inWindow(t, days) && after(e.modified, since)) a.put(eventJson(e, me));
        }
        return a;
    }

    private JSONArray getEventReadStatus(int me, LocalDateTime since) throws JSONException {
        JSONArray a = new JSONArray();
        for (Map.Entry<Integer, ReadState> s : readsOf(me).entrySet()) {
            Event e = events.get(s.getKey());
            if (e.isPrivate || e.deleted || !mine(tickets.get(e.ticketId), me) || !after(s.getValue().modified, since)) continue;
            a.put(new JSONObject().put("EventId", e.id).put("IsRead", s.getValue().read)
                    .put("ModifiedDate", ISO.format(s.getValue().modified)));
        }
        return a;
    }

    private JSONArray getVisibleTickets(int me, Integer days) {
        JSONArray a = new JSONArray();
        for (Ticket t : tickets.values()) if (mine(t, me) && inWindow(t, days)) a.put(t.id);
        return a;
    }

    private JSONObject getFullTickets(int me, Map<String, List<String>> q) throws JSONException {
        JSONArray ts = new JSONArray(), es = new JSONArray();
        for (String value : q.getOrDefault("ids", Collections.<String>emptyList())) {
            for (String id : value.split(",")) {
                if (id.trim().isEmpty()) continue;
                Ticket t = tickets.get(intOf(id.trim(), "ids"));
                if (!mine(t, me)) continue;
                ts.put(ticketJson(t));
                for (Event e : events.values()) if (e.ticketId == t.id) es.put(eventJson(e, me));
            }
        }
        return new JSONObject().put("Tickets", ts).put("TicketEvents", es);
    }

    private JSONObject ticketJson(Ticket t) throws JSONException {
        JSONObject u = users.get(t.contactId);
        return new JSONObject()
                .put("TicketId", t.id).put("TicketIsDeleted", t.deleted)
                .put("TicketCreateDate", ISO.format(t.created)).put("TicketModifiedDate", ISO.format(t.modified))
                .put("ContactId", t.contactId).put("ContactName", u.getString("ContactFullName"))
                .put("SiteId", u.getString("SiteId")).put("SiteName", u.getString("SiteName"))
                .put("Email", t.email).put("Phone", t.phone)
                .put("Product", t.product).put("Version", t.version).put("Status", t.status)
                .put("CaseOwner", t.owner).put("TicketSubject", t.subject);
    }

    private JSONObject eventJson(Event e, int me) throws JSONException {
        ReadState s = readsOf(me).get(e.id);
        return new JSONObject()
                .put("EventId", e.id).put("TicketId", e.ticketId)
                .put("IsEventDeleted", e.deleted).put("IsPrivate", e.isPrivate)
                .put("EventCreateDate", ISO.format(e.created)).put("EventModifiedDate", ISO.format(e.modified))
                .put("From", e.from).put("To", e.to).put("EventSubject", e.subject)
                .put("IsRead", s != null && s.read).put("CommunicationMethod", e.method);
    }

    private JSONObject snippet(int me, Map<String, List<String>> q) throws JSONException {
        String text = plainText(visibleEvent(me, q).body);
        if (text.length() > 150) text = text.substring(0, 150).trim() + "...";
        return new JSONObject().put("Snippet", text);
    }

    private JSONObject details(int me, Map<String, List<String>> q) throws JSONException {
        Event e = visibleEvent(me, q);
        return new JSONObject().put("EventID", e.id).put("Body", e.body);
    }

    private JSONObject markEvents(int me, JSONObject body) throws JSONException {
        JSONArray c = body.getJSONArray("Collection");
        int updated = 0;
        for (int i = 0; i < c.length(); i++) {
            JSONObject o = c.getJSONObject(i);
            Event e = events.get(intOf(o.get("EventId"), "EventId"));
            if (e == null || !mine(tickets.get(e.ticketId), me)) continue;
            readsOf(me).put(e.id, new ReadState(truthy(o.opt("IsRead")), stamp()));
            updated++;
        }
        return new JSONObject().put("Success", true).put("Updated", updated);
    }

    private JSONObject postTicket(JSONObject user, JSONObject b) throws JSONException {
        boolean noVersion = b.isNull("VersionId"); // the app sends null for a product without versions
        int productId = intOf(b.opt("ProductId"), "ProductId"), versionId = noVersion ? 0 : intOf(b.opt("VersionId"), "VersionId");
        String subject = b.optString("Subject", "").trim();
        if (subject.isEmpty()) throw new HttpError(400, "Subject needed");
        Ticket t = new Ticket();
        for (int i = 0; i < products.length() && t.version == null; i++) {
            JSONObject p = products.getJSONObject(i);
            if (p.getInt("ProductId") != productId) continue;
            t.product = p.getString("ProductName");
            JSONArray vs = p.getJSONArray("ProductVersions");
            if (noVersion && vs.length() == 0) t.version = "";
            for (int j = 0; j < vs.length(); j++) {
                if (vs.getJSONObject(j).getInt("VersionId") == versionId) t.version = vs.getJSONObject(j).getString("VersionName");
            }
        }
        if (t.version == null) throw new HttpError(400, "Unknown product " + productId + " / version " + versionId);
        t.id = nextId(tickets.keySet());
        t.contactId = user.getInt("ContactId");
        t.status = "Open";
        t.owner = "Unassigned";
        t.subject = subject;
        t.phone = b.optString("Phone", user.getString("Phone"));
        t.email = b.optString("Email", user.getString("Email"));
        t.created = t.modified = stamp();
        tickets.put(t.id, t);
        Event e = addEvent(t, user, "Support", subject, b.optString("Details", ""));
        return new JSONObject().put("TicketId", t.id).put("EventId", e.id);
    }

    private JSONObject postEvent(JSONObject user, JSONObject b) throws JSONException {
        Ticket t = tickets.get(intOf(b.opt("TicketId"), "TicketId"));
        if (!mine(t, user.getInt("ContactId"))) throw new HttpError(404, "No such ticket");
        String subject = b.optString("Subject", "").trim();
        t.modified = stamp();
        Event e = addEvent(t, user, t.owner, subject.isEmpty() ? "RE: " + t.subject : subject, b.optString("Details", ""));
        return new JSONObject().put("TicketId", t.id).put("EventId", e.id);
    }

    /** A new event from the user on the ticket, stamped with the ticket's new modified date; the author has read it. */
    private Event addEvent(Ticket t, JSONObject user, String to, String subject, String body) throws JSONException {
        Event e = new Event();
        e.id = nextId(events.keySet());
        e.ticketId = t.id;
        e.method = METHOD_MOBILE;
        e.from = user.getString("ContactFullName");
        e.to = to;
        e.subject = subject;
        e.body = body;
        e.created = e.modified = t.modified;
        events.put(e.id, e);
        readsOf(t.contactId).put(e.id, new ReadState(true, e.modified));
        return e;
    }

    private Map<Integer, ReadState> readsOf(int contactId) {
        return readStatus.computeIfAbsent(contactId, k -> new LinkedHashMap<>());
    }

    // ---- news ----------------------------------------------------------------------------------------------

    private JSONArray newsFeed(int me) throws JSONException {
        JSONArray a = new JSONArray();
        LocalDateTime now = now();
        Map<Integer, Boolean> read = newsRead.getOrDefault(me, Collections.<Integer, Boolean>emptyMap());
        for (NewsItem n : news) {
            if (n.published.isAfter(now) || !n.expires.isAfter(now)) continue;
            a.put(new JSONObject().put("Id", n.id).put("Title", n.title).put("Summary", n.summary)
                    .put("PublishDate", ISO.format(n.published)).put("ExpiryDate", ISO.format(n.expires))
                    .put("ThumbnailUrl", origin + "/mobile/images/news" + n.id + ".png")
                    .put("IsRead", read.getOrDefault(n.id, false)));
        }
        return a;
    }

    private JSONObject markNews(int me, JSONObject body) throws JSONException {
        JSONArray c = body.getJSONArray("Collection");
        int updated = 0;
        for (int i = 0; i < c.length(); i++) {
            JSONObject o = c.getJSONObject(i);
            int id = intOf(o.get("NewsId"), "NewsId");
            if (news.stream().noneMatch(n -> n.id == id)) continue;
            newsRead.computeIfAbsent(me, k -> new HashMap<>()).put(id, truthy(o.opt("IsRead")));
            updated++;
        }
        return new JSONObject().put("Success", true).put("Updated", updated);
    }

    private Raw thumbnail(int newsId) throws IOException {
        NewsItem n = news.stream().filter(x -> x.id == newsId).findFirst()
                .orElseThrow(() -> new HttpError(404, "No such image"));
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(n.color).getRGB();
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Raw("image/png", out.toByteArray());
    }

    // ---- knowledge-base search -----------------------------------------------------------------------------

    private JSONObject search(Map<String, List<String>> q) throws JSONException {
        String text = param(q, "id") == null ? "" : param(q, "id").trim().toLowerCase(Locale.ROOT);
        String filter = param(q, "filter") == null ? "" : param(q, "filter");
        // The app URL-encodes the filter itself and the HTTP layer encodes it again: undo the extra layer.
        if (filter.indexOf('"') < 0 && (filter.contains("%") || filter.contains("+"))) {
            filter = decode(filter);
        }
        List<String> sources = new ArrayList<>();
        Matcher m = Pattern.compile("\"([^\"]*)\"").matcher(filter);
        while (m.find()) sources.add(m.group(1).trim().toLowerCase(Locale.ROOT));
        if (sources.isEmpty()) {
            for (String s : filter.split("(?i)\\s+OR\\s+")) if (!s.trim().isEmpty()) sources.add(s.trim().toLowerCase(Locale.ROOT));
        }
        JSONArray docs = new JSONArray();
        String[] words = text.split("\\s+");
        for (JSONObject a : articles) {
            String source = a.getString("source");
            if (text.isEmpty() || (!sources.isEmpty() && !sources.contains(source.toLowerCase(Locale.ROOT)))) continue;
            String haystack = (a.getString("title") + " " + plainText(a.getString("content"))).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) all &= haystack.contains(w);
            if (all) {
                docs.put(new JSONObject().put("title", a.getString("title")).put("source", source)
                        .put("path", origin + "/mobile/kb/" + a.getString("path")));
            }
        }
        return new JSONObject().put("response", new JSONObject().put("numFound", docs.length()).put("docs", docs));
    }

    private JSONObject resultItem(Map<String, List<String>> q) throws JSONException {
        String path = param(q, "path");
        if (path == null) throw new HttpError(400, "path needed");
        int i = path.toLowerCase(Locale.ROOT).indexOf("/mobile/kb/");
        JSONObject a = article(i >= 0 ? path.substring(i + "/mobile/kb/".length()) : path);
        return new JSONObject().put("Content", new String(html(a.getString("title"), a.getString("content")).body,
                StandardCharsets.UTF_8));
    }

    private JSONObject article(String path) throws JSONException {
        for (JSONObject a : articles) if (a.getString("path").equalsIgnoreCase(path)) return a;
        throw new HttpError(404, "No such article: " + path);
    }

    // ---- small helpers -------------------------------------------------------------------------------------

    private static LocalDateTime now() {
        return LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MILLIS);
    }

    /** Now, but always later than the previous stamp, so "modified after" never misses a change. */
    private LocalDateTime stamp() {
        LocalDateTime n = now();
        if (!n.isAfter(lastStamp)) n = lastStamp.plus(1, ChronoUnit.MILLIS);
        return lastStamp = n;
    }

    private static LocalDateTime daysAgo(LocalDateTime now, double days) {
        return now.minus(Math.round(days * 86_400_000L), ChronoUnit.MILLIS);
    }

    /** lastmodifieddate: yyyy-MM-ddTHH:mm:ss with optional .SSS (more digits or a zone are ignored). */
    private static LocalDateTime since(Map<String, List<String>> q) {
        String s = param(q, "lastmodifieddate");
        if (s == null || s.trim().isEmpty()) return null;
        s = s.trim();
        try {
            LocalDateTime d = LocalDateTime.parse(s.substring(0, Math.min(19, s.length())), ISO_SECONDS);
            if (s.length() > 20 && s.charAt(19) == '.') {
                String ms = s.substring(20).replaceAll("\\D.*", "");
                ms = (ms + "000").substring(0, 3);
                d = d.plus(Integer.parseInt(ms), ChronoUnit.MILLIS);
            }
            return d;
        } catch (RuntimeException e) {
            throw new HttpError(400, "Bad lastmodifieddate: " + s);
        }
    }

    private static Integer days(Map<String, List<String>> q) {
        String s = param(q, "days");
        return s == null || s.trim().isEmpty() ? null : intOf(s, "days");
    }

    private static int intOf(Object o, String name) {
        if (o instanceof Number) return ((Number) o).intValue();
        try {
            return Integer.parseInt(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            throw new HttpError(400, "Bad or missing " + name + ": " + o);
        }
    }

    /** true, "true", "yes", "1" (any case) count as read; the app sends "true"/"false" and, for news, "YES". */
    private static boolean truthy(Object o) {
        String s = String.valueOf(o).trim().toLowerCase(Locale.ROOT);
        return s.equals("true") || s.equals("yes") || s.equals("1");
    }

    private static int nextId(Iterable<Integer> ids) {
        int max = 0;
        for (int id : ids) max = Math.max(max, id);
        return max + 1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            throw new HttpError(400, "Bad URL encoding: " + s);
        }
    }

    private static String plainText(String html) {
        String s = html.replaceAll("(?is)<(script|style|head)\\b.*?</\\1\\s*>", " ")
                .replaceAll("(?s)<!--.*?-->", " ").replaceAll("<[^>]*>", " ")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
        return s.replaceAll("\\s+", " ").trim();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
