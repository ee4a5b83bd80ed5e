package com.sensorsdata.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sensorsdata.platform.common.Constants;
import com.sensorsdata.platform.common.client.RedisClient;
import com.sensorsdata.platform.common.utils.SsdbKvToFileUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import redis.clients.jedis.Jedis;

class SsdbExportTest {

    @Test
    void ssdbClientWritesTaggedKeysAndExportsWhatItStored() throws Exception {
        int port = PlatformTestSupport.redisPort();
        Path output = Files.createTempFile("ssdb", ".json");
        AnnotationConfigApplicationContext context = PlatformTestSupport.context("{\"redis\": {\"type\": \"single\","
            + " \"redis_list\": [\"127.0.0.1:" + port + "\"], \"databases\": {\"4\": {\"type\": \"ssdb\","
            + " \"redis_list\": [\"127.0.0.1:" + port + "\"]}}}, \"global\": {\"export_ssdb_data_to_file\": true,"
            + " \"ssdb_data_output_file\": \"" + output + "\"}, \"jdbc_url\": \"jdbc:h2:mem:ssdb\"}");
        SsdbKvToFileUtils.tryStartOutputFileThread();
        RedisClient ssdb = RedisClient.getInstance(4);
        assertEquals(RedisClient.RedisType.SSDB, ssdb.getRedisType());
        Map<String, String> batch = new LinkedHashMap<>();
        batch.put("a", "1");
        batch.put("b", "2");
        ssdb.msetex(batch, 60);
        ssdb.msetex(Map.of("c", "3"), 60);
        assertEquals("1", ssdb.get("a"));
        try (Jedis jedis = new Jedis("127.0.0.1", port)) {
            assertEquals("2", jedis.get("{4}b"));
            assertTrue(jedis.ttl("{4}c") > 0);
        }

        // closing the context runs the hook that drains the queue into the file
        context.close();
        Set<Map<?, ?>> records = new HashSet<>();
        for (String line : Files.readAllLines(output)) {
            records.add(Constants.DEFAULT_OBJECT_MAPPER.readValue(line, Map.class));
        }
        assertEquals(Set.of(Map.of("k", "a", "v", "1", "e", 60), Map.of("k", "b", "v", "2", "e", 60),
            Map.of("k", "c", "v", "3", "e", 60)), records);
    }
}
