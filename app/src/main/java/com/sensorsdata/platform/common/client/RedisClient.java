/*
 * Wraps Jedis so that one logical key-value database can sit on a Redis cluster, a single Redis
 * server or an SSDB server, chosen per database index from configuration. After construction, one
 * of the init methods (or Spring's afterPropertiesSet) sets redisType and builds either a
 * JedisCluster or a JedisPool. Each data method then prefixes its keys, runs its command through
 * executeWithRetry, which borrows a pooled connection or uses the shared cluster object, and
 * returns the reply. CLUSTER and SSDB connections never select a numbered database here, so their
 * keys carry a "{databaseIndex}" prefix that keeps indexes apart; scans strip it again. Some SSDB
 * writes are also passed to SsdbKvToFileUtils while its getExportSsdbDataToFile flag is set.
 */
package com.sensorsdata.platform.common.client;

import com.sensorsdata.platform.common.ConfigManager;
import com.sensorsdata.platform.common.Constants;
import com.sensorsdata.platform.common.SensorsAppContext;
import com.sensorsdata.platform.common.config.KvClientConfig;
import com.sensorsdata.platform.common.config.RedisClientConfig;
import com.sensorsdata.platform.common.utils.SsdbKvToFileUtils;
import com.sensorsdata.platform.common.utils.StrBuilderPool;
import com.sensorsdata.platform.common.utils.Timer;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.util.SafeEncoder;

/**
 * One instance serves one database index. Until an init method has run, redisType is null and
 * neither jedisPool nor jedisCluster exists, so every data method fails. Spring manages the
 * instance through InitializingBean and DisposableBean: afterPropertiesSet connects it and destroy
 * releases its connections.
 */
public class RedisClient implements KvClientInterface, DisposableBean, InitializingBean {

    private static final Logger logger = LoggerFactory.getLogger(RedisClient.class);
    /**
     * Used twice: as the longest wait for a free pooled connection and as the socket timeout
     * passed to each JedisPool.
     */
    private static final int TIMEOUT = 30000;
    /**
     * redis 类的数目
     */
    private static final int DEFAULT_REDIS_COUNT = 10;
    private static final int JEDIS_POOL_MAX_IDLE = 5;
    private static final int JEDIS_POOL_MIN_IDLE = 1;
    /**
     * Attempt count shared by connecting in init, executeWithRetry, hclear and scanHash. Each
     * failed attempt sleeps JEDIS_SLEEP_WHEN_RETRY_SEC, so a call that fails every time takes
     * about three seconds before it throws.
     */
    private static final int JEDIS_MAX_RETRY = 3;
    private static final int JEDIS_SLEEP_WHEN_RETRY_SEC = 1;
    /**
     * Upper bound on the batch size scanAll asks for per SCAN round; smaller limits use a batch of
     * 2000.
     */
    private static final int MAX_LOAD_AMOUNT = 5000;
    /**
     * SCAN cursor that Redis and the cluster return once iteration is complete.
     */
    private static final String REDIS_END_CURSOR = "0";
    /**
     * 128 * 1024 * 1024 = 134,217,728 bytes; rewriteAofIfNeeded only starts a rewrite once the AOF
     * file has reached this size.
     */
    private static final int REDIS_AOF_SIZE_UPPER_LIMIT = 128 * 1024 * 1024;

    /**
     * Set by either init method. For the RedisClientConfig path it is assembled from the per-index
     * config; for the KvClientConfig path it is the caller's object as given.
     */
    private KvClientConfig clientConfig = null;
    /**
     * Built in the constructor and shared by the JedisPool or JedisCluster created later, so the
     * constructor's pool settings apply to both kinds of connection.
     */
    private JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
    /**
     * Created only for SINGLE and SSDB; getJedis, flushDB and rewriteAofIfNeeded need it.
     */
    private JedisPool jedisPool;
    /**
     * Assigned only by connectRedis for CLUSTER, so an instance set up through
     * init(KvClientConfig) never gets one.
     */
    private JedisCluster jedisCluster;
    private RedisType redisType;

    // redis database index
    private int databaseIndex;

    // 是否给 key 加上 {databaseIndex} hashtag
    private static boolean addClusterHashTag = true;

    /**
     * The flag is static, so this changes key naming for every instance and every index at once.
     * Keys written while it was on are stored as "{index}key" and are no longer found by the same
     * names once it is turned off.
     */
    public static void setAddClusterHashTag(boolean addClusterHashTag) {
        RedisClient.addClusterHashTag = addClusterHashTag;
    }

    /**
     * Looks up the Spring bean named "redisClient" followed by the index, so index 2 resolves to
     * the bean "redisClient2".
     */
    public static RedisClient getInstance(int index) {
        return SensorsAppContext.getService(RedisClient.class, "redisClient" + index);
    }

    /**
     * Uses short-lived connection settings: each borrowed connection is tested on borrow.
     */
    public RedisClient(int index) {
        this(index, false);
    }

    /**
     * constructor
     *
     * @param databaseIndex DB index
     */
    public RedisClient(int databaseIndex, boolean longConnection) {
        this.databaseIndex = databaseIndex;
        jedisPoolConfig.setMaxWaitMillis(TIMEOUT);
        jedisPoolConfig.setMaxIdle(JEDIS_POOL_MAX_IDLE);
        jedisPoolConfig.setMinIdle(JEDIS_POOL_MIN_IDLE);
        // The two modes are exclusive. Short-lived use tests each connection when it is borrowed;
        // long-lived use tests only idle connections in the background.
        jedisPoolConfig.setTestOnBorrow(!longConnection);
        jedisPoolConfig.setTestWhileIdle(longConnection);
        if (longConnection) {
            // In commons-pool a non-positive idle time turns off eviction by idle time, so
            // long-lived connections stay in the pool and are only checked by the idle test.
            jedisPoolConfig.setMinEvictableIdleTimeMillis(0);
        }
    }


    /**
     * Chosen from configuration. It decides the connection kind, whether keys get the database
     * hash tag, and which command variant each method uses.
     */
    public enum RedisType {
        CLUSTER,
        SINGLE,
        SSDB
    }

    /**
     * A checked IOException, so every data method forces callers to handle a failed Redis call.
     */
    public static class RedisException extends IOException {

        public RedisException(String message) {
            super(message);
        }

        public RedisException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Must be injected before afterPropertiesSet runs, because that method reads the Redis
     * configuration from it.
     */
    @Autowired
    private ConfigManager configManager;

    /**
     * The configured type is upper-cased with Locale.ROOT before the enum lookup, so "single" maps
     * to SINGLE. A null type means CLUSTER, and a name that is not one of the three constants
     * makes valueOf throw IllegalArgumentException.
     */
    public static RedisType getRedisType(RedisClientConfig redisClientConfig) {
        RedisType redisType;
        if (redisClientConfig.getType() != null) {
            redisType = RedisType.valueOf(redisClientConfig.getType().toUpperCase(Locale.ROOT));
        } else {
            redisType = RedisType.CLUSTER;
        }

        return redisType;
    }

    /**
     * connect to redis
     *
     * @param redisClientConfig redis config
     * @return true - connct success
     */
    private boolean connectRedis(RedisClientConfig redisClientConfig) {

        // Every exception in here, including a malformed address, is turned into a false return,
        // which makes init try again rather than fail at once.
        try {
            switch (redisType) {
                case CLUSTER:
                    Set<HostAndPort> jedisClusterNodes = new HashSet<>();
                    for (String redisHostPort : redisClientConfig.getRedisList()) {
                        // Each entry must read "host:port"; an entry without a port leaves
                        // splitList with one element, and the index 1 access throws, which is
                        // caught below.
                        String[] splitList = StringUtils.split(redisHostPort, ":");
                        HostAndPort hostAndPort = new HostAndPort(splitList[0], Integer.parseInt(splitList[1]));
                        jedisClusterNodes.add(hostAndPort);
                    }
                    jedisCluster = new JedisCluster(jedisClusterNodes, jedisPoolConfig); // 固定管理 database 0
                    logger.info("Connect to RedisCluster, nodes: {}", jedisCluster.getClusterNodes().keySet());
                    break;

                case SSDB:
                    // Only the entry at the configured master index is used; the other listed
                    // servers are ignored for SSDB and SINGLE.
                    String ssdbMaster = redisClientConfig.getRedisList().get(redisClientConfig.getMasterIndex());
                    URI uri = URI.create("redis://" + ssdbMaster);
                    jedisPool = new JedisPool(jedisPoolConfig, uri.getHost(), uri.getPort(), TIMEOUT, redisClientConfig.getPassword());
                    logger.info("Create JedisPool, SSDB: {}", ssdbMaster);
                    break;

                case SINGLE:
                    String redisMaster = redisClientConfig.getRedisList().get(redisClientConfig.getMasterIndex());
                    uri = URI.create("redis://" + redisMaster);
                    // Unlike the SSDB pool above, this pool selects databaseIndex, which is why
                    // SINGLE keys need no hash tag prefix.
                    jedisPool = new JedisPool(jedisPoolConfig, uri.getHost(), uri.getPort(), TIMEOUT, redisClientConfig.getPassword(), databaseIndex);
                    logger.info("Create JedisPool, Redis: {}", redisMaster);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            logger.warn("Connect to Redis with exception:", e);
            return false;
        }

        return true;
    }

    @Override
    public void destroy() {
        // Either field may be null depending on the type, so each one is checked separately. A
        // failure while closing the cluster is only logged, so shutdown goes on.
        if (jedisPool != null) {
            jedisPool.destroy();
            logger.info("RedisClient pool closed. [databaseIndex={}]", databaseIndex);
        }
        if (jedisCluster != null) {
            try {
                jedisCluster.close();
            } catch (Exception e) {
                logger.info("Close JedisCluster with exception " + databaseIndex, e);
            }
            logger.info("RedisClient cluster closed. [databaseIndex={}]", databaseIndex);
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Spring calls this once injection is complete; it takes the index-specific section
        // through init(RedisClientConfig).
        init(configManager.getRedisClientConfig());
    }

    /**
     * init by config
     *
     * @param config config
     * @throws RedisException ex
     */
    public void init(RedisClientConfig config) throws RedisException {
        // The per-index section decides the type, the servers and the password, while
        // databaseIndex itself always comes from the constructor.
        RedisClientConfig redisClientConfig = config.getDatabaseConfig(databaseIndex);
        this.redisType = getRedisType(redisClientConfig);

        this.clientConfig = new KvClientConfig();
        if (redisType == RedisType.SSDB) {
            this.clientConfig.setKvType(KvClientConfig.KvType.SSDB);
        } else {
            this.clientConfig.setKvType(KvClientConfig.KvType.REDIS);
        }
        this.clientConfig.setServerList(redisClientConfig.getRedisList());
        this.clientConfig.setPassword(redisClientConfig.getPassword());
        this.clientConfig.setMasterIndex(redisClientConfig.getMasterIndex());
        this.clientConfig.setDbIndex(databaseIndex);

        // Gives three connect attempts with a one-second sleep between them: the counter goes 3 to
        // 2, 2 to 1 and 1 to 0. After the third failure no sleep happens and RedisException is
        // thrown.
        int leftConnectRetry = JEDIS_MAX_RETRY;
        while (leftConnectRetry-- > 0) {
            if (connectRedis(redisClientConfig)) {
                break;
            }
            if (leftConnectRetry > 0) {
                logger.info("RedisClient try to reconnect to Redis.");
                Timer.sleepSec(JEDIS_SLEEP_WHEN_RETRY_SEC);
            } else {
                throw new RedisException("Init redis client failed.");
            }
        }

        // Only a single server gets the AOF check; a failure there is logged inside
        // rewriteAofIfNeeded and does not stop init.
        if (getRedisType() == RedisType.SINGLE) {
            rewriteAofIfNeeded();
        }

    }

    /**
     * init by KvClientConfig
     *
     * @param config client config
     * @throws RedisException ex
     */
    public void init(KvClientConfig config) throws RedisException {
        // The caller's config is stored as is. Unlike the other init, this path makes one attempt
        // without retry and never builds a JedisCluster.
        this.clientConfig = config;
        KvClientConfig.KvType kvType = config.getKvType();
        // REDIS maps to SINGLE and SSDB to SSDB; any other kind, or none, leaves the type as
        // CLUSTER.
        if (kvType != null) {
            if (kvType == KvClientConfig.KvType.REDIS) {
                redisType = RedisType.SINGLE;
            } else if (kvType == KvClientConfig.KvType.SSDB) {
                redisType = RedisType.SSDB;
            } else {
                redisType = RedisType.CLUSTER;
            }
        } else {
            redisType = RedisType.CLUSTER;
        }

        // The pool for SINGLE selects the constructor's databaseIndex, not config.getDbIndex().
        initPool(config);

        if (getRedisType() == RedisType.SINGLE) {
            rewriteAofIfNeeded();
        }
    }

    /**
     * Only SSDB and SINGLE get a pool here. A failure is logged and thrown as RedisException.
     */
    private void initPool(KvClientConfig config) throws RedisException {
        // Mirrors the SSDB and SINGLE branches of connectRedis, but a failure is thrown at once
        // instead of being reported as false.
        try {
            switch (redisType) {
                case SSDB:
                    String ssdbMaster = config.getServerList().get(config.getMasterIndex());
                    URI uri = URI.create("redis://" + ssdbMaster);
                    jedisPool = new JedisPool(jedisPoolConfig, uri.getHost(), uri.getPort(), TIMEOUT, config.getPassword());
                    logger.info("Create JedisPool, SSDB: {}", ssdbMaster);
                    break;

                case SINGLE:
                    String redisMaster = config.getServerList().get(config.getMasterIndex());
                    uri = URI.create("redis://" + redisMaster);
                    jedisPool = new JedisPool(jedisPoolConfig, uri.getHost(), uri.getPort(), TIMEOUT, config.getPassword(), databaseIndex);
                    logger.info("Create JedisPool, Redis: {}", redisMaster);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            logger.warn("Connect to Redis with exception:", e);
            throw new RedisException("Init redis client failed.", e);
        }
    }


    /**
     * Generate the key according to ***_**_**.
     *
     * @param firstKey  first key
     * @param secondKey second key
     * @param thirdKey  third key
     * @return generate key
     */
    @Override
    public String generateKey(String firstKey, String secondKey, int thirdKey) {
        StrBuilderPool.StrBuilderNode builderNode = StrBuilderPool.getInstance();
        // Adds the project prefix only for a non-default project, so generateKey("a", "b", 5)
        // gives "p_5#a_b", while the default project gives "a_b".
        if (thirdKey != Constants.DEFAULT_PROJECT_ID) {
            builderNode.append("p_").append(thirdKey).append('#');
        }
        return builderNode
            .append(firstKey).append('_')
            .append(secondKey).toString();
    }

    /**
     * Generate the key, prefixed with p_{secondKey}# unless secondKey is 1.
     *
     * @param firstKey  first key
     * @param secondKey second key
     * @return generate key
     */
    @Override
    public String generateKey(String firstKey, int secondKey) {
        // The default project returns firstKey unchanged; any other id, such as 7, gives "p_7#"
        // followed by firstKey.
        if (secondKey == Constants.DEFAULT_PROJECT_ID) {
            return firstKey;
        } else {
            return StrBuilderPool.getInstance().append("p_").append(secondKey).append('#').append(firstKey).toString();
        }
    }

    public KvClientConfig getConfigInfo() {
        return clientConfig;
    }

    /**
     * bgrewriteaof to avoid aof file increasing sharply
     */
    private void rewriteAofIfNeeded() {
        // The connection comes from the pool and is closed by try-with-resources, so this needs a
        // SINGLE or SSDB pool.
        try (Jedis jedis = getJedis()) {
            String aofInfo = jedis.info("Persistence");
            boolean isRewriteAof = false;
            long aofCurrentSize = 0;
            boolean aofRewriteInProgress = false;
            boolean aofRewriteScheduled = false;

            // INFO answers with lines of "name:value". Values are trimmed so a trailing carriage
            // return does not break Long.parseLong or the "1" comparisons; fields this loop does
            // not look for are skipped.
            for (String info : aofInfo.split("\n")) {
                String[] tmpInfo = info.split(":");
                if (info.startsWith("aof_current_size")) {
                    aofCurrentSize = Long.parseLong(tmpInfo[1].trim());
                } else if (info.startsWith("aof_rewrite_in_progress")) {
                    aofRewriteInProgress = "1".equals(tmpInfo[1].trim());
                } else if (info.startsWith("aof_rewrite_scheduled")) {
                    aofRewriteScheduled = "1".equals(tmpInfo[1].trim());
                }

            }

            logger.debug("get redis aof info. [aof_current_size={}, aof_rewrite_in_progress={}, aof_rewrite_scheduled={}]",
                aofCurrentSize, aofRewriteInProgress, aofRewriteScheduled);

            // aof需要 128mb 以上才进行 rewrite
            if (aofCurrentSize >= REDIS_AOF_SIZE_UPPER_LIMIT) {
                if (!aofRewriteInProgress && !aofRewriteScheduled) {
                    // 当前没有rewrite，新起一个rewrite 子进程
                    isRewriteAof = true;
                }
            }

            // 触发异步bgrewriteaof
            if (isRewriteAof) {
                // BGREWRITEAOF returns at once while the server rewrites in the background; the
                // reply is only logged.
                String ret = jedis.bgrewriteaof();
                logger.info("sucessfully execute bgrewriteaof. [ret='{}']", ret);
            }

        } catch (Exception e) {
            // Any failure, including an unexpected INFO format, is logged and swallowed, so this
            // check can never make initialisation fail.
            logger.warn("fail to execute bgrewriteaof.", e);
        }
    }

    /**
     * Each call borrows a pooled connection that the caller must close, otherwise the pool runs
     * out after its maximum number of borrows.
     */
    private Jedis getJedis() {
        return jedisPool.getResource();
    }

    private JedisCluster getJedisCluster() {
        return jedisCluster;
    }

    public RedisType getRedisType() {
        return this.redisType;
    }

    /**
     * The right side is the borrowed Jedis and is null for CLUSTER, so the pair tells
     * closeCommandsHandler whether there is anything to return to the pool.
     */
    Pair<JedisCommands, Jedis> getJedisCommandsHandler() {
        JedisCommands jedisCommands;
        Jedis jedis = null;
        switch (getRedisType()) {
            case SINGLE:
            case SSDB:
                jedis = getJedis();
                jedisCommands = jedis;
                break;
            default:
                jedisCommands = getJedisCluster();
                break;
        }
        return Pair.of(jedisCommands, jedis);
    }

    /**
     * Only pooled connections are closed; the shared JedisCluster stays open for later calls.
     */
    private void closeCommandsHandler(Pair<JedisCommands, Jedis> redisCommandsHandler) {
        if (redisCommandsHandler == null) {
            return;
        }

        if (redisCommandsHandler.getRight() != null) {
            redisCommandsHandler.getRight().close();
        }
    }

    /**
     * Cluster 和 SSDB 在开启时给 key 拼接 hash-tag
     *
     * @return bool
     */
    private boolean isClusterHashTagEnabled() {
        // CLUSTER and SSDB never select databaseIndex, so the "{index}" prefix is what separates
        // indexes. In a cluster the braces are also a hash tag, which puts all of one index's keys
        // in one slot and lets multi-key commands such as MGET, MSET and DEL run on them.
        return (redisType == RedisType.CLUSTER || redisType == RedisType.SSDB) && addClusterHashTag;
    }

    /**
     * SSDB 和 单机 redis 共用 jedis连接池
     *
     * @return true - use jedis pool
     */
    private boolean usesJedisPool() {
        return redisType == RedisType.SINGLE || redisType == RedisType.SSDB;
    }

    /**
     * Returns a new array with every key prefixed, or the same array when tagging is off; for
     * index 3, ["a","b"] becomes ["{3}a","{3}b"].
     */
    private String[] addHashTagForClusterKeys(String[] keys) {
        if (isClusterHashTagEnabled()) {
            String[] clusterKeys = new String[keys.length];
            for (int i = 0; i < keys.length; i++) {
                clusterKeys[i] = "{" + this.databaseIndex + "}" + keys[i];
            }
            return clusterKeys;
        }
        return keys;
    }

    /**
     * For index 3 with tagging on, "user" becomes "{3}user"; for SINGLE the key is returned
     * unchanged.
     */
    public String addHashTagForClusterKey(String key) {
        if (isClusterHashTagEnabled()) {
            return "{" + this.databaseIndex + "}" + key;
        }
        return key;
    }

    /**
     * Drops everything up to and including the first "{index}", so "{3}user" gives "user". It
     * expects the tag to be present, which holds for keys returned by a scan that matched the
     * tagged prefix.
     */
    private String removeHashTagFromKey(String key) {
        if (isClusterHashTagEnabled()) {
            String hashTag = "{" + this.databaseIndex + "}";
            return key.substring(key.indexOf(hashTag) + hashTag.length());
        }
        return key;
    }

    /**
     * Runs the operation up to three times, each time with a fresh pooled connection or the shared
     * cluster, and returns the first result that comes back without an exception. The lambda runs
     * again from its start on each attempt, so a side effect placed before its Redis call, such as
     * the SSDB file export, may happen more than once.
     */
    private <R> R executeWithRetry(JedisOperation<R> operation, String exceptionMessage) throws RedisException {
        int leftRetry = JEDIS_MAX_RETRY;
        while (leftRetry-- > 0) {
            JedisCommands jedisCommands = null;
            try {
                if (usesJedisPool()) {
                    jedisCommands = getJedis();
                } else {
                    jedisCommands = getJedisCluster();
                }
                // A null result from the operation is returned as is; only a thrown exception
                // causes another attempt.
                return operation.operate(jedisCommands);
            } catch (Exception e) {
                // Each failure sleeps before it is logged, so the wait comes before the next
                // attempt.
                Timer.sleepSec(JEDIS_SLEEP_WHEN_RETRY_SEC);
                logger.warn("RedisClient handle Redis '{}' failed, with exception:", exceptionMessage, e);
            } finally {
                // Pooled connections are closed on every path, success or failure, to return them
                // to the pool; the cluster object is shared and must stay open.
                if (redisType != RedisType.CLUSTER && jedisCommands != null) {
                    ((Jedis) jedisCommands).close();
                }
            }
        }

        throw new RedisException(new StringBuilder("Redis '")
                .append(exceptionMessage).append("' failed").toString());
    }

    /**
     * Queues one command per argument array on a single pipeline, then reads the replies in the
     * same order as args.
     */
    private <T> List<T>
    executePipeline(RedisOperation<T> operation, List<String[]> args, Jedis jedis) {
        Pipeline pipeline = jedis.pipelined();
        List<Response<T>> responses = new ArrayList<>();
        for (String[] arg : args) {
            responses.add(operation.operate(pipeline, arg));
        }
        // sync must come before Response.get, because a Response has no value until the pipeline
        // has been flushed and read.
        pipeline.sync();
        return responses.stream().map(Response::get).collect(Collectors.toList());
    }


    /**
     * setex for a batch.
     *
     * @param keyValues Key-value.
     * @param expSec    Expire second
     * @throws RedisException
     */
    @Override
    public void msetex(final Map<String, String> keyValues, final int expSec) throws RedisException {
        // Three paths by type. SINGLE sends one SETEX per entry in a single pipeline, SSDB sends
        // one multiSetx call, and CLUSTER issues a separate SETEX per key. The returned null only
        // satisfies the generic operation type.
        executeWithRetry(handler -> {
            if (handler instanceof Jedis) {
                // For SINGLE no key is tagged, because the pool already selects databaseIndex.
                if (getRedisType() == RedisType.SINGLE) {
                    List<String[]> args = new ArrayList<>();
                    for (Map.Entry<String, String> entry : keyValues.entrySet()) {
                        args.add(new String[]{entry.getKey(), entry.getValue()});
                    }
                    executePipeline((pipeline, arg) -> pipeline.setex(arg[0], expSec, arg[1]), args, (Jedis) handler);
                } else {
                    // Keys and values alternate, so {a:1, b:2} on index 3 becomes
                    // ["{3}a","1","{3}b","2"], two slots per entry.
                    String[] exArgs = new String[keyValues.size() * 2];
                    int idx = 0;
                    for (Map.Entry<String, String> entry : keyValues.entrySet()) {
                        exArgs[idx++] = addHashTagForClusterKey(entry.getKey());
                        exArgs[idx++] = entry.getValue();
                    }
                    ((Jedis) handler).multiSetx(expSec, exArgs);

                    // The export gets the caller's untagged map, not the prefixed keys sent to the
                    // server.
                    if (SsdbKvToFileUtils.getExportSsdbDataToFile()) {
                        SsdbKvToFileUtils.msetex(keyValues, expSec);
                    }
                }
            } else {
                // The keys are set one by one, so a failure part way leaves earlier keys written,
                // and a retry writes all of them again.
                for (Map.Entry<String, String> entry : keyValues.entrySet()) {
                    getJedisCluster().setex(addHashTagForClusterKey(entry.getKey()), expSec, entry.getValue());
                }
            }
            return null;
        }, "msetex");
    }


    /**
     * Outside SSDB one DEL covers all keys; SSDB needs its own hclear per key, and the per-key
     * counts are summed.
     */
    public Long hclear(String[] keys) throws RedisException {
        if (getRedisType() != RedisType.SSDB) {
            return del(keys);
        }
        long delCount = 0L;
        for (String key : keys) {
            delCount += hclear(key);
        }
        return delCount;
    }


    /**
     * Outside SSDB a hash is an ordinary key and is removed with DEL; del already retries, and its
     * failure is wrapped once more here.
     */
    public Long hclear(String key) throws RedisException {
        if (getRedisType() != RedisType.SSDB) {
            try {
                return del(key);
            } catch (Exception e) {
                throw new RedisException("Redis 'hclear' failed", e);
            }
        }

        // This loop repeats executeWithRetry's pattern because hclear is not part of JedisCommands
        // and needs a pooled Jedis directly.
        int leftRetry = JEDIS_MAX_RETRY;
        key = addHashTagForClusterKey(key);
        while (leftRetry-- > 0) {
            try (Jedis jedis = getJedis()) {
                List<byte[]> delMemberData = jedis.hclear(key);
                // The first reply element is read as a decimal count of removed fields; the bytes
                // are decoded with the platform's default charset.
                return Long.parseLong(new String(delMemberData.get(0)));
            } catch (Exception e) {
                logger.warn("RedisClient handle Redis 'hclear' failed, with exception:", e);
                Timer.sleepSec(JEDIS_SLEEP_WHEN_RETRY_SEC);
            }
        }
        throw new RedisException("Redis 'hclear' failed");
    }

    /**
     * The byte keys are sent as given, with no hash tag, so callers must pass already prefixed
     * keys. A cluster deletes them one by one and sums the counts, while a pool sends a single
     * DEL.
     */
    @Override
    public Long del(byte[][] keys) throws RedisException {
        return executeWithRetry(jedisCommands -> {
            if (redisType == RedisType.CLUSTER) {
                long delCount = 0L;
                for (byte[] key : keys) {
                    delCount += ((JedisCluster) jedisCommands).del(key);
                }
                return delCount;
            } else {
                return ((Jedis) jedisCommands).del(keys);
            }
        }, "del");
    }

    /**
     * The export receives the untagged keys, while the server receives the tagged copies.
     */
    @Override
    public Long del(String[] keys) throws RedisException {
        final String[] tmpKeys = addHashTagForClusterKeys(keys);
        return executeWithRetry(jedisCommands -> {
            if (redisType == RedisType.CLUSTER) {
                return ((JedisCluster) jedisCommands).del(tmpKeys);
            } else if (redisType == RedisType.SSDB) {
                if (SsdbKvToFileUtils.getExportSsdbDataToFile()) {
                    SsdbKvToFileUtils.del(keys);
                }
                return ((Jedis) jedisCommands).del(tmpKeys);
            } else {
                return ((Jedis) jedisCommands).del(tmpKeys);
            }
        }, "del");
    }

    /**
     * Returns the number of keys removed, 0 or 1 for a single key.
     */
    @Override
    public Long del(String key) throws RedisException {
        key = addHashTagForClusterKey(key);
        final String tmpKey = key;
        return executeWithRetry(jedisCommands ->
            jedisCommands.del(tmpKey), "del");
    }


    /**
     * The key bytes come from String.getBytes() with the platform default charset, after tagging.
     */
    @Override
    public String setexBinary(String key, byte[] value, int seconds) throws RedisException {
        key = addHashTagForClusterKey(key);
        final String tmpKey = key;
        return executeWithRetry(jedisCommands -> {
            if (redisType == RedisType.CLUSTER) {
                return ((JedisCluster) jedisCommands).setex(tmpKey.getBytes(), seconds, value);
            } else {
                return ((Jedis) jedisCommands).setex(tmpKey.getBytes(), seconds, value);
            }
        }, "setex");
    }

    @Override
    public String setex(String key, String value, int seconds) throws RedisException {
        key = addHashTagForClusterKey(key);
        final String tmpKey = key;
        return executeWithRetry(jedisCommands ->
            jedisCommands.setex(tmpKey, seconds, value), "setex");
    }

    /**
     * Returns 1 when the key was created and 0 when it already existed; an existing key keeps its
     * value.
     */
    @Override
    public long setnx(String key, String value) throws RedisException {
        key = addHashTagForClusterKey(key);
        final String tmpKey = key;
        return executeWithRetry(jedisCommands ->
            jedisCommands.setnx(tmpKey, value), "setnx");
    }


    /**
     * The original key is kept separately because the export works with untagged names while the
     * server gets the tagged one.
     */
    @Override
    public String set(String key, String value) throws RedisException {
        final String origKey = key;
        key = addHashTagForClusterKey(key);
        final String tmpKey = key;

        return executeWithRetry(jedisCommands -> {
            // The export call runs inside the retried lambda before SET, so it runs once per
            // attempt, including attempts whose SET then fails.
            if (redisType == RedisType.SSDB && SsdbKvToFileUtils.getExportSsdbDataToFile()) {
                SsdbKvToFileUtils.set(origKey, value);
            }
            return jedisCommands.set(tmpKey, value);
        }, "set");
    }


    /**
     * Stores the new value and returns the previous one, or null when the key did not exist.
     */
    public String getSet(String key, String value) throws RedisException {
        key = addHashTagForClusterKey(key);
        final String tmpKey = key;
        return executeWithRetry(jedisCommands ->
            jedisCommands.getSet(tmpKey, value), "getset");
    }


    /**
     * SafeEncoder turns the tagged key into UTF-8 bytes, while the value is stored as raw bytes.
     */
    @Override
    public String set(String key, byte[] value) throws RedisException {
        key = addHashTagForClusterKey(key);
        final byte[] tmpKey = SafeEncoder.encode(key);
        return executeWithRetry(jedisCommands -> {
            if (redisType == RedisType.CLUSTER) {
                return ((JedisCluster) jedisCommands).set(tmpKey, value);
            } else {
                return ((Jedis) jedisCommands).set(tmpKey, value);
            }
        }, "set");
    }

    @Override
    public String get(String key) throws RedisException {
        key = addHashTagForClusterKey(key);
        final String tmpKey = key;
        return executeWithRetry(jedisCommands ->
            jedisCommands.get(tmpKey), "get");
    }


    /**
     * Reads the value as raw bytes, using the same UTF-8 key encoding as set(String, byte[]).
     */
    @Override
    public byte[] getBinary(String key) throws RedisException {
        key = addHashTagForClusterKey(key);
        final byte[] tmpKey = SafeEncoder.encode(key);
        return executeWithRetry(jedisCommands -> {
            if (redisType == RedisType.CLUSTER) {
                return ((JedisCluster) jedisCommands).get(tmpKey);
            } else {
                return ((Jedis) jedisCommands).get(tmpKey);
            }
        }, "get");
    }


    /**
     * Keys are sent untagged, like del(byte[][]); the replies follow the key order, with null for
     * a missing key.
     */
    @Override
    public List<byte[]> mget(final byte[][] keys) throws RedisException {
        return executeWithRetry(jedisCommands -> {
            if (redisType == RedisType.CLUSTER) {
                return ((JedisCluster) jedisCommands).mget(keys);
            } else {
                return ((Jedis) jedisCommands).mget(keys);
            }
        }, "mget");
    }

    /**
     * Copies the list into an array and reuses the String[] variant, so tagging and retry work the
     * same way.
     */
    @Override
    public List<String> mget(List<String> keys) throws RedisException {
        return mget(keys.toArray(new String[0]));
    }

    /**
     * Replies follow the caller's key order even though the server sees tagged keys.
     */
    @Override
    public List<String> mget(String[] keys) throws RedisException {
        final String[] tmpKeys = addHashTagForClusterKeys(keys);
        return executeWithRetry(jedisCommands -> {
            if (redisType == RedisType.CLUSTER) {
                return ((JedisCluster) jedisCommands).mget(tmpKeys);
            } else {
                return ((Jedis) jedisCommands).mget(tmpKeys);
            }
        }, "mget");
    }

    /**
     * Only even positions hold keys, so ["a","1","b","2"] on index 3 becomes
     * ["{3}a","1","{3}b","2"] and the values stay untouched.
     */
    private String[] addHashTagForMsetKeys(String[] keys) {
        if (isClusterHashTagEnabled()) {
            // "key1", "value1", "key2", "value2", ..., "keyN", "valueN"
            String[] clusterKeys = new String[keys.length];
            for (int i = 0; i < keys.length; i++) {
                if (i % 2 == 0) {
                    clusterKeys[i] = addHashTagForClusterKey(keys[i]);
                } else {
                    clusterKeys[i] = keys[i];
                }
            }
            return clusterKeys;
        }
        return keys;
    }

    /**
     * MSET sets every pair or none; the reply is the server's status string.
     */
    @Override
    public String mset(String[] keysvalues) throws RedisException {
        // The length check runs before tagging or any connection, so an odd count fails without
        // contacting the server.
        if (keysvalues.length % 2 != 0) {
            throw new RedisException("mset fields length must be even");
        }
        final String[] tmpKeysValues = addHashTagForMsetKeys(keysvalues);
        return executeWithRetry(jedisCommands -> {
            if (redisType == RedisType.CLUSTER) {
                return ((JedisCluster) jedisCommands).mset(tmpKeysValues);
            } else {
                if (redisType == RedisType.SSDB && SsdbKvToFileUtils.getExportSsdbDataToFile()) {
                    SsdbKvToFileUtils.mset(keysvalues);
                }
                return ((Jedis) jedisCommands).mset(tmpKeysValues);
            }
        }, "mset");
    }

    /**
     * Returns 1 when every key was set and 0 when any key already existed, in which case none is
     * written.
     */
    @Override
    public Long msetnx(String[] keysvalues) throws RedisException {
        if (keysvalues.length % 2 != 0) {
            throw new RedisException("msetnx fields length must be even");
        }
        final String[] tmpKeysValues = addHashTagForMsetKeys(keysvalues);
        return executeWithRetry(jedisCommands -> {
            if (getRedisType() == RedisType.CLUSTER) {
                return ((JedisCluster) jedisCommands).msetnx(tmpKeysValues);
            } else {
                Long flag = ((Jedis) jedisCommands).msetnx(tmpKeysValues);
                // The export only follows an MSETNX that set every key, so refused writes never
                // reach the file.
                if (getRedisType() == RedisType.SSDB
                    && SsdbKvToFileUtils.getExportSsdbDataToFile()
                    && flag == 1L) {
                    SsdbKvToFileUtils.mset(keysvalues);
                }
                return flag;
            }
        }, "msetnx");
    }

    /**
     * The command's reply, which says whether the key existed, is discarded.
     */
    @Override
    public void expire(String key, int seconds) throws RedisException {
        key = addHashTagForClusterKey(key);
        final String tmpKey = key;
        executeWithRetry(jedisCommands ->
            jedisCommands.expire(tmpKey, seconds), "expire");
    }

    /**
     * Returns the remaining lifetime in seconds as the server reports it, including its negative
     * codes for a missing key or a key without expiry.
     */
    @Override
    public Long ttl(String key) throws RedisException {
        key = addHashTagForClusterKey(key);
        final String tmpKey = key;
        return executeWithRetry(jedisCommands ->
            jedisCommands.ttl(tmpKey), "ttl");
    }

    @Override
    public boolean exists(String key) throws RedisException {
        key = addHashTagForClusterKey(key);
        final String tmpKey = key;
        return executeWithRetry(jedisCommands ->
            jedisCommands.exists(tmpKey), "exists");
    }

    /**
     * As with set, the export uses the untagged key and runs before the write on every attempt.
     */
    @Override
    public Long hset(String key, String field, String value) throws RedisException {
        final String origKey = key;
        key = addHashTagForClusterKey(key);
        final String tmpKey = key;

        return executeWithRetry(jedisCommands -> {
            if (redisType == RedisType.SSDB && SsdbKvToFileUtils.getExportSsdbDataToFile()) {
                SsdbKvToFileUtils.hset(origKey, field, value);
            }
            return jedisCommands.hset(tmpKey, field, value);
        }, "hset");
    }

    /**
     * Adds delta to the field atomically on the server and returns the new value; a missing field
     * counts from 0.
     */
    @Override
    public Long hincrBy(String key, String field, long delta) throws RedisException {
        key = addHashTagForClusterKey(key);
        final String tmpKey = key;
        return executeWithRetry(jedisCommands ->
            jedisCommands.hincrBy(tmpKey, field, delta), "hincrBy");
    }

    /**
     * The map keys are field names and stay untagged; only the hash key itself gets the prefix.
     */
    @Override
    public String hmsetBinary(String key, Map<byte[], byte[]> valueMap) throws RedisException {
        key = addHashTagForClusterKey(key);
        final byte[] tmpKey = SafeEncoder.encode(key);
        return executeWithRetry(jedisCommands -> {
            if (redisType == RedisType.CLUSTER) {
                return ((JedisCluster) jedisCommands).hmset(tmpKey, valueMap);
            } else {
                return ((Jedis) jedisCommands).hmset(tmpKey, valueMap);
            }
        }, "hmset");
    }

    @Override
    public String hmset(String key, Map<String, String> valueMap) throws RedisException {
        key = addHashTagForClusterKey(key);
        final String tmpKey = key;
        return executeWithRetry(jedisCommands ->
            jedisCommands.hmset(tmpKey, valueMap), "hmset");
    }

    @Override
    public Set<String> hkeys(String key) throws RedisException {
        key = addHashTagForClusterKey(key);
        final String tmpKey = key;
        return executeWithRetry(jedisCommands ->
            jedisCommands.hkeys(tmpKey), "hkeys");
    }

    @Override
    public List<String> hmget(String key, String[] fields) throws RedisException {
        key = addHashTagForClusterKey(key);
        final String tmpKey = key;
        return executeWithRetry(jedisCommands ->
            jedisCommands.hmget(tmpKey, fields), "hmget");
    }

    /**
     * Returns one entry per requested field in the same order, null where a field is missing.
     */
    @Override
    public List<byte[]> hmgetBinary(String key, byte[][] fields) throws RedisException {
        key = addHashTagForClusterKey(key);
        final byte[] tmpKey = SafeEncoder.encode(key);
        return executeWithRetry(jedisCommands -> {
            if (redisType == RedisType.CLUSTER) {
                return ((JedisCluster) jedisCommands).hmget(tmpKey, fields);
            } else {
                return ((Jedis) jedisCommands).hmget(tmpKey, fields);
            }
        }, "hmget");
    }

    @Override
    public Long hdel(String key, String[] fields) throws RedisException {
        key = addHashTagForClusterKey(key);
        final String tmpKey = key;
        return executeWithRetry(jedisCommands ->
            jedisCommands.hdel(tmpKey, fields), "hdel");
    }

    @Override
    public String hget(String key, String field) throws RedisException {
        key = addHashTagForClusterKey(key);
        final String tmpKey = key;
        return executeWithRetry(jedisCommands ->
            jedisCommands.hget(tmpKey, field), "hget");
    }

    @Override
    public Map<String, String> hgetAll(String key) throws RedisException {
        key = addHashTagForClusterKey(key);
        final String tmpKey = key;
        return executeWithRetry(jedisCommands ->
            jedisCommands.hgetAll(tmpKey), "hgetAll");
    }

    /**
     * Binary counterpart of hgetAll; the key is tagged and then encoded as UTF-8 with SafeEncoder.
     */
    @Override
    public Map<byte[], byte[]> hgetAllBinary(String key) throws RedisException {
        key = addHashTagForClusterKey(key);
        final byte[] tmpKey = SafeEncoder.encode(key);
        return executeWithRetry(jedisCommands -> {
            if (redisType == RedisType.CLUSTER) {
                return ((JedisCluster) jedisCommands).hgetAll(tmpKey);
            } else {
                return ((Jedis) jedisCommands).hgetAll(tmpKey);
            }
        }, "hgetAll");
    }


    /**
     * Uses the pool directly with no retry, so it needs a SINGLE or SSDB pool. For SINGLE it
     * empties only the selected databaseIndex.
     */
    public void flushDB() {
        try (Jedis jedis = getJedis()) {
            jedis.flushDB();
        }
    }

    /**
     * Returns the specified elements of the list stored at key.
     *
     * @param key   key
     * @param start start, 0 means first element
     * @param end   end, -1 means last element
     * @return An array that contains specified part of list.
     * @throws RedisException exception
     */
    public List<String> lrange(String key, long start, long end) throws RedisException {
        key = addHashTagForClusterKey(key);
        final String tmpKey = key;
        return executeWithRetry(jedisCommands ->
            jedisCommands.lrange(tmpKey, start, end), "lrange");
    }

    /**
     * Returns the element at index index in the list stored at key.
     * The index is zero-based, so 0 means the first element, 1 the second element and so on.
     * Negative indices can be used to designate elements starting at the tail of the list.
     *
     * @param key   key
     * @param index start, 0 means first element
     * @return Element at index index in the list stored at key
     * @throws RedisException exception
     */
    public String lindex(String key, long index) throws RedisException {
        key = addHashTagForClusterKey(key);
        final String tmpKey = key;
        return executeWithRetry(jedisCommands ->
            jedisCommands.lindex(tmpKey, index), "lindex");

    }

    /**
     * Insert all the specified values at the head of the list stored at key.
     *
     * @param key   key
     * @param value value
     * @return the length of the list after the push operation
     * @throws RedisException exception
     */
    public Long lpush(String key, String value) throws RedisException {
        key = addHashTagForClusterKey(key);
        final String tmpKey = key;
        return executeWithRetry(jedisCommands ->
            jedisCommands.lpush(tmpKey, value), "lpush");
    }

    /**
     * Removes and returns the last element of the list stored at key.
     *
     * @param key key
     * @return The value of the last element, or null when key does not exist.
     * @throws RedisException exception
     */
    public String rpop(String key) throws RedisException {
        key = addHashTagForClusterKey(key);
        final String tmpKey = key;
        return executeWithRetry(jedisCommands ->
            jedisCommands.rpop(tmpKey), "rpop");
    }

    /**
     * Insert all the specified values at the tail of the list stored at key.
     * If key does not exist, it is created as empty list before
     * performing the push operation.
     *
     * @param key    key
     * @param string value
     * @return the length of the list after the push operation
     * @throws RedisException exception
     */
    public Long rpush(String key, String... string) throws RedisException {
        // All given values are pushed in one command under the tagged key, so they arrive in the
        // list together.
        key = addHashTagForClusterKey(key);
        final String tmpKey = key;
        return executeWithRetry(jedisCommands ->
            jedisCommands.rpush(tmpKey, string), "rpush");
    }

    /**
     * Trim an existing list so that it will contain only the specified range of elements specified.
     *
     * @param key   key
     * @param start start, 0 means first element
     * @param end   end, -1 means last element
     * @return Status code reply
     * @throws RedisException exception
     */
    public String ltrim(String key, long start, long end) throws RedisException {
        key = addHashTagForClusterKey(key);
        final String tmpKey = key;
        return executeWithRetry(jedisCommands ->
            jedisCommands.ltrim(tmpKey, start, end), "ltrim");
    }

    /**
     * The increment is atomic on the server. Because executeWithRetry can run it again after a
     * failure, a retried call may add more than one.
     */
    @Override
    public Long incr(String key) throws RedisException {
        key = addHashTagForClusterKey(key);
        final String tmpKey = key;
        return executeWithRetry(jedisCommands ->
            jedisCommands.incr(tmpKey), "incr");
    }

    @Override
    public Long incrBy(String key, long increment) throws RedisException {
        key = addHashTagForClusterKey(key);
        final String tmpKey = key;
        return executeWithRetry(jedisCommands ->
            jedisCommands.incrBy(tmpKey, increment), "incrBy");
    }

    /**
     * An empty pattern becomes an empty byte array in scanHash, which adds no MATCH.
     */
    @Override
    public ScanResult<Map.Entry<String, String>>
    hscan(String key, final ScanResult<Map.Entry<String, String>> scanResult, Integer count) throws RedisException {
        return hscan(key, scanResult, count, "");
    }

    @Override
    public ScanResult<Map.Entry<String, String>>
    hscan(String key, final ScanResult<Map.Entry<String, String>> scanResult, Integer count, String pattern)
        throws RedisException {
        return scanHash(key, scanResult, count, SafeEncoder.encode(pattern));
    }


    /**
     * Scans one hash page per call: the caller passes back the previous ScanResult to continue, or
     * null to start. CLUSTER and SINGLE use the standard HSCAN cursor, while SSDB uses another
     * hscan variant on a pooled connection.
     */
    private ScanResult<Map.Entry<String, String>>
    scanHash(String key, final ScanResult<Map.Entry<String, String>> scanResult, Integer count, byte[] pattern)
        throws RedisException {
        int leftRetry = JEDIS_MAX_RETRY;
        String cursor;
        key = addHashTagForClusterKey(key);

        while (leftRetry-- > 0) {
            Pair<JedisCommands, Jedis> redisCommandsHandler = null;
            try {
                // CLUSTER and SINGLE share this branch because getJedisCommandsHandler hides which
                // connection type serves the command.
                if (getRedisType() == RedisType.CLUSTER
                    || getRedisType() == RedisType.SINGLE) {
                    redisCommandsHandler = getJedisCommandsHandler();
                    ScanParams scanParams = new ScanParams();
                    if (count != null) {
                        scanParams.count(count);
                    }
                    if (pattern.length > 0) {
                        scanParams.match(pattern);
                    }
                    // Cursor "0" starts a new HSCAN; a non-null cursor in the previous result
                    // continues it.
                    cursor = "0";
                    if (scanResult != null && scanResult.getStringCursor() != null) {
                        cursor = scanResult.getStringCursor();
                    }
                    return redisCommandsHandler.getLeft().hscan(key, cursor, scanParams);
                } else {
                    // The SSDB call takes no ScanParams, so the pattern is ignored here and an
                    // empty cursor starts from the beginning.
                    try (Jedis jedis = getJedis()) {
                        cursor = "";
                        if (scanResult != null && scanResult.getStringCursor() != null) {
                            cursor = scanResult.getStringCursor();
                        }
                        return jedis.hscan(key, cursor, count);
                    }
                }
            } catch (Exception e) {
                logger.warn("RedisClient handle Redis 'hscan' failed, with exception:", e);
                Timer.sleepSec(JEDIS_SLEEP_WHEN_RETRY_SEC);
            } finally {
                // Returns the borrowed connection after each attempt; the pair is null on the SSDB
                // path, which closes its own connection.
                closeCommandsHandler(redisCommandsHandler);
            }
        }

        throw new RedisException("RedisClient 'hscan' failed");
    }


    /**
     * A limit of -1 means no limit: every key that matches the pattern is collected.
     */
    public List<String> scanAll(String pattern) throws RedisException {
        return scanAll(pattern, -1);
    }

    public List<String> scanAll(int limit) throws RedisException {
        return scanAll("", limit);
    }

    /**
     * scan all keys
     *
     * @param limit max size to return
     * @return keys list
     * @throws RedisException exception
     */
    public List<String> scanAll(String pattern, int limit) throws RedisException {
        // Calls scan repeatedly, carrying each result into the next call as the continuation,
        // until the limit is met or isScanExhausted reports the end. The hash tag is stripped from
        // every collected key.
        ArrayList<String> ret = new ArrayList<>();
        int count = 0;
        // Batch size per round is 2000, or 5000 when the limit is above 5000; a limit of 10000
        // therefore scans 5000 keys per round.
        int tmpMaxLoadAmount = 2000;
        if (limit > MAX_LOAD_AMOUNT) {
            tmpMaxLoadAmount = MAX_LOAD_AMOUNT;
        }
        ScanResult<String> scanResult = this.scan(tmpMaxLoadAmount, pattern);
        count += collectScanKeys(limit, count, scanResult, ret);
        while (true) {
            // A negative limit skips this test, so only exhaustion ends the loop.
            if (limit >= 0 && count >= limit) {
                break;
            }
            // SSDB has no end cursor, so for it exhaustion means a page smaller than the batch
            // size.
            if (isScanExhausted(scanResult, tmpMaxLoadAmount)) {
                break;
            }
            scanResult = this.scan(scanResult, tmpMaxLoadAmount, pattern);
            count += collectScanKeys(limit, count, scanResult, ret);
        }
        return ret;
    }

    /**
     * Adds the page's keys without their hash tag and returns how many were added. With a limit it
     * stops as soon as the limit is reached and returns the running total instead, which makes the
     * caller's sum at least the limit and ends its loop.
     */
    private int collectScanKeys(int limit, int count, ScanResult<String> scanResult, List<String> keys) {
        int tmpCount = 0;
        if (limit < 0) {
            for (String tmpKey : scanResult.getResult()) {
                keys.add(removeHashTagFromKey(tmpKey));
            }
            tmpCount = scanResult.getResult().size();
        } else {
            for (String tmpKey : scanResult.getResult()) {
                keys.add(removeHashTagFromKey(tmpKey));
                tmpCount++;
                // count + tmpCount is the total collected so far; with limit 3, count 2 and a page
                // of five keys, one key is added and 3 is returned.
                if (count + tmpCount >= limit) {
                    return count + tmpCount;
                }
            }
        }
        return tmpCount;
    }


    public ScanResult<String> scan(Integer count) throws RedisException {
        return scan(null, count, "");
    }

    public ScanResult<String> scan(Integer count, String pattern) throws RedisException {
        return scan(null, count, pattern);
    }


    /**
     * Returns one page of keys, still tagged. Pass the previous result to continue or null to
     * start; a null count means 10.
     */
    public ScanResult<String> scan(ScanResult<String> scanResult, Integer count, String pattern) throws RedisException {
        if (count == null) {
            count = 10;
        }
        String cursor = null;
        String ssdbKeyStart = null;
        String ssdbKeyEnd = "";
        ScanParams scanParams = new ScanParams();
        if (getRedisType() == RedisType.SSDB) {
            // SSDB scans a key range instead of using a cursor. A pattern turns into a range (with
            // the hash tag, a blank one still keeps to this index's keys), and a continuation
            // starts that range from the last cursor.
            ssdbKeyStart = "";
            if (pattern.length() >= 1 || isClusterHashTagEnabled()) {
                // For index 3 and pattern "ab" the range runs from "{3}ab" to "{3}ac", because the
                // last character is raised by one. With a blank pattern and tagging on it runs
                // from "{3}" to "{3~", since '}' plus one is '~'.
                ssdbKeyStart = addHashTagForClusterKey(pattern);
                int lastIdx = ssdbKeyStart.length();
                char lastChar = ssdbKeyStart.charAt(lastIdx - 1);
                // use : pattern + lastChar + 1
                ssdbKeyEnd = ssdbKeyStart.substring(0, lastIdx - 1) + ((char) (lastChar + 1));
            }
            // A non-blank cursor from the previous page replaces the range start, so the next page
            // continues after it.
            if (scanResult != null && !StringUtils.isBlank(scanResult.getStringCursor())) {
                ssdbKeyStart = scanResult.getStringCursor();
            }

        } else {
            // Redis and Cluster treat the pattern as a prefix: tag plus pattern plus "*", so with
            // the hash tag a blank pattern still keeps to this index's keys. Cursor "0" starts a
            // new scan.
            scanParams.count(count);
            // For index 3 with tagging on, pattern "user" becomes MATCH "{3}user*". With tagging
            // off and a blank pattern no MATCH is set and every key in the selected database is
            // scanned.
            if (!StringUtils.isBlank(pattern) || isClusterHashTagEnabled()) {
                pattern = addHashTagForClusterKey(pattern);
                scanParams.match(pattern + "*");
            }
            cursor = "0";
            if (scanResult != null && scanResult.getStringCursor() != null) {
                cursor = scanResult.getStringCursor();
            }
        }
        final String tmpCursor = cursor;
        final String tmpKeyStart = ssdbKeyStart;
        final String tmpKeyEnd = ssdbKeyEnd;
        final Integer tmpCount = count;
        // Only the first page adds the range start itself below, so a key is not added twice when
        // later pages resume from a cursor.
        final boolean firstScan = scanResult == null || StringUtils.isBlank(scanResult.getStringCursor());

        return executeWithRetry(jedisCommands -> {
            if (getRedisType() == RedisType.SSDB) {
                // scan(String keyStart, String keyEnd, int limit) 分开 keystart <--> keyend 之间的数据
                // limit 是 key 的个数，只输出 key，无 score
                // 当 keystart = 空的时候，表示从 1 开始，当keyend = 空时，表示到最后的key, 否则，只能取到 1后的值
                //如果key1 存在，ssdb的scan是不返回key1的，自己拼回去
                ScanResult<String> tmpResult = ((Jedis) jedisCommands).scan(tmpKeyStart, tmpKeyEnd, tmpCount);
                // The range end is removed from the page if the server returned it, so results
                // stay within the requested prefix.
                tmpResult.getResult().remove(tmpKeyEnd);
                // The start key is put back in front only if it exists with a non-blank string
                // value, read with GET.
                if (firstScan && StringUtils.isNotBlank(jedisCommands.get(tmpKeyStart))) {
                    tmpResult.getResult().add(0, tmpKeyStart);
                }
                return tmpResult;
            } else {
                if (redisType == RedisType.CLUSTER) {
                    // The cluster and pooled branches take the same cursor and ScanParams; only
                    // the receiving object differs.
                    return ((JedisCluster) jedisCommands).scan(tmpCursor, scanParams);
                }
                return ((Jedis) jedisCommands).scan(tmpCursor, scanParams);
            }
        }, "scan");
    }


    /**
     * True for a missing result, a blank cursor or the end cursor "0". Unlike isScanExhausted, it
     * judges by the cursor alone for every type.
     */
    public boolean isScanEnd(ScanResult scanResult) {
        return scanResult == null || StringUtils.isBlank(scanResult.getStringCursor())
            || REDIS_END_CURSOR.equals(scanResult.getStringCursor());
    }

    /**
     * For example, with a batch of 2000 an SSDB page holding 1500 keys counts as the last one, and
     * one holding exactly 2000 leads to another round.
     */
    private boolean isScanExhausted(ScanResult<String> scanResult, int maxAmount) {
        if (redisType == RedisType.SSDB) {
            return scanResult == null || scanResult.getResult() == null || maxAmount > scanResult.getResult().size();
        } else {
            return scanResult == null || REDIS_END_CURSOR.equals(scanResult.getStringCursor());
        }
    }


    /**
     * SSDB is refused with an unchecked exception before any connection is taken or a retry
     * begins.
     */
    public String lpop(String key) throws RedisException {
        if (redisType == RedisType.SSDB) {
            throw new UnsupportedOperationException("Do not support lpop in ssdb from jedis.");
        }
        key = addHashTagForClusterKey(key);
        final String tmpKey = key;
        return executeWithRetry(jedisCommands ->
            jedisCommands.lpop(tmpKey), "lpop");
    }


    /**
     * Like lpop, it refuses SSDB at once; for the other types it returns the list length, 0 for a
     * missing key.
     */
    public Long llen(String key) throws RedisException {
        if (getRedisType() == RedisType.SSDB) {
            throw new UnsupportedOperationException("Do not support llen in ssdb from jedis.");
        }
        key = addHashTagForClusterKey(key);
        final String tmpKey = key;
        return executeWithRetry(jedisCommands ->
            jedisCommands.llen(tmpKey), "llen");
    }

    public int getDatabaseIndex() {
        return databaseIndex;
    }
}
