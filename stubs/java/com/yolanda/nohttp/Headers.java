package com.yolanda.nohttp;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Header names are case-insensitive; the response code is 0 for request headers.
 */
public class Headers {
    private final int responseCode;
    private final Map<String, List<String>> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Headers(int responseCode, Map<String, List<String>> fields) {
        this.responseCode = responseCode;
        for (Map.Entry<String, List<String>> entry : fields.entrySet()) {
            if (entry.getKey() != null) {
                values.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getLocation() {
        List<String> location = values.get("Location");
        return location == null || location.isEmpty() ? null : location.get(0);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
