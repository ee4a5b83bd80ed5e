package com.sensorsdata.platform.common;

import com.sensorsdata.platform.common.utils.StrBuilderPool;

public class RedisConstants {

    private RedisConstants() {
    }

    /**
     * Same key shape as RedisClient.generateKey: ("a", "b", 3) gives "p_3#a_b", ("a", "b", 1) gives "a_b".
     */
    public static String generateKey(String firstKey, String secondKey, int projectId) {
        StrBuilderPool.StrBuilderNode builderNode = StrBuilderPool.getInstance();
        if (projectId != Constants.DEFAULT_PROJECT_ID) {
            builderNode.append("p_").append(projectId).append('#');
        }
        return builderNode.append(firstKey).append('_').append(secondKey).toString();
    }
}
