/*
 * Holds a process-wide map from resource names to override ids, and resolves string resource ids
 * by preferring an override and otherwise looking the name up through ResourcesId.
 */
package com.ss.union.sdk;

import com.ss.union.gamecommon.util.ResourcesId;

import java.util.HashMap;
import java.util.Map;

/**
 * sdk配置：保存onConfigure填入的资源覆盖表，并统一查找字符串资源id
 */
public final class SdkConfigurator {

    /**
     * Both methods lock on this map, so a replacement made by applyConfig is never seen
     * half-filled by getStringId.
     */
    private static final Map<String, Integer> configValues = new HashMap<String, Integer>();

    private SdkConfigurator() {
    }

    /**
     * 保存一份配置副本：资源名 -> 覆盖的资源id
     */
    public static void applyConfig(Map<String, Integer> config) {
        synchronized (configValues) {
            // Clearing first means a null argument drops all earlier overrides instead of keeping
            // them.
            configValues.clear();
            if (config != null) {
                configValues.putAll(config);
            }
        }
    }

    /**
     * 有覆盖时返回覆盖的id，否则按名字查找string资源
     */
    public static int getStringId(String name) {
        synchronized (configValues) {
            Integer id = configValues.get(name);
            if (id != null) {
                return id;
            }
        }
        // This runs outside the lock, so a name with no override does not hold the map during the
        // fallback lookup.
        return ResourcesId.inst().getId("string", name);
    }
}
