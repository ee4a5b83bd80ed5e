package com.sensorsdata.platform.common;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.BeanFactoryAnnotationUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.stereotype.Component;

/**
 * Holds the Spring application context for code that is not a bean itself. Register it in the
 * context (bean name "sensorsAppContext"); the static calls below work once the context is refreshed.
 */
@Component("sensorsAppContext")
public class SensorsAppContext implements ApplicationContextAware, ApplicationListener<ContextClosedEvent> {
    private static final Logger logger = LoggerFactory.getLogger(SensorsAppContext.class);
    private static volatile ApplicationContext applicationContext;
    private static final List<Pair<Integer, Runnable>> SHUTDOWN_HOOKS = new ArrayList<>();

    @Override
    public void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    /**
     * The bean of that type carrying that qualifier (@Qualifier on its @Bean method) or bean name.
     */
    public static <T> T getService(Class<T> type, String qualifier) {
        return BeanFactoryAnnotationUtils.qualifiedBeanOfType(
            applicationContext.getAutowireCapableBeanFactory(), type, qualifier);
    }

    public static ConfigManager configManager() {
        return applicationContext.getBean(ConfigManager.class);
    }

    /**
     * Runs the hook when the context closes, before its beans are destroyed; lower order runs first.
     */
    public static void registerShutdownHook(Runnable hook, int order) {
        synchronized (SHUTDOWN_HOOKS) {
            SHUTDOWN_HOOKS.add(Pair.of(order, hook));
        }
    }

    @Override
    public void onApplicationEvent(ContextClosedEvent event) {
        List<Pair<Integer, Runnable>> hooks;
        synchronized (SHUTDOWN_HOOKS) {
            hooks = new ArrayList<>(SHUTDOWN_HOOKS);
            SHUTDOWN_HOOKS.clear();
        }
        hooks.sort(Comparator.comparing(Pair::getLeft));
        for (Pair<Integer, Runnable> hook : hooks) {
            try {
                hook.getRight().run();
            } catch (RuntimeException e) {
                logger.warn("shutdown hook failed.", e);
            }
        }
    }
}
