/*
 * STAND-IN for the analytics platform's receiver that the log agent talks to (its /log_agent service
 * and its /sa import target), which cannot be had here. It does the receiver's work on one machine,
 * on loopback: keeps an instance id and the last accepted progress per agent, imports records into
 * a JSON-lines file and checks records in debug mode. Protocol: see README.md, "The stand-in
 * analytics server".
 */
package com.sensorsdata.stubs.analyticsserver;

import com.sensorsdata.analytics.extractor.common.Configuration;
import com.sensorsdata.analytics.extractor.common.LogAgentServiceInfoEntry;
import com.sensorsdata.analytics.extractor.common.LogEntry;
import com.sensorsdata.analytics.extractor.progress.LogAgentContext;
import com.sensorsdata.analytics.extractor.progress.SourceProgress;
import com.sensorsdata.platform.common.Constants;
import com.sensorsdata.platform.common.utils.GzipUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import shaded.com.fasterxml.jackson.databind.JsonNode;
import shaded.com.fasterxml.jackson.databind.ObjectMapper;
import shaded.com.fasterxml.jackson.databind.node.ObjectNode;

public class StandInAnalyticsServer {
    static final String VERSION = "stand-in-1";
    private static final ObjectMapper MAPPER = Constants.DEFAULT_OBJECT_MAPPER;

    private final HttpServer server;
    private final Path records;
    private final Path agentsFile;
    private final String token;
    private final Set<String> projects;
    private final String serverId;
    /**
     * Per agent (logagent_id##path##pattern): id, source_progress (the "la" of the last record
     * accepted from it) and context (the last one it sent). Saved to agents.json on each change.
     */
    private final ObjectNode agents;

    public StandInAnalyticsServer(int port, Path dataDir, String token, Set<String> projects) throws IOException {
        Files.createDirectories(dataDir);
        this.records = dataDir.resolve("records.jsonl");
        this.agentsFile = dataDir.resolve("agents.json");
        this.token = token;
        this.projects = projects;
        this.agents = Files.exists(agentsFile) ? (ObjectNode) MAPPER.readTree(agentsFile.toFile()) : MAPPER.createObjectNode();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        serverId = "stand-in-" + server.getAddress().getPort();
        server.createContext("/log_agent", ex -> handle(ex, "GET".equals(ex.getRequestMethod()) ? this::progress : this::context));
        server.createContext("/sa", ex -> handle(ex, this::importData));
        server.createContext("/debug", ex -> handle(ex, this::debug));
    }

    public StandInAnalyticsServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * --port N --data DIR [--token T] [--projects a,b] (projects default to "default").
     */
    public static void main(String[] args) throws IOException {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opts.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        if (!opts.containsKey("port") || !opts.containsKey("data")) {
            System.err.println("usage: StandInAnalyticsServer --port N --data DIR [--token T] [--projects a,b]");
            System.exit(2);
        }
        // Its own log (the checks LogEntry logs) goes to DIR/logs, not beside the agent's.
        if (System.getProperty("logagent.log.dir") == null) {
            System.setProperty("logagent.log.dir", Paths.get(opts.get("data"), "logs").toAbsolutePath().toString());
        }
        StandInAnalyticsServer s = new StandInAnalyticsServer(Integer.parseInt(opts.get("port")), Paths.get(opts.get("data")),
                opts.get("token"), new HashSet<>(Arrays.asList(opts.getOrDefault("projects", "default").split(","))));
        s.start();
        System.err.println("Stand-in analytics server on http://127.0.0.1:" + s.getPort() + " (/log_agent, /sa, /debug), data in "
                + s.records.getParent().toAbsolutePath());
    }

    private interface Handler {
        void handle(HttpExchange ex, Map<String, String> query) throws Exception;
    }

    /** Thrown to answer with a status other than 200. */
    private static class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange ex, Handler handler) {
        try (ex) {
            try {
                Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
                if (token != null && !token.equals(query.get("token"))) {
                    throw new Refusal(403, "invalid token");
                }
                handler.handle(ex, query);
            } catch (Refusal r) {
                reply(ex, r.status, r.getMessage());
            } catch (Exception e) {
                reply(ex, 500, String.valueOf(e));
            }
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Set-Cookie", "SERVERID=" + serverId + "; Path=/");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** GET /log_agent?logagent_id&path&pattern[&project]: the agent's LogAgentServiceInfoEntry. */
    private void progress(HttpExchange ex, Map<String, String> query) throws Exception {
        String project = query.get("project");
        if (project != null && !projects.contains(project)) {
            throw new Refusal(403, "project '" + project + "' does not exist");
        }
        String key = required(query, "logagent_id") + "##" + required(query, "path") + "##" + required(query, "pattern");
        ObjectNode agent = (ObjectNode) agents.get(key);
        if (agent == null) {
            agent = agents.putObject(key).put("id", UUID.randomUUID().toString());
            save();
        }
        LogAgentContext context = agent.hasNonNull("context")
                ? MAPPER.treeToValue(agent.get("context"), LogAgentContext.class) : new LogAgentContext();
        context.setClientIp(ex.getRemoteAddress().getAddress().getHostAddress());
        context.setServiceRequestTime(System.currentTimeMillis());
        context.setServerId(serverId);
        context.setServiceVersion(VERSION);
        LogAgentServiceInfoEntry entry = new LogAgentServiceInfoEntry();
        entry.setId(agent.get("id").asText());
        if (agent.hasNonNull("source_progress")) {
            entry.setSourceProgress(MAPPER.treeToValue(agent.get("source_progress"), SourceProgress.class));
        }
        entry.setContext(context);
        entry.setExtractorConfiguration(new Configuration());
        reply(ex, 200, MAPPER.writeValueAsString(entry));
    }

    /** POST /log_agent with the context's JSON: kept as the agent's last context. */
    private void context(HttpExchange ex, Map<String, String> query) throws Exception {
        JsonNode context = MAPPER.readTree(ex.getRequestBody());
        agentById(context.path("instance_id").asText(null)).set("context", context);
        save();
        reply(ex, 200, "ok");
    }

    /** POST /sa with data (one record) or data_list (an array): each record is imported. */
    private void importData(HttpExchange ex, Map<String, String> query) throws Exception {
        Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        ObjectNode agent = form.containsKey("instance_id") ? agentById(form.get("instance_id")) : null;
        JsonNode data = decode(form, form.containsKey("data_list") ? "data_list" : "data");
        List<JsonNode> list = new ArrayList<>();
        if (data.isArray()) {
            data.forEach(list::add);
        } else {
            list.add(data);
        }
        append(list, agent);
        reply(ex, 200, "ok");
    }

    /**
     * POST /debug with data (one record): checks it as an importer would (LogEntry.init, known
     * project); 400 with the reason when bad. A good record is imported unless "Dry-Run: true".
     */
    private void debug(HttpExchange ex, Map<String, String> query) throws Exception {
        Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        ObjectNode agent = form.containsKey("instance_id") ? agentById(form.get("instance_id")) : null;
        JsonNode record = decode(form, "data");
        if (!record.isObject()) {
            throw new Refusal(400, "data is not a JSON object");
        }
        Configuration.setModuleName(Configuration.ModuleNameEnum.BATCH_IMPORTER);
        LogEntry entry = new LogEntry((ObjectNode) record.deepCopy());
        if (!entry.init()) {
            throw new Refusal(400, entry.getDebugErrorType() + ": " + entry.getDebugLog());
        }
        String project = record.path("project").asText("default");
        if (!projects.contains(project)) {
            throw new Refusal(400, "project '" + project + "' does not exist");
        }
        if (!"true".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Dry-Run"))) {
            append(List.of(record), agent);
        }
        reply(ex, 200, "ok");
    }

    private void append(List<JsonNode> list, ObjectNode agent) throws IOException {
        StringBuilder lines = new StringBuilder();
        for (JsonNode record : list) {
            lines.append(MAPPER.writeValueAsString(record)).append('\n');
        }
        Files.write(records, lines.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        JsonNode la = list.isEmpty() ? null : list.get(list.size() - 1).get("la");
        if (agent != null && la != null) {
            agent.set("source_progress", la);
            save();
        }
    }

    private ObjectNode agentById(String id) throws Refusal {
        for (JsonNode agent : agents) {
            if (agent.path("id").asText().equals(id)) {
                return (ObjectNode) agent;
            }
        }
        throw new Refusal(400, "unknown instance_id '" + id + "'");
    }

    private void save() throws IOException {
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(agentsFile.toFile(), agents);
    }

    private static JsonNode decode(Map<String, String> form, String field) throws Refusal {
        String value = form.get(field);
        if (value == null) {
            throw new Refusal(400, "missing form field '" + field + "'");
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(value);
            if ("1".equals(form.get("gzip"))) {
                bytes = GzipUtils.decompressGzip(bytes);
            }
            return MAPPER.readTree(new String(bytes, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new Refusal(400, "can not decode '" + field + "': " + e);
        }
    }

    private static String required(Map<String, String> query, String name) throws Refusal {
        String value = query.get(name);
        if (value == null) {
            throw new Refusal(400, "missing parameter '" + name + "'");
        }
        return value;
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }
}
