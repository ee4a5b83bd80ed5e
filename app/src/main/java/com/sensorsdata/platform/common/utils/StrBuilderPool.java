/*
 * Pools StrBuilder instances per thread, at most 8 idle each, and each builder returns itself to
 * the pool when its text is taken with toString or build.
 */
package com.sensorsdata.platform.common.utils;

import org.apache.commons.lang3.text.StrBuilder;

public class StrBuilderPool extends SimpleThreadLocalObjectPool<StrBuilderPool.StrBuilderNode> {
    private static final int POOL_MAX_SIZE = 8;

    private static StrBuilderPool instance = new StrBuilderPool(POOL_MAX_SIZE);

    /**
     * Borrows a builder for the calling thread on each call, creating one if none is idle.
     */
    public static StrBuilderPool.StrBuilderNode getInstance() {
        return instance.borrow();
    }

    private StrBuilderPool(int poolMaxSize) {
        super(poolMaxSize);
    }

    @Override
    public StrBuilderNode createObject() {
        return new StrBuilderNode(this);
    }

    @Override
    protected void beforeRelease(StrBuilderPool.StrBuilderNode obj) {
        obj.clear();
    }

    public static class StrBuilderNode extends StrBuilder {
        private final StrBuilderPool strBuilderPool;

        StrBuilderNode(StrBuilderPool strBuilderPool) {
            this.strBuilderPool = strBuilderPool;
        }

        @Override
        public String toString() {
            String concatResult = super.toString();
            // Released only after the text is copied out, because beforeRelease clears the
            // builder; later calls read an empty or reused builder.
            strBuilderPool.release(this);
            return concatResult;
        }

        @Override
        public String build() {
            return toString();
        }
    }
}
