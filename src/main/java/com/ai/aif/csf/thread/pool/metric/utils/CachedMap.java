/*
 * Caches one value per key in a concurrent map, building missing values lazily with the supplied
 * builder.
 */
package com.ai.aif.csf.thread.pool.metric.utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CachedMap<K, V>{
    public interface ValueBuiler<K,V>{
        V create(K k);
    }

    private final ConcurrentMap<K, V> storage = new ConcurrentHashMap<>();
    private final ValueBuiler<K, V> valueBuilder;

    public CachedMap(ValueBuiler<K, V> valueBuilder) {
        this.valueBuilder = valueBuilder;
    }

    /**
     * If two threads miss the same key, both call the builder, but only the first putIfAbsent
     * wins. The loser gets the winner's value back and discards its own copy, so the builder may
     * run more than once per key.
     */
    public V get(K key){
        V existingValue = storage.get(key);
        V newValue = null;
        if(existingValue==null){
            newValue = valueBuilder.create(key);
            existingValue = storage.putIfAbsent(key, newValue);
        }
        return existingValue==null?newValue:existingValue;
    }

    public int size(){
        return storage.size();
    }
}
