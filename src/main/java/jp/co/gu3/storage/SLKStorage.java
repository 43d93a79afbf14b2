package jp.co.gu3.storage;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Where buffered logs wait until they are sent, kept per tag pattern.
 */
public interface SLKStorage {
    void clear();

    void delete(Records records);

    void delete(Records records, String tagPattern);

    long getCount(String tagPattern);

    void insert(String tagPattern, JSONArray logJson);

    void insert(String tagPattern, JSONObject logJson);

    Records select(String tagPattern, int max);

    Records selectAll();
}
