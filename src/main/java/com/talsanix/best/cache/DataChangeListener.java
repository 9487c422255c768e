/*
 * Receives changed records as a list of string-keyed maps.
 */
package com.talsanix.best.cache;

import java.util.List;
import java.util.Map;

public interface DataChangeListener {
    void onDataChanged(List<Map<String, Object>> data);
}
