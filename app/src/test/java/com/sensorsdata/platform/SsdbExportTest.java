package com.sensorsdata.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sensorsdata.platform.common.Constants;
import com.sensorsdata.platform.common.client.RedisClient;
import com.sensorsdata.platform.common.utils.SsdbKvToFileUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ScanResult;

class SsdbExportTest {

    @Test
    void ssdbClientWritesTaggedKeysScansClearsAndExportsWhatItStored() throws Exception {
        int port = PlatformTestSupport.redisPort();
        Path output = Files.createTempFile("ssdb", ".json");
        AnnotationConfigApplicationContext context = PlatformTestSupport.context("{\"redis\": {\"type\": \"single\","
            + " \"redis_list\": [\"127.0.0.1:" + port + "\"], \"databases\": {\"4\": {\"type\": \"ssdb\","
            + " \"redis_list\": [\"127.0.0.1:" + PlatformTestSupport.ssdbPort() + "\"]}}}, \"global\": {"
            + "\"export_ssdb_data_to_file\": true, \"ssdb_data_output_file\": \"" + output + "\"},"
            + " \"jdbc_url\": \"jdbc:h2:mem:ssdb\"}");
        SsdbKvToFileUtils.tryStartOutputFileThread();
        RedisClient ssdb = RedisClient.getInstance(4);
        assertEquals(RedisClient.RedisType.SSDB, ssdb.getRedisType());
        // the scans below see the whole store, where every key must carry the hash tag
        ssdb.flushDB();
        Map<String, String> batch = new LinkedHashMap<>();
        batch.put("a", "1");
        batch.put("ab", "2");
        batch.put("ac", "3");
        batch.put("b", "4");
        ssdb.msetex(batch, 60);
        ssdb.msetex(Map.of("c", "5"), 60);
        assertEquals("1", ssdb.get("a"));
        // the stand-in keeps the data in the redis-server behind it
        try (Jedis jedis = new Jedis("127.0.0.1", port)) {
            assertEquals("4", jedis.get("{4}b"));
            assertTrue(jedis.ttl("{4}c") > 0);
            // a key of database index 2 in the same store
            jedis.set("{2}d", "6");
        }

        // prefix "a" scans ("{4}a", "{4}b"]: the end key is dropped and the start key put back,
        // on the first page only; the next page keeps the range's end
        assertEquals(List.of("a", "ab", "ac"), ssdb.scanAll("a"));
        assertEquals(List.of(), ssdb.scan(ssdb.scan(2, "a"), 2, "a").getResult());
        assertEquals(2, ssdb.scanAll(2).size());
        assertEquals(List.of("a", "ab", "ac", "b", "c"), ssdb.scanAll(""));

        ssdb.hmset("h", Map.of("f1", "1", "f2", "2", "f3", "3"));
        Map<String, String> fields = new HashMap<>();
        ScanResult<Map.Entry<String, String>> page = null;
        do {
            page = ssdb.hscan("h", page, 2);
            assertTrue(page.getResult().size() <= 2);
            for (Map.Entry<String, String> field : page.getResult()) {
                assertNull(fields.put(field.getKey(), field.getValue()));
            }
        } while (!ssdb.isScanEnd(page));
        assertEquals(Map.of("f1", "1", "f2", "2", "f3", "3"), fields);
        assertEquals(3L, ssdb.hclear("h"));
        assertEquals(Map.of(), ssdb.hgetAll("h"));

        // closing the context runs the hook that drains the queue into the file
        context.close();
        Set<Map<?, ?>> records = new HashSet<>();
        for (String line : Files.readAllLines(output)) {
            records.add(Constants.DEFAULT_OBJECT_MAPPER.readValue(line, Map.class));
        }
        assertEquals(Set.of(Map.of("k", "a", "v", "1", "e", 60), Map.of("k", "ab", "v", "2", "e", 60),
            Map.of("k", "ac", "v", "3", "e", 60), Map.of("k", "b", "v", "4", "e", 60),
            Map.of("k", "c", "v", "5", "e", 60)), records);
    }
}
