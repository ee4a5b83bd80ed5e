package com.sensorsdata.stubs.analyticsserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sensorsdata.analytics.tools.logagent.Processor;
import com.sensorsdata.platform.common.Constants;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shaded.com.fasterxml.jackson.databind.JsonNode;

/**
 * Runs the real LogAgentMain and FileListTool in child JVMs (they call System.exit) against the
 * stand-in analytics server, the way a user runs them.
 */
class LogAgentJobsTest {
    private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    private static final String CP = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    private static final String MAIN = "com.sensorsdata.analytics.tools.logagent.LogAgentMain";
    private static final String FILE_LIST_TOOL = "com.sensorsdata.analytics.tools.logagent.FileListTool";
    private static final AtomicInteger RUNS = new AtomicInteger();
    private static StandInAnalyticsServer server;
    private static Path serverData;

    @TempDir
    Path dir;

    @BeforeAll
    static void startServer(@TempDir Path data) throws IOException {
        serverData = data;
        server = new StandInAnalyticsServer(0, data, null, Set.of("default", "shop")).start();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /** Pre-processor for the tests: "event,distinct_id" to a track record; "#..." is dropped. */
    public static class CsvProcessor implements Processor {
        @Override
        public String process(String line) {
            if (line.startsWith("#")) {
                return "";
            }
            String[] parts = line.split(",");
            return String.format("{\"type\":\"track\",\"event\":\"%s\",\"distinct_id\":\"%s\"}", parts[0], parts[1]);
        }
    }

    @Test
    void importsOnceResumesWithoutResendingAndShowsProgress() throws Exception {
        write("data/a.log", track("A1"), "not json", "{\"type\":\"track\",\"event\":\"NoId\"}");
        write("data/b.log", "{\"type\":\"profile_set\",\"distinct_id\":\"u\",\"properties\":{\"age\":3}}",
                "[" + track("B1") + "," + track("B2") + "]");
        conf("imp-old", "batch_sender_buffer=2");
        Run agent = agent("--logagent_id", "imp");
        await(() -> records("imp").size() == 4);
        agent.stop();
        assertEquals(List.of("A1", "{PROFILE}", "B1", "B2"), events("imp"));
        assertEquals(List.of("not json", "NoId"), Files.readAllLines(dir.resolve("logs/invalid_records")).stream()
                .map(l -> l.contains("NoId") ? "NoId" : l).collect(Collectors.toList()));
        String conf = read(dir.resolve("agent.conf"));
        assertTrue(conf.contains("path=" + dir.resolve("data")) && conf.contains("pid_file=" + dir.resolve("agent.pid"))
                && conf.contains("logagent_id=imp"), conf);
        assertTrue(read(dir.resolve("agent.pid.context")).contains("\"log_file_name\" : \"b.log\""));
        assertFalse(lastError(), "a stop is no failure");

        Files.writeString(dir.resolve("data/b.log"), track("B3") + "\n", StandardOpenOption.APPEND);
        agent = agent();
        await(() -> records("imp").size() >= 5);
        Thread.sleep(2500);
        agent.stop();
        assertEquals(List.of("A1", "{PROFILE}", "B1", "B2", "B3"), events("imp"));

        Run show = agent("--show_progress");
        assertEquals(0, show.exit());
        assertTrue(show.err().contains("Service progress. [progress={\"file_key\""), show.err());
    }

    @Test
    void eachSenderDelivers() throws Exception {
        Path root = dir;
        List<Run> runs = new ArrayList<>();
        String[][] confs = {{"def", "sender=DefaultSender"}, {"con", "sender=ConsoleSender"},
            {"dry", "sender=DebugSender", "debug_not_import=true"},
            {"dbg", "sender=DebugSender", "debug_not_import=false", "debug_exit_with_bad_record=true"}};
        for (String[] c : confs) {
            dir = Files.createDirectories(root.resolve(c[0]));
            write("data/x.log", track("Good"), "{\"type\":\"track\",\"event\":\"Other\",\"distinct_id\":\"u\",\"project\":\"nosuch\"}");
            conf(c[0], c);
            runs.add(agent());
        }
        await(() -> records("def").size() == 2);
        await(() -> runs.get(1).out().lines().count() == 2);
        await(() -> runs.get(2).err().contains("Debug: bad record. [reason=project 'nosuch' does not exist"));
        assertTrue(runs.get(2).err().contains("Debug: record is good (not imported)"));
        runs.get(3).exit();
        assertTrue(runs.get(3).err().contains("Exit because of bad record: project 'nosuch' does not exist"));
        runs.get(0).stop();
        runs.get(1).stop();
        runs.get(2).stop();
        assertEquals(List.of("Good", "Other"), events("def"));
        assertTrue(runs.get(1).out().startsWith("{\"type\":\"track\",\"event\":\"Good\""), runs.get(1).out());
        assertEquals(0, records("con").size() + records("dry").size());
        assertEquals(List.of("Good"), events("dbg"));
        assertTrue(lastError(), "bad record in debug_exit_with_bad_record mode leaves last_error");
    }

    @Test
    void showConfAcceptsAGoodConfigAndRejectsEachBadOne() throws Exception {
        Files.createDirectories(dir.resolve("data"));
        Map<String, String[]> bad = new LinkedHashMap<>();
        bad.put("Property 'path', 'pattern' must be set.", new String[]{"path="});
        bad.put("File match pattern does not contain '*'", new String[]{"pattern=x.log"});
        bad.put("Required field ('host' and 'port') or ('service_uri') must be set.", new String[]{"host="});
        bad.put("'service_uri' must be end with '/log_agent'", new String[]{"service_uri=http://127.0.0.1:1/other"});
        bad.put("'logagent_id' should not be 'localhost'", new String[]{"logagent_id=localhost"});
        bad.put("参数 --offset 必须必须与参数 --filename 一起使用", new String[]{"--offset", "3"});
        bad.put("Error sender type", new String[]{"sender=KafkaSender"});
        bad.put("使用 DebugSender 必须配置 debug_not_import 参数", new String[]{"sender=DebugSender"});
        bad.put("Pid file must be specified.", new String[]{"pid_file="});
        conf("conf");
        Map<String, Run> runs = new LinkedHashMap<>();
        runs.put("good", agent("--show_conf"));
        for (Map.Entry<String, String[]> e : bad.entrySet()) {
            Path sub = Files.createDirectories(dir.resolve("c" + runs.size() + "/data")).getParent();
            String[] change = e.getValue();
            boolean isArg = change[0].startsWith("--");
            write(sub, "agent.conf", confText("conf", isArg ? new String[0] : change));
            runs.put(e.getKey(), start(sub, MAIN, isArg ? List.of("--conf", "agent.conf", "--show_conf", change[0], change[1])
                    : List.of("--conf", "agent.conf", "--show_conf")));
        }
        assertEquals(0, runs.remove("good").exit());
        for (Map.Entry<String, Run> e : runs.entrySet()) {
            assertNotEquals(0, e.getValue().exit(), e.getKey());
            assertTrue(e.getValue().err().contains(e.getKey()), e.getKey() + " in " + e.getValue().err());
        }
    }

    @Test
    void startsAtGivenFileAndOffset() throws Exception {
        write("data/a.log", track("A1"));
        write("data/b.log", track("B1"), track("B2"));
        conf("man");
        Run agent = agent("--filename", "b.log", "--offset", String.valueOf(track("B1").length() + 1));
        await(() -> records("man").size() >= 1);
        Thread.sleep(2500);
        agent.stop();
        assertEquals(List.of("B2"), events("man"));
    }

    @Test
    void preProcessorRewritesLinesAndAMissingOneStopsTheAgent() throws Exception {
        write("data/x.log", "Login,u1", "garbage", "#comment", "Logout,u2");
        conf("pre", "processor=" + CsvProcessor.class.getName());
        Run agent = agent();
        await(() -> records("pre").size() == 2);
        agent.stop();
        assertEquals(List.of("Login", "Logout"), events("pre"));
        assertEquals(List.of("garbage"), Files.readAllLines(dir.resolve("logs/invalid_records")));

        conf("pre", "processor=no.such.Processor");
        Run missing = agent();
        assertEquals(1, missing.exit());
        assertTrue(missing.err().contains("Fail to create custom processor. [processorClassName=no.such.Processor]"));
        assertTrue(lastError());
    }

    @Test
    void refusesASecondAgentAForeignContextAndARefusedProjectAndRetriesAnAbsentService() throws Exception {
        write("data/x.log", track("X1"));
        int freePort;
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        Path first = dir;
        dir = Files.createDirectories(first.resolve("late"));
        write("data/x.log", track("L1"));
        conf("late", "port=" + freePort);
        Run late = agent();
        dir = first;
        conf("pid");
        Run agent = agent();
        await(() -> records("pid").size() == 1);
        Run second = agent();
        assertEquals(1, second.exit());
        assertTrue(second.err().contains("LogAgent is already running"));
        agent.stop();

        conf("other-id");
        Run foreign = agent();
        assertEquals(1, foreign.exit());
        assertTrue(foreign.err().contains("与当前使用配置的上下文不匹配"), foreign.err());

        Files.delete(dir.resolve("agent.pid.context"));
        conf("pid", "project=unknown");
        Run refused = agent();
        assertEquals(1, refused.exit());
        assertTrue(refused.err().contains("Service refused the request (HTTP 403): project 'unknown' does not exist"));

        await(() -> late.err().contains("Executor ended unexpectedly, restart in"));
        StandInAnalyticsServer lateServer = new StandInAnalyticsServer(freePort, first.resolve("late-server"), null, Set.of("default")).start();
        try {
            await(() -> read(first.resolve("late-server/records.jsonl")).contains("\"L1\""));
        } finally {
            late.stop();
            lateServer.stop();
        }
    }

    @Test
    void fileListToolPrintsOldReadingAndNewFiles() throws Exception {
        write("data/a.log", track("A"));
        write("data/b.log", track("B"));
        write("data/c.log", track("C"));
        String context = "{\"source_path\":\"" + dir.resolve("data") + "\",\"file_match_pattern\":\"*.log\","
                + "\"source_progress\":{\"log_file_name\":\"b.log\",\"offset\":0}}";
        write("agent.pid.context", context);
        write("no-progress.context", "{\"source_path\":\"" + dir + "\",\"file_match_pattern\":\"*.log\"}");
        write("empty.context", context.replace(dir.resolve("data").toString(), dir.resolve("nothing").toString()));
        Run list = start(dir, FILE_LIST_TOOL, List.of("--context_file", "agent.pid.context", "--old_file_format", "rm {}",
                "--reading_file_format", "reading {}", "--new_file_format", "new {}"));
        Run noArgs = start(dir, FILE_LIST_TOOL, List.of());
        Run noFile = start(dir, FILE_LIST_TOOL, List.of("--context_file", "missing.context"));
        Run noProgress = start(dir, FILE_LIST_TOOL, List.of("--context_file", "no-progress.context"));
        Run noFiles = start(dir, FILE_LIST_TOOL, List.of("--context_file", "empty.context"));
        assertEquals(0, list.exit());
        assertEquals("rm " + dir.resolve("data/a.log") + "\nreading " + dir.resolve("data/b.log") + "\nnew "
                + dir.resolve("data/c.log") + "\n", list.out());
        assertEquals(List.of(9, 8, 6, 3), List.of(noArgs.exit(), noFile.exit(), noProgress.exit(), noFiles.exit()));
    }

    // ---- helpers ----

    private static String track(String event) {
        return "{\"type\":\"track\",\"event\":\"" + event + "\",\"distinct_id\":\"u\"}";
    }

    private String confText(String id, String... changes) {
        Map<String, String> conf = new LinkedHashMap<>();
        conf.put("path", "data");
        conf.put("pattern", "*.log");
        conf.put("host", "127.0.0.1");
        conf.put("port", String.valueOf(server.getPort()));
        conf.put("pid_file", "agent.pid");
        conf.put("logagent_id", id);
        conf.put("flush_sender_interval", "1");
        for (String change : changes) {
            String[] kv = change.split("=", 2);
            if (kv.length == 2) {
                conf.put(kv[0], kv[1]);
            }
        }
        return conf.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("\n"));
    }

    private void conf(String id, String... changes) throws IOException {
        write("agent.conf", confText(id, changes));
    }

    private void write(String name, String... lines) throws IOException {
        write(dir, name, lines);
    }

    private static void write(Path base, String name, String... lines) throws IOException {
        Path file = base.resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, String.join("\n", lines) + "\n");
    }

    private static String read(Path file) {
        try {
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private boolean lastError() throws IOException {
        try (Stream<Path> files = Files.list(dir.resolve("logs"))) {
            return files.anyMatch(f -> f.getFileName().toString().startsWith("last_error."));
        }
    }

    /** The records the stand-in imported from the agent with this logagent_id, in order. */
    private static List<JsonNode> records(String agentId) {
        List<JsonNode> list = new ArrayList<>();
        for (String line : read(serverData.resolve("records.jsonl")).split("\n")) {
            try {
                JsonNode record = line.isEmpty() ? null : Constants.DEFAULT_OBJECT_MAPPER.readTree(line);
                if (record != null && record.path("lib").path("$lib_detail").asText().startsWith(agentId + "##")) {
                    list.add(record);
                }
            } catch (IOException e) {
                // a line being written
            }
        }
        return list;
    }

    private static List<String> events(String agentId) {
        return records(agentId).stream().map(r -> r.path("event").asText(r.path("type").asText().equals("profile_set")
                ? "{PROFILE}" : "")).collect(Collectors.toList());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(200);
        }
    }

    private Run agent(String... args) throws IOException {
        List<String> all = new ArrayList<>(List.of("--conf", "agent.conf"));
        all.addAll(List.of(args));
        return start(dir, MAIN, all);
    }

    private static Run start(Path workDir, String main, List<String> args) throws IOException {
        int n = RUNS.incrementAndGet();
        List<String> cmd = new ArrayList<>(List.of(JAVA, "-cp", CP, "-Dfile.encoding=UTF-8",
                "-Dlogagent.log.dir=" + workDir.resolve("logs"), main));
        cmd.addAll(args);
        Path out = workDir.resolve("run" + n + ".out");
        Path err = workDir.resolve("run" + n + ".err");
        Process process = new ProcessBuilder(cmd).directory(workDir.toFile())
                .redirectOutput(out.toFile()).redirectError(err.toFile()).start();
        return new Run(process, out, err);
    }

    private static final class Run {
        final Process process;
        final Path out;
        final Path err;

        Run(Process process, Path out, Path err) {
            this.process = process;
            this.out = out;
            this.err = err;
        }

        String out() {
            return read(out);
        }

        String err() {
            return read(err);
        }

        int exit() throws InterruptedException {
            assertTrue(process.waitFor(60, TimeUnit.SECONDS), "still running: " + err());
            return process.exitValue();
        }

        /** Like Ctrl-C or kill: the shutdown hook saves the context. */
        void stop() throws InterruptedException {
            process.destroy();
            exit();
        }
    }
}
