/*
 * Each server starts at most once per JVM: the synchronized getters keep its port in a static
 * field. ssdbPort calls redisPort, so asking for the SSDB port also starts the single node.
 * startRedis launches a process and waits until it answers PING. context writes the settings to a
 * temporary file and hands its path to ConfigManager before the refresh.
 */
package com.sensorsdata.platform;

import com.sensorsdata.platform.common.ConfigManager;
import com.sensorsdata.platform.common.SensorsAppContext;
import com.sensorsdata.platform.common.spring.CommonSpringConfiguration;
import com.sensorsdata.stubs.ssdbserver.StandInSsdbServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * Starts redis-server (single node, and a one-node cluster) on free loopback ports, stopped when the
 * test JVM exits, the stand-in SSDB server in front of the single node, and builds the platform's
 * Spring context from a settings text as its callers do.
 */
public final class PlatformTestSupport {
    /**
     * Null until the matching getter first starts the server.
     */
    private static Integer redisPort;
    private static Integer clusterPort;
    private static Integer ssdbPort;

    private PlatformTestSupport() {
    }

    public static synchronized int redisPort() throws Exception {
        if (redisPort == null) {
            redisPort = startRedis();
        }
        return redisPort;
    }

    public static synchronized int clusterPort() throws Exception {
        if (clusterPort == null) {
            // Cluster mode needs every one of Redis's 16384 hash slots assigned before it serves
            // keys, so all go to this one node. Up to 100 polls, 100 ms apart, then wait for
            // cluster_state:ok; the port is stored either way.
            int port = startRedis("--cluster-enabled", "yes", "--cluster-config-file", "nodes.conf");
            try (Jedis jedis = new Jedis("127.0.0.1", port)) {
                jedis.clusterAddSlots(IntStream.range(0, 16384).toArray());
                for (int i = 0; i < 100 && !jedis.clusterInfo().contains("cluster_state:ok"); i++) {
                    Thread.sleep(100);
                }
            }
            clusterPort = port;
        }
        return clusterPort;
    }

    public static synchronized int ssdbPort() throws Exception {
        if (ssdbPort == null) {
            ssdbPort = new StandInSsdbServer(0, "127.0.0.1", redisPort()).start().getPort();
        }
        return ssdbPort;
    }

    static int startRedis(String... options) throws Exception {
        int port;
        // Port 0 lets the system pick a free loopback port, which is read and released for
        // redis-server to bind.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        Path dir = Files.createTempDirectory("redis");
        // An empty --save and appendonly off turn persistence off, and --dir keeps any server
        // files in the server's own temporary folder.
        List<String> command = new ArrayList<>(List.of("redis-server", "--port", String.valueOf(port),
            "--bind", "127.0.0.1", "--save", "", "--appendonly", "no", "--dir", dir.toString()));
        command.addAll(List.of(options));
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(dir.resolve("redis.log").toFile()).start();
        // The hook ends the child process when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Up to 100 PING attempts, 100 ms apart, about ten seconds, before failing with the log
        // path.
        for (int i = 0; i < 100; i++) {
            try (Jedis jedis = new Jedis("127.0.0.1", port)) {
                jedis.ping();
                return port;
            } catch (JedisConnectionException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("redis-server did not start, see " + dir.resolve("redis.log"));
    }

    public static AnnotationConfigApplicationContext context(String settings) throws Exception {
        Path file = Files.createTempFile("settings", ".json");
        Files.writeString(file, settings);
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // The settings path becomes ConfigManager's constructor argument, so beans built by the
        // refresh can read the settings.
        context.registerBean(ConfigManager.class, file.toString());
        context.register(SensorsAppContext.class, CommonSpringConfiguration.class);
        context.scan("com.sensorsdata.platform.core");
        context.refresh();
        return context;
    }
}
