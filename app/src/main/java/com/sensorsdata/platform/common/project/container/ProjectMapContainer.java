package com.sensorsdata.platform.common.project.container;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A map per project: values are kept by project id and key.
 */
public class ProjectMapContainer<K, V> {
    private final Map<Integer, Map<K, V>> projectMaps = new HashMap<>();

    public V get(int projectId, K key) {
        Map<K, V> map = projectMaps.get(projectId);
        return map == null ? null : map.get(key);
    }

    public void put(int projectId, K key, V value) {
        projectMaps.computeIfAbsent(projectId, k -> new HashMap<>()).put(key, value);
    }

    /**
     * Every value with its project id, as (project id, value) entries.
     */
    public List<Map.Entry<Integer, V>> entrySet() {
        List<Map.Entry<Integer, V>> entries = new ArrayList<>();
        for (Map.Entry<Integer, Map<K, V>> project : projectMaps.entrySet()) {
            for (V value : project.getValue().values()) {
                entries.add(new AbstractMap.SimpleImmutableEntry<>(project.getKey(), value));
            }
        }
        return entries;
    }

    public void clear() {
        projectMaps.clear();
    }
}
