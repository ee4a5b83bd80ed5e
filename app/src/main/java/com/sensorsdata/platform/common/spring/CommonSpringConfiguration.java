/*
 * Lazy Spring configuration that turns on transactions and caching and pulls in the custom JDBC
 * setup. It defines an in-memory cache manager and a scheduler factory that never starts Quartz.
 * It also provides Redis clients for indexes 0 to 4, each under a matching "redisClientN"
 * qualifier, and a Kudu client factory created only after the "sensorsAppContext" bean. A listener
 * runs @AfterLoad methods on entities after Spring Data Relational loads them.
 */
package com.sensorsdata.platform.common.spring;

import com.sensorsdata.platform.common.cache.MemoryCacheManager;
import com.sensorsdata.platform.common.client.KuduClientFactory;
import com.sensorsdata.platform.common.client.RedisClient;
import com.sensorsdata.platform.common.db.AfterLoad;
import com.sensorsdata.platform.common.db.CustomJdbcConfiguration;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.relational.core.mapping.event.AfterLoadEvent;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@EnableTransactionManagement
@EnableCaching
@Import({CustomJdbcConfiguration.class})
@Lazy
public class CommonSpringConfiguration {
    private static final Logger log = LoggerFactory.getLogger(CommonSpringConfiguration.class);

    @Bean
    CacheManager metaCacheManager() {
        return new MemoryCacheManager();
    }

    @Bean
    SchedulerFactoryBean schedulerFactoryBean () {
        // Returns the subclass below, so the scheduler bean exists for injection but skips its
        // initialisation step.
        return new FakeSchedulerFactoryBean();
    }

    @Bean
    @Qualifier("redisClient0")
    RedisClient idMappingRedis() {
        // The integer picks the client number. Clients 0, 1 and 4 also pass true, while 2 and 3
        // use the single-argument constructor.
        return new RedisClient(0, true);
    }

    @Bean
    @Qualifier("redisClient1")
    RedisClient webSessionRedis() {
        return new RedisClient(1, true);
    }

    @Bean
    @Qualifier("redisClient2")
    RedisClient queryEngineCacheRedis() {
        return new RedisClient(2);
    }

    @Bean
    @Qualifier("redisClient3")
    RedisClient dimensionDictRedis() {
        return new RedisClient(3);
    }

    @Bean
    @Qualifier("redisClient4")
    RedisClient firstTimeValueRedis() {
        return new RedisClient(4, true);
    }

    @Bean
    @DependsOn("sensorsAppContext")
    KuduClientFactory kuduClientFactory() {
        return new KuduClientFactory();
    }

    public class FakeSchedulerFactoryBean extends SchedulerFactoryBean {
        @Override
        public void afterPropertiesSet() {
            //不实际执行quartz
        }
    }

    @Bean
    public ApplicationListener<ApplicationEvent> afterLoadEvent() {
        log.info("init ApplicationListener AfterLoadEvent");
        // The listener receives every ApplicationEvent and acts only on AfterLoadEvent.
        return event -> {
            if (event instanceof AfterLoadEvent) {
                Object entity = ((AfterLoadEvent) event).getEntity();
                // getDeclaredMethods covers only methods declared on the entity's own class, not
                // inherited ones, in no guaranteed order. Each annotated method is invoked with no
                // arguments.
                for (Method method : entity.getClass().getDeclaredMethods()) {
                    if (method.isAnnotationPresent(AfterLoad.class)) {
                        try {
                            method.invoke(entity);
                        } catch (Exception e) {
                            // Any failure, including one thrown inside the annotated method, is
                            // rethrown unchecked and so propagates to whoever published the event.
                            throw new RuntimeException("fail to invoke afterLoad method", e);
                        }
                    }
                }
            }
        };
    }
}
