/*
 * Receives a key together with its new CacheItem.CacheState.
 */
package com.almevio.txt;

public interface StatusCallback {
    void onChange(String key, CacheItem.CacheState status);
}
