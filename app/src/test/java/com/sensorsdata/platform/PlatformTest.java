/*
 * Runs the platform's Redis client and project service against real redis-server processes and an
 * in-memory H2 database. start builds one Spring context from settings naming a single node plus a
 * one-node cluster for database index 1. The H2 URL runs sql/project.sql when the database opens.
 * All tests share that context and those servers, and stop closes it. The tests cover single-node
 * and cluster commands, retry after the server dies, project storage with its cache, and
 * @AfterLoad callbacks.
 */
package com.sensorsdata.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sensorsdata.platform.common.client.RedisClient;
import com.sensorsdata.platform.common.config.KvClientConfig;
import com.sensorsdata.platform.common.db.AfterLoad;
import com.sensorsdata.platform.common.model.ProjectBean;
import com.sensorsdata.platform.core.service.ProjectService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.relational.core.mapping.event.AfterLoadEvent;

import redis.clients.jedis.Jedis;

class PlatformTest {
    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() throws Exception {
        // Indexes 0 and 3, used below, are not listed under databases, yet both connect as
        // single-node clients. DB_CLOSE_DELAY=-1 keeps the H2 database alive while no connection
        // is open.
        context = PlatformTestSupport.context("{\"redis\": {\"type\": \"single\", \"redis_list\": [\"127.0.0.1:"
            + PlatformTestSupport.redisPort() + "\"], \"databases\": {\"1\": {\"type\": \"cluster\","
            + " \"redis_list\": [\"127.0.0.1:" + PlatformTestSupport.clusterPort() + "\"]}}},"
            + " \"jdbc_url\": \"jdbc:h2:mem:platform;DB_CLOSE_DELAY=-1;"
            + "INIT=RUNSCRIPT FROM 'classpath:sql/project.sql'\", \"jdbc_user\": \"sa\", \"jdbc_password\": \"\"}");
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void singleNodeRedisByDatabaseIndex() throws Exception {
        RedisClient redis = RedisClient.getInstance(0);
        RedisClient redis3 = RedisClient.getInstance(3);
        assertEquals(RedisClient.RedisType.SINGLE, redis.getRedisType());
        // The server lives for the whole JVM, so both databases are flushed first; the counts
        // below depend on that empty start.
        redis.flushDB();
        redis3.flushDB();

        assertEquals("OK", redis.set("k", "v"));
        assertEquals("v", redis.get("k"));
        // Index 3 is a separate Redis database on the same server, so a key set through index 0 is
        // not seen there.
        assertNull(redis3.get("k"));
        // setnx returns 0 because k already exists, and k keeps its value.
        assertEquals(0L, redis.setnx("k", "w"));
        redis.setex("t", "1", 100);
        assertTrue(redis.ttl("t") > 0 && redis.ttl("t") <= 100);
        assertEquals(5L, redis.incrBy("n", 5));
        assertEquals(2L, redis.del(new String[] {"t", "n"}));
        assertFalse(redis.exists("t"));

        redis.hmset("h", Map.of("a", "1", "b", "2"));
        redis.hset("h", "c", "3");
        assertEquals(12L, redis.hincrBy("h", "a", 11));
        assertEquals(Arrays.asList("12", null), redis.hmget("h", new String[] {"a", "x"}));
        assertEquals(1L, redis.hdel("h", new String[] {"b"}));
        assertEquals(Map.of("a", "12", "c", "3"), redis.hgetAll("h"));
        // hclear reports one removed key for the whole hash, not one per field.
        assertEquals(1L, redis.hclear("h"));
        assertNull(redis.hget("h", "a"));

        redis.rpush("l", "a", "b");
        redis.lpush("l", "z");
        // lpush puts z at the head and rpush appends, so the range 0..-1 reads z, a, b.
        assertEquals(List.of("z", "a", "b"), redis.lrange("l", 0, -1));
        assertEquals("b", redis.rpop("l"));
        assertEquals("z", redis.lpop("l"));
        assertEquals(1L, redis.llen("l"));

        Map<String, String> batch = new LinkedHashMap<>();
        batch.put("m1", "1");
        batch.put("m2", "2");
        redis.msetex(batch, 100);
        assertEquals(List.of("1", "2"), redis.mget(List.of("m1", "m2")));
        assertTrue(redis.ttl("m2") > 0);
        // An odd-length key/value array fails as RedisException.
        assertThrows(RedisClient.RedisException.class, () -> redis.mset(new String[] {"a", "1", "b"}));

        assertEquals(new HashSet<>(List.of("m1", "m2")), new HashSet<>(redis.scanAll("m")));
        // Four keys are left in database 0: k, l, m1 and m2, since t and n were deleted and h was
        // cleared.
        assertEquals(4, redis.scanAll("").size());
        assertEquals(1, redis.scanAll(1).size());
    }

    @Test
    void retriesOnAFreshConnectionAfterTheServerWentAway() throws Exception {
        int port = PlatformTestSupport.startRedis();
        KvClientConfig config = new KvClientConfig();
        config.setKvType(KvClientConfig.KvType.REDIS);
        config.setServerList(List.of("127.0.0.1:" + port));
        // This client is built directly on a fresh server from startRedis, so shutting that server
        // down leaves the shared ones running.
        RedisClient redis = new RedisClient(0, true);
        redis.init(config);
        redis.set("k", "v");
        try (Jedis jedis = new Jedis("127.0.0.1", port)) {
            jedis.shutdown();
        }
        // each attempt fails (the pooled connection is broken, then no new one can be made),
        // and the failure comes as RedisException
        assertThrows(RedisClient.RedisException.class, () -> redis.get("k"));
        redis.destroy();
    }

    @Test
    void clusterRedisTagsKeysWithTheDatabaseIndex() throws Exception {
        RedisClient redis = RedisClient.getInstance(1);
        assertEquals(RedisClient.RedisType.CLUSTER, redis.getRedisType());

        redis.set("xa", "1");
        redis.mset(new String[] {"xb", "2", "xc", "3"});
        redis.msetex(Map.of("xd", "4"), 100);
        assertEquals(Arrays.asList("1", "2", "3", "4"), redis.mget(new String[] {"xa", "xb", "xc", "xd"}));
        try (Jedis jedis = new Jedis("127.0.0.1", PlatformTestSupport.clusterPort())) {
            // On the node itself each key carries the database index as a hash tag, so all keys of
            // one index fall into one cluster slot. The TTL set through msetex is on the tagged
            // key.
            assertEquals("1", jedis.get("{1}xa"));
            assertTrue(jedis.ttl("{1}xd") > 0);
        }
        // a cluster SCAN needs a MATCH with the hash tag, which every scan of the client brings
        assertEquals(Set.of("xa", "xb", "xc", "xd"), new HashSet<>(redis.scanAll("x")));
        assertEquals(Set.of("xa", "xb", "xc", "xd"), new HashSet<>(redis.scanAll("")));
        assertEquals(4L, redis.del(new String[] {"xa", "xb", "xc", "xd"}));
    }

    @Test
    void projectsAddFindUpdateDeleteAndCache() {
        ProjectService service = context.getBean(ProjectService.class);
        ProjectBean demo = new ProjectBean();
        demo.setName("demo");
        demo.setCname("Demo");
        demo.setStatus(ProjectBean.ProjectStatus.NORMAL.id());
        demo.setSuperToken("s1");
        int id = service.addProject(demo).getId();
        // The new project is counted right away in the cached list.
        assertEquals(1, service.getAllProjectsFromCache().size());

        ProjectBean found = service.findProjectByNameAndStatus("demo", ProjectBean.ProjectStatus.NORMAL.id());
        assertEquals(id, found.getId());
        assertFalse(found.getIsCsm());
        assertTrue(found.getIsAutoCreate());
        assertNotNull(found.getCreateTime());
        assertNull(service.findProjectByNameAndStatus("demo", ProjectBean.ProjectStatus.DELETED.id()));

        ProjectBean update = new ProjectBean();
        update.setId(id);
        update.setCname("Demo 2");
        // An update with only id and cname changes just the cname; name and super token keep their
        // stored values, as the reads below show.
        service.updateProject(update);
        found = service.findProjectById(id);
        assertEquals("Demo 2", found.getCname());
        assertEquals("demo", found.getName());
        assertEquals("s1", found.getSuperToken());

        ProjectBean other = new ProjectBean();
        other.setName("other");
        other.setStatus(ProjectBean.ProjectStatus.NORMAL.id());
        service.addProject(other);
        // the cached list stays as it was until findAllEnabledProjects puts the fresh one
        assertEquals(1, service.getAllProjectsFromCache().size());
        service.deleteProject(found);
        assertEquals(Set.of("other"), service.findAllEnabledProjects().stream()
            .map(ProjectBean::getName).collect(Collectors.toSet()));
        // The fresh list holds only "other", since demo is deleted, and the cache now has that one
        // entry.
        assertEquals(1, service.getAllProjectsFromCache().size());

        assertNull(service.findProjectByName("demo"));
        ProjectBean deleted = service.findProjectById(id);
        // Deleting keeps the row but renames it to "._<name>_.<id>", sets DELETED status and a
        // delete time. The name is freed, so a lookup of "demo" finds nothing.
        assertEquals("._demo_." + id, deleted.getName());
        assertEquals(ProjectBean.ProjectStatus.DELETED.id(), deleted.getStatus());
        assertNotNull(deleted.getDeleteTime());
        assertEquals("Demo 2", deleted.getCname());
    }

    @Test
    void afterLoadMethodsRunWhenAnEntityIsLoaded() {
        Loaded loaded = new Loaded();
        // Publishing the event makes the context call the entity's @AfterLoad method. A method
        // that throws surfaces as a RuntimeException with a fixed message.
        context.publishEvent(new AfterLoadEvent<>(loaded));
        assertTrue(loaded.ready);
        RuntimeException e = assertThrows(RuntimeException.class,
            () -> context.publishEvent(new AfterLoadEvent<>(new Failing())));
        assertEquals("fail to invoke afterLoad method", e.getMessage());
    }

    public static class Loaded {
        boolean ready;

        @AfterLoad
        public void init() {
            ready = true;
        }
    }

    public static class Failing {
        @AfterLoad
        public void init() {
            throw new IllegalStateException("broken row");
        }
    }
}
