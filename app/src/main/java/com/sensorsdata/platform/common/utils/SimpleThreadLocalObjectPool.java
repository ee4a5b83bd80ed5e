/*
 * Keeps a separate deque of idle objects for each thread, so borrow and release need no locking,
 * and an object released on another thread joins that thread's deque. Subclasses supply
 * createObject and may override beforeBorrow and beforeRelease to prepare or clear objects.
 */
package com.sensorsdata.platform.common.utils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 简单的基于ThreadLocal的对象池。
 *
 * 它使用ThreadLocal和一个简单的双端队列来创建对象池。
 * <p>
 * 用法:
 * abstract class Cleaner(poolMaxSize: Int): SimpleThreadLocalObjectPool<Object>(poolMaxSize) {
 *     override def beforeRelease(obj: Object): Unit = {obj.clear()}
 * }
 *
 * object FooPool extends SimpleThreadLocalObjectPool[Foo] {
 *     override def createObject(): Object = Foo.createObject()
 * }
 *
 *
 * val o = FooPool.borrow()
 * ...
 * o.blablablabla
 * ...
 * FooPool.release(o)
 */
public abstract class SimpleThreadLocalObjectPool<T> {
    private static final Logger logger = LoggerFactory.getLogger(SimpleThreadLocalObjectPool.class);

    private final ThreadLocal<Deque<T>> objects;

    private final ThreadLocal<AtomicInteger> createObjectCounter;

    private final int poolMaxSize;

    SimpleThreadLocalObjectPool(int poolMaxSize) {
        this.poolMaxSize = poolMaxSize;
        objects = ThreadLocal.withInitial(() -> new ArrayDeque<>(poolMaxSize));
        createObjectCounter = ThreadLocal.withInitial(() -> new AtomicInteger(0));
    }

    public abstract T createObject();

    protected void beforeBorrow(T object) {
    }

    public T borrow() {
        // pollLast paired with addLast in release makes the deque LIFO, so the most recently
        // released object is handed out first.
        T object = objects.get().pollLast();
        if (object == null) {
            object = createObject();
            AtomicInteger counter = createObjectCounter.get();
            // The per-thread counter only grows, so once poolMaxSize objects have been created
            // every further creation is logged; with size 8 the ninth logs count 9.
            if (counter.incrementAndGet() > poolMaxSize) {
                logger.debug("Pool create object instance, count: {}", counter.get());
            }
        }

        beforeBorrow(object);
        return object;
    }

    protected void beforeRelease(T object) {
    }

    public void release(T object) {
        if (object == null) {
            return;
        }
        beforeRelease(object);
        Deque<T> deque = objects.get();
        // A full deque drops the object, capping idle objects per thread at poolMaxSize;
        // beforeRelease has already run on it either way.
        if (deque.size() < poolMaxSize) {
            deque.addLast(object);
        }
    }
}
