/*
 * STAND-IN for an SSDB server as RedisClient's "ssdb" type reaches it through SSDB's Redis front end;
 * SSDB cannot be had here. It listens on loopback, speaks the Redis protocol and keeps no data of its
 * own: a real redis-server (--redis) stores everything. Every command is passed to that redis-server
 * unchanged and its reply relayed unchanged, except SSDB's own hclear, scan and hscan, which it does
 * itself over the redis-server's data (see README.md, "The stand-in SSDB server").
 */
package com.sensorsdata.stubs.ssdbserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class StandInSsdbServer {
    /** hclear: the hash's field count, then the hash is removed; a name that is no hash has 0 fields. */
    private static final String HCLEAR_SCRIPT = "if redis.call('TYPE', KEYS[1]).ok ~= 'hash' then return 0 end "
        + "local n = redis.call('HLEN', KEYS[1]) redis.call('DEL', KEYS[1]) return n";

    private final ServerSocket server;
    private final String redisHost;
    private final int redisPort;

    public StandInSsdbServer(int port, String redisHost, int redisPort) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.redisHost = redisHost;
        this.redisPort = redisPort;
    }

    public StandInSsdbServer start() {
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    Thread session = new Thread(() -> serve(client), "ssdb-stand-in-" + client.getPort());
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    if (!server.isClosed()) {
                        System.err.println("accept failed: " + e);
                    }
                }
            }
        }, "ssdb-stand-in-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /**
     * --port N --redis HOST:PORT
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opts.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        if (!opts.containsKey("port") || !opts.containsKey("redis")) {
            System.err.println("usage: StandInSsdbServer --port N --redis HOST:PORT");
            System.exit(2);
        }
        String redis = opts.get("redis");
        int colon = redis.lastIndexOf(':');
        StandInSsdbServer s = new StandInSsdbServer(Integer.parseInt(opts.get("port")), redis.substring(0, colon),
            Integer.parseInt(redis.substring(colon + 1))).start();
        System.err.println("Stand-in SSDB server on 127.0.0.1:" + s.getPort() + ", data in redis-server " + redis);
        Thread.currentThread().join();
    }

    /** One client connection, with its own connection to the redis-server, one command at a time. */
    private void serve(Socket client) {
        try (Socket c = client; Socket redis = new Socket(redisHost, redisPort)) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = new BufferedOutputStream(c.getOutputStream());
            Backend backend = new Backend(new BufferedInputStream(redis.getInputStream()),
                new BufferedOutputStream(redis.getOutputStream()));
            while (true) {
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                Object request = read(in, raw);
                if (!(request instanceof List) || ((List<?>) request).isEmpty()) {
                    writeError(out, "ERR protocol error: expected an array of bulk strings");
                    out.flush();
                    return;
                }
                List<?> args = (List<?>) request;
                String name = new String((byte[]) args.get(0), StandardCharsets.UTF_8).toLowerCase();
                if (name.equals("hclear") || name.equals("scan") || name.equals("hscan")) {
                    try {
                        writeArray(out, ssdbCommand(backend, name, args));
                    } catch (RedisError e) {
                        writeError(out, e.getMessage());
                    } catch (RuntimeException e) {
                        writeError(out, "ERR " + e);
                    }
                } else {
                    backend.out.write(raw.toByteArray());
                    backend.out.flush();
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    read(backend.in, reply);
                    reply.writeTo(out);
                }
                out.flush();
            }
        } catch (EOFException | SocketException e) {
            // the client or the redis-server closed or reset the connection
        } catch (IOException e) {
            System.err.println("connection ended: " + e);
        }
    }

    /**
     * hclear name: [removed field count]; scan key_start key_end limit: keys with their values;
     * hscan name key_start key_end limit: fields with their values. A range holds k with
     * key_start &lt; k &lt;= key_end in byte order, "" leaving that side open; at most limit entries.
     */
    private static List<byte[]> ssdbCommand(Backend backend, String name, List<?> args) throws IOException, RedisError {
        int expected = name.equals("hclear") ? 2 : name.equals("scan") ? 4 : 5;
        if (args.size() != expected) {
            throw new RedisError("ERR wrong number of arguments for '" + name + "' command");
        }
        if (name.equals("hclear")) {
            Object removed = backend.call(bytes("EVAL"), bytes(HCLEAR_SCRIPT), bytes("1"), (byte[]) args.get(1));
            return List.of(bytes(String.valueOf(removed)));
        }
        int n = args.size();
        byte[] start = (byte[]) args.get(n - 3);
        byte[] end = (byte[]) args.get(n - 2);
        int limit = Integer.parseInt(new String((byte[]) args.get(n - 1), StandardCharsets.UTF_8));
        TreeMap<byte[], byte[]> entries = new TreeMap<>(Arrays::compareUnsigned);
        if (name.equals("scan")) {
            // SSDB's key-value space: the string keys of the redis-server
            String cursor = "0";
            do {
                List<?> page = (List<?>) backend.call(bytes("SCAN"), bytes(cursor), bytes("COUNT"), bytes("1000"),
                    bytes("TYPE"), bytes("string"));
                cursor = new String((byte[]) page.get(0), StandardCharsets.UTF_8);
                for (Object key : (List<?>) page.get(1)) {
                    if (inRange((byte[]) key, start, end)) {
                        entries.put((byte[]) key, null);
                    }
                }
            } while (!cursor.equals("0"));
        } else {
            List<?> all = (List<?>) backend.call(bytes("HGETALL"), (byte[]) args.get(1));
            for (int i = 0; i + 1 < all.size(); i += 2) {
                if (inRange((byte[]) all.get(i), start, end)) {
                    entries.put((byte[]) all.get(i), (byte[]) all.get(i + 1));
                }
            }
        }
        List<byte[]> keys = new ArrayList<>(entries.keySet()).subList(0, Math.min(Math.max(limit, 0), entries.size()));
        List<?> values = new ArrayList<>(entries.values());
        if (name.equals("scan") && !keys.isEmpty()) {
            List<byte[]> mget = new ArrayList<>(keys);
            mget.add(0, bytes("MGET"));
            values = (List<?>) backend.call(mget.toArray(new byte[0][]));
        }
        List<byte[]> reply = new ArrayList<>();
        for (int i = 0; i < keys.size(); i++) {
            // a key that expired since the SCAN is left out
            if (values.get(i) != null) {
                reply.add(keys.get(i));
                reply.add((byte[]) values.get(i));
            }
        }
        return reply;
    }

    private static boolean inRange(byte[] key, byte[] start, byte[] end) {
        return (start.length == 0 || Arrays.compareUnsigned(key, start) > 0)
            && (end.length == 0 || Arrays.compareUnsigned(key, end) <= 0);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** The client's connection to the redis-server. */
    private static final class Backend {
        final InputStream in;
        final OutputStream out;

        Backend(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        /** Sends one command and reads its reply; an error reply is thrown. */
        Object call(byte[]... args) throws IOException, RedisError {
            writeArray(out, Arrays.asList(args));
            out.flush();
            Object reply = read(in, null);
            if (reply instanceof RedisError) {
                throw (RedisError) reply;
            }
            return reply;
        }
    }

    /** An error reply ("-..."), as read or to be sent. */
    private static final class RedisError extends Exception {
        RedisError(String message) {
            super(message);
        }
    }

    /**
     * Reads one Redis protocol value, copying its bytes to raw (when given): a status as String, an
     * error as RedisError, an integer as Long, a bulk string as byte[], an array as List, nil as null.
     */
    private static Object read(InputStream in, ByteArrayOutputStream raw) throws IOException {
        String line = readLine(in, raw);
        String rest = line.substring(1);
        switch (line.charAt(0)) {
            case '+':
                return rest;
            case '-':
                return new RedisError(rest);
            case ':':
                return Long.parseLong(rest);
            case '$': {
                int length = Integer.parseInt(rest);
                if (length < 0) {
                    return null;
                }
                byte[] data = in.readNBytes(length + 2);
                if (data.length < length + 2) {
                    throw new EOFException();
                }
                if (raw != null) {
                    raw.write(data);
                }
                return Arrays.copyOf(data, length);
            }
            case '*': {
                int count = Integer.parseInt(rest);
                if (count < 0) {
                    return null;
                }
                List<Object> items = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    items.add(read(in, raw));
                }
                return items;
            }
            default:
                throw new IOException("not a Redis protocol value: " + line);
        }
    }

    /** One line without its CRLF; EOFException when the stream ends first. */
    private static String readLine(InputStream in, ByteArrayOutputStream raw) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                throw new EOFException();
            }
            line.write(b);
        }
        if (raw != null) {
            line.writeTo(raw);
            raw.write('\n');
        }
        byte[] text = line.toByteArray();
        if (text.length < 2 || text[text.length - 1] != '\r') {
            throw new IOException("bad Redis protocol line");
        }
        return new String(text, 0, text.length - 1, StandardCharsets.UTF_8);
    }

    private static void writeArray(OutputStream out, List<byte[]> items) throws IOException {
        out.write(bytes("*" + items.size() + "\r\n"));
        for (byte[] item : items) {
            out.write(bytes("$" + item.length + "\r\n"));
            out.write(item);
            out.write(bytes("\r\n"));
        }
    }

    private static void writeError(OutputStream out, String message) throws IOException {
        out.write(bytes("-" + message + "\r\n"));
    }
}
