/*
 * Holds one stored log's row id, tag and JSON; Records reads only the json field.
 */
package jp.co.gu3.storage;

import org.json.JSONObject;

/**
 * One stored log.
 */
public class Record {
    final long id;
    final String tag;
    final JSONObject json;

    public Record(long id, String tag, JSONObject json) {
        this.id = id;
        this.tag = tag;
        this.json = json;
    }
}
