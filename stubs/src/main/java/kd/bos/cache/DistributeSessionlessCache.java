/* Stand-in for the host platform's distributed cache: string values under a type and a key. */
package kd.bos.cache;

public interface DistributeSessionlessCache {

    Object get(String type, String key);

    void put(String type, String key, String value);

    void remove(String type, String key);
}
