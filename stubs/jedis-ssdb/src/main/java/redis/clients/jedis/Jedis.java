package redis.clients.jedis;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;

import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.util.SafeEncoder;

/**
 * Stands in for the Jedis fork with SSDB commands that RedisClient is written against: stock jedis
 * 2.9.0 (its Jedis renamed to JedisBase) plus the four SSDB calls stock Jedis lacks. hclear, scan and
 * hscan go to SSDB as its own commands over the Redis protocol (SSDB's Redis front end passes unknown
 * commands through and answers with the reply fields as a multi-bulk). multiSetx sends one SETEX per
 * pair in one round trip, which SSDB's front end maps to its setx.
 */
public class Jedis extends JedisBase {

    public Jedis() {
        super();
    }

    public Jedis(String host) {
        super(host);
    }

    public Jedis(String host, int port) {
        super(host, port);
    }

    public Jedis(String host, int port, boolean ssl) {
        super(host, port, ssl);
    }

    public Jedis(String host, int port, boolean ssl, SSLSocketFactory sslSocketFactory,
                 SSLParameters sslParameters, HostnameVerifier hostnameVerifier) {
        super(host, port, ssl, sslSocketFactory, sslParameters, hostnameVerifier);
    }

    public Jedis(String host, int port, int timeout) {
        super(host, port, timeout);
    }

    public Jedis(String host, int port, int timeout, boolean ssl) {
        super(host, port, timeout, ssl);
    }

    public Jedis(String host, int port, int timeout, boolean ssl, SSLSocketFactory sslSocketFactory,
                 SSLParameters sslParameters, HostnameVerifier hostnameVerifier) {
        super(host, port, timeout, ssl, sslSocketFactory, sslParameters, hostnameVerifier);
    }

    public Jedis(String host, int port, int connectionTimeout, int soTimeout) {
        super(host, port, connectionTimeout, soTimeout);
    }

    public Jedis(String host, int port, int connectionTimeout, int soTimeout, boolean ssl) {
        super(host, port, connectionTimeout, soTimeout, ssl);
    }

    public Jedis(String host, int port, int connectionTimeout, int soTimeout, boolean ssl,
                 SSLSocketFactory sslSocketFactory, SSLParameters sslParameters, HostnameVerifier hostnameVerifier) {
        super(host, port, connectionTimeout, soTimeout, ssl, sslSocketFactory, sslParameters, hostnameVerifier);
    }

    public Jedis(JedisShardInfo shardInfo) {
        super(shardInfo);
    }

    public Jedis(URI uri) {
        super(uri);
    }

    public Jedis(URI uri, SSLSocketFactory sslSocketFactory, SSLParameters sslParameters,
                 HostnameVerifier hostnameVerifier) {
        super(uri, sslSocketFactory, sslParameters, hostnameVerifier);
    }

    public Jedis(URI uri, int timeout) {
        super(uri, timeout);
    }

    public Jedis(URI uri, int timeout, SSLSocketFactory sslSocketFactory, SSLParameters sslParameters,
                 HostnameVerifier hostnameVerifier) {
        super(uri, timeout, sslSocketFactory, sslParameters, hostnameVerifier);
    }

    public Jedis(URI uri, int connectionTimeout, int soTimeout) {
        super(uri, connectionTimeout, soTimeout);
    }

    public Jedis(URI uri, int connectionTimeout, int soTimeout, SSLSocketFactory sslSocketFactory,
                 SSLParameters sslParameters, HostnameVerifier hostnameVerifier) {
        super(uri, connectionTimeout, soTimeout, sslSocketFactory, sslParameters, hostnameVerifier);
    }

    /**
     * SSDB hclear: removes every field of the hash; the reply's first element is the removed count.
     */
    public List<byte[]> hclear(String key) {
        return ssdbCommand("hclear", key);
    }

    /**
     * Sets each key (even slots) to its value (odd slots) with a time to live of expSec seconds.
     */
    public void multiSetx(int expSec, String... keysValues) {
        checkIsInMultiOrPipeline();
        for (int i = 0; i < keysValues.length; i += 2) {
            client.setex(keysValues[i], expSec, keysValues[i + 1]);
        }
        for (Object reply : client.getAll()) {
            if (reply instanceof JedisDataException) {
                throw (JedisDataException) reply;
            }
        }
    }

    /**
     * SSDB scan: up to limit keys in (keyStart, keyEnd] in key order ("" = open end). Only the keys
     * are kept; the cursor is the last key returned, "" when none came back.
     */
    public ScanResult<String> scan(String keyStart, String keyEnd, int limit) {
        List<byte[]> reply = ssdbCommand("scan", keyStart, keyEnd, String.valueOf(limit));
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < reply.size(); i += 2) {
            keys.add(SafeEncoder.encode(reply.get(i)));
        }
        return new ScanResult<>(keys.isEmpty() ? "" : keys.get(keys.size() - 1), keys);
    }

    /**
     * SSDB hscan: up to count (default 10) fields after cursor ("" = from the first) with their
     * values; the cursor is the last field returned, "" when none came back.
     */
    public ScanResult<Map.Entry<String, String>> hscan(String key, String cursor, Integer count) {
        List<byte[]> reply = ssdbCommand("hscan", key, cursor, "", String.valueOf(count == null ? 10 : count));
        List<Map.Entry<String, String>> entries = new ArrayList<>();
        for (int i = 0; i + 1 < reply.size(); i += 2) {
            entries.add(new AbstractMap.SimpleImmutableEntry<>(
                SafeEncoder.encode(reply.get(i)), SafeEncoder.encode(reply.get(i + 1))));
        }
        return new ScanResult<>(entries.isEmpty() ? "" : entries.get(entries.size() - 1).getKey(), entries);
    }

    /**
     * Writes the command as a Redis protocol array straight to the socket (the enum of stock Jedis has
     * no SSDB names) and reads the multi-bulk reply. That read counts down a command that was never
     * counted up, so the count is reset, or the next pipeline on this pooled connection would stop one
     * reply short.
     */
    private List<byte[]> ssdbCommand(String... args) {
        checkIsInMultiOrPipeline();
        client.connect();
        StringBuilder request = new StringBuilder("*").append(args.length).append("\r\n");
        for (String arg : args) {
            request.append('$').append(arg.getBytes(StandardCharsets.UTF_8).length).append("\r\n")
                .append(arg).append("\r\n");
        }
        try {
            OutputStream out = client.getSocket().getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            throw new JedisConnectionException(e);
        }
        try {
            return client.getBinaryMultiBulkReply();
        } finally {
            client.resetPipelinedCount();
        }
    }
}
