// Stand-in for the app's own server: its REST API, WebSocket, position reports and OTA config, in memory, on one port.
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoWSD;

public class FamilyServer extends NanoWSD {

    static final String CONFIG_FILE = "stubs/server/config.json";
    static final String[] NOTIFICATION_TYPES = {"alarm", "geofenceEnter", "geofenceExit", "deviceOnline",
            "deviceOffline", "deviceUnknown", "deviceOverspeed"};
    static final long ONLINE_TIMEOUT = 60 * 60 * 1000L;
    static final Pattern CIRCLE = Pattern.compile("CIRCLE\\s*\\(\\s*(\\S+)\\s+(\\S+)\\s*,\\s*(\\S+)\\s*\\)");

    public static class Account {
        public long id;
        public String name;
        public String email;
        public String phone;
        public double latitude;
        public double longitude;
        public int zoom = 2;
        String password;
        final List<Long> notificationIds = new ArrayList<>();
    }

    public static class Device {
        public long id;
        public String name;
        public String uniqueId;
        public String status = "offline";
        public Date lastUpdate;
        public String category;
        public String phone;
        public long positionId;
        long ownerId;
        final Set<Long> viewers = new HashSet<>();
        final Set<Long> geofenceIds = new HashSet<>();
        final Set<Long> notificationIds = new HashSet<>();
    }

    public static class Position {
        public long id;
        public long deviceId;
        public double latitude;
        public double longitude;
        public double speed;
        public double course;
        public double altitude;
        public double accuracy;
        public String protocol = "osmand";
        public Date deviceTime;
        public Date fixTime;
        public Date serverTime;
        public String address;
        public Map<String, Object> attributes = new LinkedHashMap<>();
    }

    public static class Geofence {
        public long id;
        public String name;
        public String area;
        long ownerId;
        double lat, lon, radius;
    }

    public static class Notification {
        public long id;
        public String type;
    }

    public static class Event {
        public long id;
        public String type;
        public long deviceId;
        public long positionId;
        public long geofenceId;
        public Date serverTime;
        public Map<String, Object> attributes = new LinkedHashMap<>();
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private long lastId;
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<Long, Device> devices = new LinkedHashMap<>();
    private final Map<Long, Position> positions = new HashMap<>();
    private final Map<Long, Geofence> geofences = new LinkedHashMap<>();
    private final Map<Long, Notification> notifications = new HashMap<>();
    private final List<Event> events = new ArrayList<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();

    public FamilyServer(int port) {
        super(port);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        mapper.setDateFormat(format);
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    // No read timeout: WebSockets stay open while idle.
    @Override
    public void start() throws IOException {
        start(0, true);
    }

    public static void main(String[] args) throws IOException {
        FamilyServer server = new FamilyServer(args.length > 0 ? Integer.parseInt(args[0]) : 8082);
        server.start(0, false);
        System.out.println("FamilyServer listening on port " + server.getListeningPort());
    }

    class Socket extends WebSocket {
        final long userId;

        Socket(IHTTPSession handshake, long userId) {
            super(handshake);
            this.userId = userId;
        }

        @Override
        protected void onOpen() {
            synchronized (FamilyServer.this) {
                sockets.add(this);
                List<Position> latest = new ArrayList<>();
                for (Device device : visibleDevices(userId)) {
                    if (positions.containsKey(device.positionId)) {
                        latest.add(positions.get(device.positionId));
                    }
                }
                // The app has the devices already: their positions come first, so it can centre on its own.
                sendList(this, "positions", latest);
                sendList(this, "devices", visibleDevices(userId));
            }
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            sockets.remove(this);
        }

        @Override
        protected void onMessage(WebSocketFrame message) {
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException exception) {
            sockets.remove(this);
        }
    }

    private void sendList(Socket socket, String key, Object list) {
        try {
            socket.send(mapper.writeValueAsString(Collections.singletonMap(key, list)));
        } catch (IOException e) {
            sockets.remove(socket);
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (isWebsocketRequested(session)) {
            if (!path(session).equals("/api/socket")) {
                return status(Response.Status.NOT_FOUND);
            }
            synchronized (this) {
                if (account(session) == null) {
                    return status(Response.Status.UNAUTHORIZED);
                }
            }
        }
        return super.serve(session);
    }

    @Override
    protected synchronized WebSocket openWebSocket(IHTTPSession session) {
        return new Socket(session, account(session).id);
    }

    @Override
    protected synchronized Response serveHttp(IHTTPSession session) {
        try {
            return handle(session, path(session), session.getMethod(), body(session));
        } catch (IOException | RuntimeException e) {
            return status(Response.Status.BAD_REQUEST);
        }
    }

    private static String path(IHTTPSession session) {
        // A request through a proxy names the whole URL (absolute form).
        String path = session.getUri().replaceFirst("^https?://[^/]+", "");
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    private static String body(IHTTPSession session) throws IOException {
        String length = session.getHeaders().get("content-length");
        byte[] data = new byte[length == null ? 0 : Integer.parseInt(length.trim())];
        new DataInputStream(session.getInputStream()).readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    private Response handle(IHTTPSession session, String path, Method method, String body) throws IOException {
        Map<String, List<String>> params = new HashMap<>(session.getParameters());
        if (path.equals("/config")) {
            return config();
        }
        if (path.equals("/")) {
            params.putAll(decodeParameters(body));
            return report(params);
        }
        if (path.equals("/api/onboard") && method == Method.POST) {
            return onboard(mapper.readTree(body));
        }
        if (path.equals("/api/session") && method == Method.POST) {
            Map<String, List<String>> form = decodeParameters(body);
            Account account = findAccount(first(form, "email"), first(form, "password"));
            if (account == null) {
                return status(Response.Status.UNAUTHORIZED);
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            sessions.put(token, account.id);
            Response response = json(account);
            response.addHeader("Set-Cookie", "JSESSIONID=" + token + "; Path=/");
            return response;
        }
        if (path.equals("/api/session") && method == Method.DELETE) {
            // Ends every session of the caller, named by its cookie or by HTTP Basic.
            Account caller = account(session);
            if (caller != null) {
                sessions.values().removeIf(id -> id == caller.id);
            }
            return status(Response.Status.NO_CONTENT);
        }
        Account user = account(session);
        if (user == null) {
            return status(Response.Status.UNAUTHORIZED);
        }
        String[] parts = path.split("/");
        String deviceParam = first(params, "deviceId");
        switch (parts.length > 2 ? parts[2] : "") {
            case "devices":
                if (method == Method.GET) {
                    return json(visibleDevices(user.id));
                } else if (method == Method.POST) {
                    return addDevice(user, mapper.readTree(body));
                } else if (method == Method.DELETE && parts.length > 3) {
                    Device device = devices.get(Long.parseLong(parts[3]));
                    if (device != null && device.ownerId == user.id) {
                        devices.remove(device.id);
                    } else if (device != null) {
                        device.viewers.remove(user.id);
                    }
                    return status(Response.Status.NO_CONTENT);
                }
                break;
            case "geofences":
                if (method == Method.GET) {
                    List<Geofence> list = new ArrayList<>();
                    for (Geofence geofence : geofences.values()) {
                        if (deviceParam == null ? geofence.ownerId == user.id
                                : device(deviceParam).geofenceIds.contains(geofence.id)) {
                            list.add(geofence);
                        }
                    }
                    return json(list);
                } else if (method == Method.POST) {
                    return addGeofence(user, mapper.readTree(body));
                }
                break;
            case "notifications":
                List<Notification> list = new ArrayList<>();
                for (long id : deviceParam == null ? user.notificationIds : device(deviceParam).notificationIds) {
                    list.add(notifications.get(id));
                }
                return json(list);
            case "permissions":
                JsonNode link = mapper.readTree(body);
                Device device = device(link.path("deviceId").asText());
                Set<Long> ids = link.has("geofenceId") ? device.geofenceIds : device.notificationIds;
                long id = link.has("geofenceId") ? link.path("geofenceId").asLong() : link.path("notificationId").asLong();
                if (method == Method.POST) {
                    ids.add(id);
                } else {
                    ids.remove(id);
                }
                return status(Response.Status.NO_CONTENT);
            case "share":
                if (method == Method.GET && parts.length > 3) {
                    List<Map<String, String>> shares = new ArrayList<>();
                    for (long viewer : device(parts[3]).viewers) {
                        shares.add(Collections.singletonMap("phone", accounts.get(viewer).phone));
                    }
                    return json(shares);
                }
                Map<String, String> share = shareBody(session, body);
                Device shared = device(share.get("deviceId"));
                Account other = findAccount(share.get("phone"), null);
                if (other == null) {
                    return status(Response.Status.BAD_REQUEST);
                }
                if (method == Method.POST) {
                    shared.viewers.add(other.id);
                    push(shared, positions.get(shared.positionId));
                } else {
                    shared.viewers.remove(other.id);
                }
                return status(Response.Status.NO_CONTENT);
            case "reports":
                return json(events(user, params));
        }
        return status(Response.Status.NOT_FOUND);
    }

    private Response config() throws IOException {
        File file = new File(CONFIG_FILE);
        ObjectNode config = file.exists() ? (ObjectNode) mapper.readTree(file) : mapper.createObjectNode().put("tar", "all");
        config.put("ssl", "http://");
        config.put("ip", "127.0.0.1");
        config.put("port", String.valueOf(getListeningPort()));
        return json(config);
    }

    private Response onboard(JsonNode body) throws IOException {
        String phone = body.path("phone").asText();
        if (findAccount(phone, null) != null || findAccount(body.path("email").asText(), null) != null) {
            return status(Response.Status.CONFLICT);
        }
        Account account = new Account();
        account.id = ++lastId;
        account.name = body.path("name").asText();
        account.email = body.path("email").asText();
        account.password = body.path("password").asText();
        account.phone = phone;
        accounts.put(account.id, account);
        for (String type : NOTIFICATION_TYPES) {
            Notification notification = new Notification();
            notification.id = ++lastId;
            notification.type = type;
            notifications.put(notification.id, notification);
            account.notificationIds.add(notification.id);
        }
        if (deviceByUniqueId(phone) == null) {
            Device device = new Device();
            device.id = ++lastId;
            device.name = account.name;
            device.uniqueId = phone;
            device.phone = phone;
            device.category = "person";
            device.ownerId = account.id;
            devices.put(device.id, device);
        }
        return json(account);
    }

    private Response addDevice(Account user, JsonNode body) throws IOException {
        String uniqueId = body.path("uniqueId").asText();
        if (uniqueId.isEmpty() || deviceByUniqueId(uniqueId) != null) {
            return status(Response.Status.BAD_REQUEST);
        }
        Device device = new Device();
        device.id = ++lastId;
        device.name = body.path("name").asText();
        device.uniqueId = uniqueId;
        device.category = body.path("category").asText(null);
        device.phone = body.path("phone").asText(null);
        device.ownerId = user.id;
        devices.put(device.id, device);
        push(device, null);
        return json(device);
    }

    private Response addGeofence(Account user, JsonNode body) throws IOException {
        Matcher circle = CIRCLE.matcher(body.path("area").asText());
        if (!circle.matches()) {
            return status(Response.Status.BAD_REQUEST);
        }
        Geofence geofence = new Geofence();
        geofence.id = ++lastId;
        geofence.name = body.path("name").asText();
        geofence.area = body.path("area").asText();
        geofence.ownerId = user.id;
        geofence.lat = Double.parseDouble(circle.group(1));
        geofence.lon = Double.parseDouble(circle.group(2));
        geofence.radius = Double.parseDouble(circle.group(3));
        geofences.put(geofence.id, geofence);
        return json(geofence);
    }

    // The share calls send JSON; the Retrofit one sends a form.
    private Map<String, String> shareBody(IHTTPSession session, String body) throws IOException {
        Map<String, String> share = new HashMap<>();
        if (body.trim().startsWith("{")) {
            JsonNode node = mapper.readTree(body);
            share.put("deviceId", node.path("deviceId").asText());
            share.put("phone", node.path("phone").asText());
        } else {
            Map<String, List<String>> form = decodeParameters(body);
            share.put("deviceId", first(form, "deviceId"));
            share.put("phone", first(form, "phone"));
        }
        return share;
    }

    private List<Event> events(Account user, Map<String, List<String>> params) {
        List<String> deviceIds = params.get("deviceId");
        List<String> types = params.get("type");
        Date from = time(first(params, "from"), null);
        Date to = time(first(params, "to"), null);
        List<Event> list = new ArrayList<>();
        for (Event event : events) {
            Device device = devices.get(event.deviceId);
            if (device != null && visibleDevices(user.id).contains(device)
                    && (deviceIds == null || deviceIds.contains(String.valueOf(event.deviceId)))
                    && (types == null || types.contains(event.type) || types.contains("allEvents"))
                    && (from == null || !event.serverTime.before(from))
                    && (to == null || !event.serverTime.after(to))) {
                list.add(event);
            }
        }
        return list;
    }

    // A position report: /?id=<uniqueId>&lat=..&lon=..&timestamp=..&speed=..&bearing=..&altitude=..&accuracy=..&batt=..&<attribute>=..
    private Response report(Map<String, List<String>> params) {
        String uniqueId = first(params, "id") != null ? first(params, "id") : first(params, "deviceid");
        Device device = deviceByUniqueId(uniqueId);
        if (device == null) {
            return status(Response.Status.BAD_REQUEST);
        }
        Position position = new Position();
        position.id = ++lastId;
        position.deviceId = device.id;
        position.serverTime = new Date();
        position.deviceTime = time(first(params, "timestamp"), position.serverTime);
        position.fixTime = position.deviceTime;
        for (String key : params.keySet()) {
            String value = first(params, key);
            switch (key) {
                case "id": case "deviceid": case "timestamp":
                    break;
                case "lat": position.latitude = Double.parseDouble(value); break;
                case "lon": position.longitude = Double.parseDouble(value); break;
                case "speed": position.speed = Double.parseDouble(value); break;
                case "bearing": position.course = Double.parseDouble(value); break;
                case "altitude": position.altitude = Double.parseDouble(value); break;
                case "accuracy": position.accuracy = Double.parseDouble(value); break;
                case "batt": position.attributes.put("batteryLevel", Double.parseDouble(value)); break;
                default: position.attributes.put(key, attribute(value));
            }
        }
        Position last = positions.get(device.positionId);
        double total = last == null ? 0 : (Double) last.attributes.get("totalDistance")
                + haversine(last.latitude, last.longitude, position.latitude, position.longitude);
        position.attributes.put("totalDistance", total);
        position.attributes.put("motion", position.speed > 0);
        positions.put(position.id, position);
        device.positionId = position.id;
        device.status = "online";
        device.lastUpdate = position.serverTime;
        if (position.attributes.containsKey("alarm")) {
            event("alarm", position, 0).attributes.put("alarm", position.attributes.get("alarm"));
        }
        for (long id : device.geofenceIds) {
            Geofence geofence = geofences.get(id);
            if (geofence == null) {
                continue;
            }
            boolean inside = haversine(geofence.lat, geofence.lon, position.latitude, position.longitude) <= geofence.radius;
            boolean was = last != null && haversine(geofence.lat, geofence.lon, last.latitude, last.longitude) <= geofence.radius;
            if (inside != was) {
                event(inside ? "geofenceEnter" : "geofenceExit", position, id);
            }
        }
        push(device, position);
        return status(Response.Status.OK);
    }

    private Event event(String type, Position position, long geofenceId) {
        Event event = new Event();
        event.id = ++lastId;
        event.type = type;
        event.deviceId = position.deviceId;
        event.positionId = position.id;
        event.geofenceId = geofenceId;
        event.serverTime = position.serverTime;
        events.add(event);
        return event;
    }

    private void push(Device device, Position position) {
        for (Socket socket : sockets) {
            if (visibleDevices(socket.userId).contains(device)) {
                sendList(socket, "devices", Collections.singletonList(device));
                if (position != null) {
                    sendList(socket, "positions", Collections.singletonList(position));
                }
            }
        }
    }

    private List<Device> visibleDevices(long userId) {
        List<Device> list = new ArrayList<>();
        for (Device device : devices.values()) {
            if (device.ownerId == userId || device.viewers.contains(userId)) {
                if ("online".equals(device.status)
                        && System.currentTimeMillis() - device.lastUpdate.getTime() > ONLINE_TIMEOUT) {
                    device.status = "unknown";
                }
                list.add(device);
            }
        }
        return list;
    }

    private Device device(String id) {
        Device device = devices.get(Long.parseLong(id.trim()));
        if (device == null) {
            throw new IllegalArgumentException("no device " + id);
        }
        return device;
    }

    private Device deviceByUniqueId(String uniqueId) {
        for (Device device : devices.values()) {
            if (device.uniqueId.equals(uniqueId)) {
                return device;
            }
        }
        return null;
    }

    // With a null password: the account whose email or phone is the given name.
    private Account findAccount(String name, String password) {
        for (Account account : accounts.values()) {
            if (name != null && (name.equals(account.email) || name.equals(account.phone))
                    && (password == null || password.equals(account.password))) {
                return account;
            }
        }
        return null;
    }

    // The session cookie, or HTTP Basic phone:phone.
    private Account account(IHTTPSession session) {
        Long userId = sessions.get(session.getCookies().read("JSESSIONID"));
        if (userId != null) {
            return accounts.get(userId);
        }
        String header = session.getHeaders().get("authorization");
        if (header != null && header.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            return pair.length == 2 ? findAccount(pair[0], pair[1]) : null;
        }
        return null;
    }

    private static String first(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static Object attribute(String value) {
        if (value.equals("true") || value.equals("false")) {
            return Boolean.valueOf(value);
        }
        try {
            return Double.valueOf(value);
        } catch (NumberFormatException e) {
            return value;
        }
    }

    // Seconds or milliseconds since 1970, or ISO-8601 such as 2024-01-31T10:00:00Z.
    private static Date time(String value, Date otherwise) {
        if (value == null) {
            return otherwise;
        }
        try {
            long number = (long) Double.parseDouble(value);
            return new Date(number > 100000000000L ? number : number * 1000);
        } catch (NumberFormatException e) {
            try {
                return Date.from(Instant.parse(value));
            } catch (RuntimeException e2) {
                return otherwise;
            }
        }
    }

    static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private Response json(Object value) throws IOException {
        return newFixedLengthResponse(Response.Status.OK, "application/json", mapper.writeValueAsString(value));
    }

    private static Response status(Response.Status status) {
        return newFixedLengthResponse(status, MIME_PLAINTEXT, "");
    }
}
