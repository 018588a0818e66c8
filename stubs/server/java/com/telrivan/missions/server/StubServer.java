/*
 * Stand-in for the app's own API server, which is not part of this repository. It answers every
 * call of the app's network/ApiInterface on loopback, with JSON named as the app's models name it,
 * and does the server's work in memory: the community lookup answers an access code with the
 * community's URL on this server (http://127.0.0.1:PORT/c/<code>/), login checks the user name and
 * password and returns the user's api key, and every other call checks the api token it carries.
 * Missions and their steps come from a data file (stubs/server/data.json by default); answers,
 * mission states, device tokens and crash reports are recorded and readable through the public
 * accessors, so tests can start it on a free port and check what the app sent. Errors are a
 * non-2xx status with a body {"status":0,"message":"..."}, as ErrorResponseModel reads it.
 *
 * Run from the repository root: main [port] [dataFile]; the port defaults to server_port in
 * src/main/res/values/settings.xml, the setting the app's lookup and error-report URLs follow.
 */
package com.telrivan.missions.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The constructor reads the data file once, checks every mission's steps, and gives each user the
 * state none for each mission of its community unless the user's missionStatus entry sets another.
 * Each request goes from handle through route to one handler chosen by path and method. A thrown
 * HttpError becomes its status with a status-0 JSON body, and any other runtime exception becomes
 * 500. Mission calls check the api token against the community, then refuse an unknown or expired
 * mission, before changing the recorded maps under this object's lock. start must run before port,
 * baseUrl or any reply naming the server's address.
 */
public class StubServer {

    /** Mission states as the app's list reads them from "MissionStatus ". */
    public static final String NOT_STARTED = "none";
    public static final String IN_PROGRESS = "In Progress";
    public static final String PENDING = "pending";
    public static final String COMPLETE = "complete";

    /** Written in the data file where the server's own address belongs, e.g. "${server}/media/a.png". */
    private static final String SERVER_TOKEN = "${server}";

    /** The data file main() serves when none is named, relative to the repository root. */
    public static final Path DEFAULT_DATA = Paths.get("stubs", "server", "data.json");
    private static final Path SETTINGS = Paths.get("src", "main", "res", "values", "settings.xml");
    private static final Pattern MEDIA_NAME = Pattern.compile("/media/([A-Za-z0-9_-]+)\\.(png|mp4)");
    private static final Pattern COMMUNITY_PATH = Pattern.compile("/c/([^/]+)(/.*)?");

    private static final Set<String> STEP_KEYS = Set.of("StepID", "Type", "Question", "Attachments ",
            "AnswerOptions", "IsWhy", "ScaleMin", "ScaleMax", "AllowNoRate", "ScaleLabels", "MaxSize",
            "ConditionalLogic");
    private static final Set<String> OPTION_KEYS = Set.of("AnswerID", "AnswerText", "Image",
            "ImageThumbnail ", "IsOther", "IsExclusive ");
    private static final Set<String> ATTACHMENT_KEYS = Set.of("type", "URL", "thumbnail");

    /**
     * One answer of a step as the app sent it: the form or multipart text fields (an array field
     * "key[]" is a list under "key", other fields are strings) and the uploaded files.
     */
    public record StepAnswer(Map<String, Object> fields, List<UploadedFile> files) {
    }

    /**
     * A file part of a multipart upload; field is the part name without a trailing "[]".
     */
    public record UploadedFile(String field, String fileName, String contentType, byte[] bytes) {
    }

    private static final class Community {
        final String code;
        final JsonObject info;
        final Map<String, User> users = new LinkedHashMap<>();
        final Map<Integer, Mission> missions = new LinkedHashMap<>();

        Community(String code, JsonObject info) {
            this.code = code;
            this.info = info;
        }
    }

    private static final class User {
        final String name;
        final String password;
        final String apiKey;
        final String userId;
        final String locale;
        final boolean canPreview;
        final boolean inlineAvatar;
        final Community community;

        User(JsonObject json, Community community) {
            this.name = required(json, "username");
            this.password = required(json, "password");
            this.apiKey = required(json, "apiKey");
            this.userId = required(json, "UserID");
            this.locale = json.has("locale") ? json.get("locale").getAsString() : "en";
            this.canPreview = json.has("canPreview") && json.get("canPreview").getAsBoolean();
            this.inlineAvatar = json.has("inlineAvatar") && json.get("inlineAvatar").getAsBoolean();
            this.community = community;
        }
    }

    private static final class Mission {
        final int id;
        final JsonObject json;
        final LocalDate endDate;
        final Set<Integer> stepIds = new HashSet<>();

        Mission(JsonObject json) {
            this.id = json.get("MissionID").getAsInt();
            this.json = json;
            String end = required(json, "EndDate");
            try {
                this.endDate = LocalDate.parse(end.length() > 10 ? end.substring(0, 10) : end);
            } catch (DateTimeParseException e) {
                throw new IllegalArgumentException("Mission " + id + ": EndDate must start with yyyy-MM-dd: " + end);
            }
        }

        boolean isExpired() {
            return LocalDate.now().isAfter(endDate);
        }
    }

    /** A refusal with its HTTP status and the message the app shows. */
    private static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final String lookupApiKey;
    private final Map<String, Community> communities = new LinkedHashMap<>();
    private final Map<String, User> usersByKey = new HashMap<>();

    // Recorded state, guarded by this object.
    private final Map<String, Map<Integer, String>> statuses = new HashMap<>();
    private final Map<String, Map<Integer, Map<Integer, StepAnswer>>> answers = new HashMap<>();
    private final Map<String, List<String>> deviceTokens = new LinkedHashMap<>();
    private final List<Map<String, String>> errorReports = new ArrayList<>();

    private HttpServer server;
    private ExecutorService executor;
    private volatile int boundPort = -1;
    private boolean verbose;

    /**
     * Loads and checks the data file; start() then serves it.
     */
    public StubServer(Path dataFile) throws IOException {
        JsonObject data;
        try {
            data = JsonParser.parseString(Files.readString(dataFile, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new IOException("Data file " + dataFile + " is not a JSON object: " + e.getMessage(), e);
        }
        lookupApiKey = required(data, "lookupApiKey");
        for (JsonElement communityElement : data.getAsJsonArray("communities")) {
            JsonObject communityJson = communityElement.getAsJsonObject();
            Community community = new Community(required(communityJson, "code"), communityJson);
            if (communities.put(community.code.toLowerCase(Locale.ROOT), community) != null) {
                throw new IllegalArgumentException("Access code used twice: " + community.code);
            }
            for (JsonElement missionElement : communityJson.getAsJsonArray("missions")) {
                Mission mission = new Mission(missionElement.getAsJsonObject());
                checkSteps(mission);
                community.missions.put(mission.id, mission);
            }
            for (JsonElement userElement : communityJson.getAsJsonArray("users")) {
                JsonObject userJson = userElement.getAsJsonObject();
                User user = new User(userJson, community);
                if (statuses.containsKey(user.name) || usersByKey.put(user.apiKey, user) != null) {
                    throw new IllegalArgumentException("User name or api key used twice: " + user.name);
                }
                community.users.put(user.name, user);
                Map<Integer, String> userStatuses = new HashMap<>();
                for (Mission mission : community.missions.values()) {
                    userStatuses.put(mission.id, NOT_STARTED);
                }
                if (userJson.has("missionStatus")) {
                    for (Map.Entry<String, JsonElement> entry : userJson.getAsJsonObject("missionStatus").entrySet()) {
                        int missionId = Integer.parseInt(entry.getKey());
                        if (!community.missions.containsKey(missionId)) {
                            throw new IllegalArgumentException(user.name + " has a state for unknown mission " + missionId);
                        }
                        userStatuses.put(missionId, entry.getValue().getAsString());
                    }
                }
                statuses.put(user.name, userStatuses);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : settingsPort();
        Path dataFile = args.length > 1 ? Paths.get(args[1]) : DEFAULT_DATA;
        StubServer stubServer = new StubServer(dataFile);
        stubServer.verbose = true;
        stubServer.start(port);
        System.out.println("Stand-in server on " + stubServer.baseUrl() + " serving " + dataFile);
        for (Community community : stubServer.communities.values()) {
            System.out.println("  access code " + community.code + " -> " + stubServer.communityUrl(community.code));
        }
        Runtime.getRuntime().addShutdownHook(new Thread(stubServer::stop));
    }

    /**
     * Starts listening on 127.0.0.1; port 0 takes any free port (see port()).
     */
    public synchronized StubServer start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("Already started on port " + port());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        boundPort = server.getAddress().getPort();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /** The port it listens on; after stop() the last one, so recorded URLs stay readable. */
    public int port() {
        if (boundPort < 0) {
            throw new IllegalStateException("Not started");
        }
        return boundPort;
    }

    /** The address the lookup and error-report calls go to, e.g. http://127.0.0.1:8089/. */
    public String baseUrl() {
        return origin() + "/";
    }

    /** The URL the lookup answers for an access code, e.g. http://127.0.0.1:8089/c/RIVER42/. */
    public String communityUrl(String accessCode) {
        return origin() + "/c/" + accessCode + "/";
    }

    /** The answers the user sent for the mission, by step id. */
    public synchronized Map<Integer, StepAnswer> answers(String user, int missionId) {
        Map<Integer, Map<Integer, StepAnswer>> byMission = answers.get(user);
        Map<Integer, StepAnswer> bySteps = byMission == null ? null : byMission.get(missionId);
        return bySteps == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(bySteps));
    }

    /** none, In Progress, pending or complete; null for a user or mission the data does not hold. */
    public synchronized String missionStatus(String user, int missionId) {
        Map<Integer, String> userStatuses = statuses.get(user);
        return userStatuses == null ? null : userStatuses.get(missionId);
    }

    /** Device tokens received, by user name, in arrival order. */
    public synchronized Map<String, List<String>> deviceTokens() {
        Map<String, List<String>> copy = new LinkedHashMap<>();
        deviceTokens.forEach((user, tokens) -> copy.put(user, List.copyOf(tokens)));
        return copy;
    }

    /** Crash reports received, each the JSON body's fields (error_detail, emails, subject). */
    public synchronized List<Map<String, String>> errorReports() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> report : errorReports) {
            copy.add(Collections.unmodifiableMap(new LinkedHashMap<>(report)));
        }
        return copy;
    }

    // ---------------------------------------------------------------------------------------
    // Requests

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        try {
            status = route(exchange);
        } catch (HttpError e) {
            status = e.status;
            sendError(exchange, e.status, e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            sendError(exchange, 500, "Server error: " + e);
        } finally {
            exchange.close();
        }
        if (verbose) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        }
    }

    private int route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();

        if (path.equals("/api/community")) {
            requireMethod(method, "GET");
            return sendJson(exchange, 200, lookup(query(exchange)));
        }
        if (path.equals("/api/error-report")) {
            requireMethod(method, "POST");
            return sendJson(exchange, 200, errorReport(jsonBody(exchange)));
        }
        Matcher media = MEDIA_NAME.matcher(path);
        if (media.matches()) {
            requireMethod(method, "GET");
            boolean png = media.group(2).equals("png");
            byte[] bytes = png ? StubMedia.png(media.group(1)) : StubMedia.video(media.group(1));
            return send(exchange, 200, png ? "image/png" : "video/mp4", bytes);
        }
        Matcher communityPath = COMMUNITY_PATH.matcher(path);
        if (communityPath.matches()) {
            Community community = communities.get(communityPath.group(1).toLowerCase(Locale.ROOT));
            if (community == null) {
                throw new HttpError(404, "Unknown community");
            }
            String call = communityPath.group(2) == null ? "/" : communityPath.group(2);
            switch (call) {
                case "/":
                    requireMethod(method, "GET");
                    return send(exchange, 200, "text/html; charset=utf-8", communityPage(community).getBytes(StandardCharsets.UTF_8));
                case "/login":
                    requireMethod(method, "POST");
                    return sendJson(exchange, 200, login(community, jsonBody(exchange)));
                case "/missions":
                    requireMethod(method, "GET");
                    return sendJson(exchange, 200, missionList(community, query(exchange)));
                case "/mission":
                    requireMethod(method, "GET");
                    return sendJson(exchange, 200, missionDetails(community, query(exchange)));
                case "/mission/later":
                    requireMethod(method, "POST");
                    return sendJson(exchange, 200, submitLater(community, jsonBody(exchange)));
                case "/mission/complete":
                    requireMethod(method, "POST");
                    return sendJson(exchange, 200, markComplete(community, jsonBody(exchange)));
                case "/mission/answer":
                    requireMethod(method, "POST");
                    requireContentType(exchange, "application/x-www-form-urlencoded");
                    return sendJson(exchange, 200, recordAnswer(community, StubBodies.form(body(exchange)), List.of()));
                case "/mission/answer/media": {
                    requireMethod(method, "POST");
                    requireContentType(exchange, "multipart/form-data");
                    StepAnswer multipart;
                    try {
                        multipart = StubBodies.multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body(exchange));
                    } catch (IllegalArgumentException e) {
                        throw new HttpError(400, e.getMessage());
                    }
                    if (multipart.files().isEmpty()) {
                        throw new HttpError(400, "No file received");
                    }
                    return sendJson(exchange, 200, recordAnswer(community, multipart.fields(), multipart.files()));
                }
                case "/device-token":
                    requireMethod(method, "POST");
                    return sendJson(exchange, 200, saveDeviceToken(community, jsonBody(exchange)));
                default:
                    break;
            }
        }
        throw new HttpError(404, "Not found");
    }

    private JsonObject lookup(Map<String, String> query) {
        if (!lookupApiKey.equals(query.get("api_token"))) {
            throw new HttpError(401, "Invalid api token");
        }
        String code = query.get("code");
        if (code == null || code.trim().isEmpty()) {
            throw new HttpError(400, "Please enter an access code");
        }
        Community community = communities.get(code.trim().toLowerCase(Locale.ROOT));
        if (community == null) {
            throw new HttpError(404, "Invalid access code");
        }
        JsonObject reply = new JsonObject();
        for (String key : new String[]{"id", "name", "key", "show_in_dash", "folder", "code", "created_at", "updated_at"}) {
            if (community.info.has(key)) {
                reply.add(key, community.info.get(key));
            }
        }
        reply.addProperty("url", communityUrl(community.code));
        reply.addProperty("status", 1);
        reply.addProperty("message", "Community found");
        return reply;
    }

    private JsonObject login(Community community, JsonObject body) {
        String userName = optString(body, "username");
        String password = optString(body, "password");
        if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
            throw new HttpError(400, "User name and password are required");
        }
        User user = community.users.get(userName);
        if (user == null || !user.password.equals(password)) {
            throw new HttpError(401, "Invalid user name or password");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 1);
        reply.addProperty("message", "Login successful");
        reply.addProperty("UserID", user.userId);
        reply.addProperty("Username", user.name);
        reply.addProperty("ApiKey", user.apiKey);
        reply.addProperty("CanPreview", user.canPreview);
        reply.addProperty("UserLocale", user.locale);
        if (user.inlineAvatar) {
            // The picture itself, base64-encoded, which the app writes to a file.
            reply.add("UserAvatar", encodedImage("avatar-" + user.name));
            reply.add("UserAvatarThumb", encodedImage("avatar-thumb-" + user.name));
        } else {
            reply.addProperty("UserAvatar", origin() + "/media/avatar-" + user.name + ".png");
            reply.addProperty("UserAvatarThumb", origin() + "/media/avatar-thumb-" + user.name + ".png");
        }
        return reply;
    }

    private JsonArray missionList(Community community, Map<String, String> query) {
        User user = authorize(community, query.get("api_token"));
        JsonArray list = new JsonArray();
        synchronized (this) {
            for (Mission mission : community.missions.values()) {
                JsonObject source = mission.json;
                JsonObject entry = new JsonObject();
                entry.addProperty("MissionID", mission.id);
                // The app's model names these two with a trailing space.
                entry.addProperty("MissionStatus ", statuses.get(user.name).get(mission.id));
                entry.addProperty("Status ", mission.isExpired() ? "Expired" : "Active");
                for (String key : new String[]{"Title", "StartDate", "EndDate", "SortDate", "TimeStamp", "Image"}) {
                    if (source.has(key)) {
                        entry.add(key, source.get(key));
                    }
                }
                list.add(entry);
            }
        }
        return list;
    }

    private JsonObject missionDetails(Community community, Map<String, String> query) {
        authorize(community, query.get("api_token"));
        Mission mission = mission(community, query.get("MissionID"));
        // One layout is served whatever format version the app names.
        JsonObject reply = new JsonObject();
        reply.addProperty("MissionID", mission.id);
        reply.add("WelcomeMessage", mission.json.get("WelcomeMessage"));
        reply.add("EndMessage", mission.json.get("EndMessage"));
        reply.add("Steps", mission.json.get("Steps"));
        return reply;
    }

    private JsonObject submitLater(Community community, JsonObject body) {
        User user = authorize(community, optString(body, "api_token"));
        Mission mission = mission(community, optString(body, "MissionID"));
        synchronized (this) {
            if (COMPLETE.equals(statuses.get(user.name).get(mission.id))) {
                throw new HttpError(409, "This mission has already been submitted");
            }
            statuses.get(user.name).put(mission.id, PENDING);
        }
        return ok("Mission saved for later");
    }

    private JsonObject markComplete(Community community, JsonObject body) {
        User user = authorize(community, optString(body, "api_token"));
        Mission mission = mission(community, optString(body, "MissionID"));
        synchronized (this) {
            statuses.get(user.name).put(mission.id, COMPLETE);
        }
        return ok("Mission completed");
    }

    private JsonObject recordAnswer(Community community, Map<String, Object> fields, List<UploadedFile> files) {
        User user = authorize(community, fieldString(fields, "api_token"));
        Mission mission = mission(community, fieldString(fields, "MissionID"));
        String stepText = fieldString(fields, "StepID");
        int stepId;
        try {
            stepId = Integer.parseInt(stepText == null ? "" : stepText.trim());
        } catch (NumberFormatException e) {
            throw new HttpError(400, "StepID is required");
        }
        if (!mission.stepIds.contains(stepId)) {
            throw new HttpError(404, "Unknown step " + stepId + " in mission " + mission.id);
        }
        boolean overwrite = "yes".equalsIgnoreCase(fieldString(fields, "overwrite"));
        synchronized (this) {
            Map<Integer, String> userStatuses = statuses.get(user.name);
            if (COMPLETE.equals(userStatuses.get(mission.id))) {
                throw new HttpError(409, "This mission has already been submitted");
            }
            Map<Integer, StepAnswer> steps = answers
                    .computeIfAbsent(user.name, k -> new HashMap<>())
                    .computeIfAbsent(mission.id, k -> new LinkedHashMap<>());
            if (steps.containsKey(stepId) && !overwrite) {
                throw new HttpError(409, "This step has already been answered");
            }
            Map<String, Object> kept = new LinkedHashMap<>();
            fields.forEach((key, value) -> kept.put(key, value instanceof List ? List.copyOf((List<?>) value) : value));
            steps.put(stepId, new StepAnswer(Collections.unmodifiableMap(kept), List.copyOf(files)));
            if (NOT_STARTED.equals(userStatuses.get(mission.id))) {
                userStatuses.put(mission.id, IN_PROGRESS);
            }
        }
        return ok("Answer saved");
    }

    private JsonObject saveDeviceToken(Community community, JsonObject body) {
        User user = authorize(community, optString(body, "api_token"));
        String token = optString(body, "dt");
        if (token == null || token.trim().isEmpty()) {
            throw new HttpError(400, "Device token is required");
        }
        synchronized (this) {
            deviceTokens.computeIfAbsent(user.name, k -> new ArrayList<>()).add(token);
        }
        return ok("Device token saved");
    }

    private JsonObject errorReport(JsonObject body) {
        String detail = optString(body, "error_detail");
        if (detail == null || detail.isEmpty()) {
            throw new HttpError(400, "Error detail is required");
        }
        Map<String, String> report = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : body.entrySet()) {
            JsonElement value = entry.getValue();
            report.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        synchronized (this) {
            errorReports.add(report);
        }
        return ok("Report received");
    }

    private String communityPage(Community community) {
        String name = optString(community.info, "name");
        String title = (name == null ? community.code : name).replace("&", "&amp;").replace("<", "&lt;");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1><p>Community page of the stand-in server.</p></body></html>";
    }

    // ---------------------------------------------------------------------------------------
    // Checks

    private User authorize(Community community, String apiToken) {
        User user = apiToken == null ? null : usersByKey.get(apiToken);
        if (user == null || user.community != community) {
            throw new HttpError(401, "Invalid api token");
        }
        return user;
    }

    private Mission mission(Community community, String missionIdText) {
        int missionId;
        try {
            missionId = Integer.parseInt(missionIdText == null ? "" : missionIdText.trim());
        } catch (NumberFormatException e) {
            throw new HttpError(400, "MissionID is required");
        }
        Mission mission = community.missions.get(missionId);
        if (mission == null) {
            throw new HttpError(404, "Mission not found");
        }
        if (mission.isExpired()) {
            throw new HttpError(403, "This mission has expired");
        }
        return mission;
    }

    private static void requireMethod(String method, String expected) {
        if (!expected.equals(method)) {
            throw new HttpError(405, "Use " + expected);
        }
    }

    private static void requireContentType(HttpExchange exchange, String expected) {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith(expected)) {
            throw new HttpError(415, "Send the answer as " + expected);
        }
    }

    /**
     * Steps must use the app's names (some end in a space), and a logic condition must name a step
     * of the same mission, since the app looks the qualifier up among the mission's steps.
     */
    private static void checkSteps(Mission mission) {
        JsonArray steps = mission.json.getAsJsonArray("Steps");
        if (steps == null) {
            throw new IllegalArgumentException("Mission " + mission.id + " has no Steps");
        }
        for (JsonElement stepElement : steps) {
            JsonObject step = stepElement.getAsJsonObject();
            checkKeys(step, STEP_KEYS, "Mission " + mission.id + " step");
            if (!step.has("StepID") || !step.has("Type")) {
                throw new IllegalArgumentException("Mission " + mission.id + ": every step needs StepID and Type");
            }
            if (!mission.stepIds.add(step.get("StepID").getAsInt())) {
                throw new IllegalArgumentException("Mission " + mission.id + ": StepID used twice: " + step.get("StepID"));
            }
            String where = "Mission " + mission.id + " step " + step.get("StepID");
            if (step.has("AnswerOptions")) {
                for (JsonElement option : step.getAsJsonArray("AnswerOptions")) {
                    checkKeys(option.getAsJsonObject(), OPTION_KEYS, where + " option");
                }
            }
            if (step.has("Attachments ")) {
                for (JsonElement attachment : step.getAsJsonArray("Attachments ")) {
                    checkKeys(attachment.getAsJsonObject(), ATTACHMENT_KEYS, where + " attachment");
                }
            }
        }
        for (JsonElement stepElement : steps) {
            JsonObject step = stepElement.getAsJsonObject();
            if (!step.has("ConditionalLogic")) {
                continue;
            }
            for (JsonElement logic : step.getAsJsonArray("ConditionalLogic")) {
                for (JsonElement condition : logic.getAsJsonObject().getAsJsonArray("LogicConditions")) {
                    int qualifier = condition.getAsJsonObject().get("QualifierQuestion").getAsInt();
                    if (!mission.stepIds.contains(qualifier)) {
                        throw new IllegalArgumentException("Mission " + mission.id + " step " + step.get("StepID")
                                + ": condition on unknown step " + qualifier);
                    }
                }
            }
        }
    }

    private static void checkKeys(JsonObject object, Set<String> known, String where) {
        for (String key : object.keySet()) {
            if (!known.contains(key)) {
                throw new IllegalArgumentException(where + ": unknown key \"" + key + "\" (known: " + known + ")");
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    private String origin() {
        return "http://127.0.0.1:" + port();
    }

    private JsonObject ok(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 1);
        reply.addProperty("message", message);
        return reply;
    }

    private JsonObject encodedImage(String name) {
        JsonObject image = new JsonObject();
        image.addProperty("encoded", Base64.getEncoder().encodeToString(StubMedia.png(name)));
        return image;
    }

    private int sendJson(HttpExchange exchange, int status, JsonElement body) throws IOException {
        String text = gson.toJson(body).replace(SERVER_TOKEN, origin());
        return send(exchange, status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private void sendError(HttpExchange exchange, int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("status", 0);
        body.addProperty("message", message);
        try {
            sendJson(exchange, status, body);
        } catch (IOException | RuntimeException ignored) {
            // The reply had already started or the client went away; nothing more to tell it.
        }
    }

    private static int send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        return status;
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static JsonObject jsonBody(HttpExchange exchange) throws IOException {
        String text = new String(body(exchange), StandardCharsets.UTF_8);
        try {
            JsonElement element = JsonParser.parseString(text);
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        } catch (JsonParseException ignored) {
            // answered below
        }
        throw new HttpError(400, "Send a JSON object");
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null || raw.isEmpty()) {
            return values;
        }
        StubBodies.pairs(raw, values::put);
        return values;
    }

    private static String fieldString(Map<String, Object> fields, String key) {
        Object value = fields.get(key);
        return value instanceof String ? (String) value : null;
    }

    private static String optString(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String required(JsonObject object, String key) {
        String value = optString(object, key);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Missing \"" + key + "\" in " + object);
        }
        return value;
    }

    /**
     * server_port from src/main/res/values/settings.xml (read from the repository root): the port
     * the app's lookup and error-report URLs name, so a test starts the server there.
     */
    public static int settingsPort() throws IOException {
        String settings = Files.readString(SETTINGS, StandardCharsets.UTF_8);
        Matcher matcher = Pattern.compile("<integer\\s+name=\"server_port\"\\s*>\\s*(\\d+)\\s*</integer>").matcher(settings);
        if (!matcher.find()) {
            throw new IOException("No <integer name=\"server_port\"> in " + SETTINGS.toAbsolutePath());
        }
        return Integer.parseInt(matcher.group(1));
    }
}
