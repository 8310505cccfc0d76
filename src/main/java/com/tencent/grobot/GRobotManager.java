/*
 * A registry of the SDK's service objects keyed by simple class name. The constructor registers
 * one NetworkService, so getServices("NetworkService") returns it and any other name returns null.
 */
package com.tencent.grobot;

import com.tencent.grobot.network.NetworkService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the SDK's services under their simple class names.
 */
public class GRobotManager {
    private static final GRobotManager INSTANCE = new GRobotManager();
    private final Map<String, Object> services = new ConcurrentHashMap<>();

    private GRobotManager() {
        NetworkService networkService = new NetworkService();
        this.services.put(NetworkService.class.getSimpleName(), networkService);
    }

    public static GRobotManager getInstance() {
        return INSTANCE;
    }

    public Object getServices(String name) {
        return this.services.get(name);
    }
}
