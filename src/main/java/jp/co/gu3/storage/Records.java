/*
 * Gathers stored logs in insertion order and turns them into one JSONArray of their log objects,
 * the form a sender posts; isEmpty means nothing to send.
 */
package jp.co.gu3.storage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Stored logs read back together, in order.
 */
public class Records {
    private final List<Record> records = new ArrayList<Record>();

    public void add(Record record) {
        records.add(record);
    }

    public boolean isEmpty() {
        return records.isEmpty();
    }

    public JSONArray getJsonLogs() {
        JSONArray logs = new JSONArray();
        for (Record record : records) {
            logs.put(record.json);
        }
        return logs;
    }
}
