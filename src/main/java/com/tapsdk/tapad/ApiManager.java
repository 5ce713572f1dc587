/*
 * Process-wide registry that maps a name to an ApiService. A later add under the same name
 * replaces the earlier service, and a lookup of a name never added returns null.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.internal.net.ApiService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApiManager {

    private static final ApiManager INSTANCE = new ApiManager();
    private final Map<String, ApiService> services = new ConcurrentHashMap<>();

    public static ApiManager getInstance() {
        return INSTANCE;
    }

    public void addApiService(String name, ApiService service) {
        // ConcurrentHashMap rejects nulls, so a null name or service throws NullPointerException.
        services.put(name, service);
    }

    public ApiService getApiService(String name) {
        return services.get(name);
    }
}
