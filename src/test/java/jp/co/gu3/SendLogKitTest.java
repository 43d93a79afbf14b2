/*
 * Drives the static log API against a local LogCollector under Robolectric. Each test initializes
 * the kit with a collector URL, registers a tag setting and posts logs. It then polls with
 * Host.runUntil until the collector holds the expected records and the file storage for the tag
 * pattern is empty. setUp builds a host activity and a collector on a free port for every test,
 * and tearDown backgrounds the kit and stops that collector. Helpers read records back, count
 * stored entries per pattern and post a critical marker whose arrival marks the end of the posts
 * before it.
 */
package jp.co.gu3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.gu3.storage.SLKFileStorage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import game.Host;
import game.HostActivity;
import servers.LogCollector;

@RunWith(RobolectricTestRunner.class)
public class SendLogKitTest {
    private Activity activity;
    private LogCollector collector;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Port 0 lets the system pick a free port; url() reports the bound port, so no test
        // hard-codes one.
        collector = new LogCollector(0);
    }

    @After
    public void tearDown() {
        // The kit's state is static and outlives each test; this hook and stopping the collector
        // are the only cleanup tearDown does.
        SendLogKit.didEnterBackGround();
        collector.stop();
    }

    /**
     * Counts entries held on disk for a tag pattern through a new SLKFileStorage over the same
     * activity; 0 means nothing matching is waiting to be sent.
     */
    private long stored(String tagPattern) {
        return new SLKFileStorage(activity).getCount(tagPattern);
    }

    /**
     * The collector wraps each received record as {tag, record}, where tag is the fluentd path
     * tag; this returns the inner record of the entry at index.
     */
    private JSONObject record(int index) throws Exception {
        return collector.records.get(index).getJSONObject("record");
    }

    /**
     * Reads one string field from every received record, in the order the collector added them.
     */
    private List<String> descriptionsOf(String field) throws Exception {
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < collector.records.size(); i++) {
            values.add(record(i).getString(field));
        }
        return values;
    }

    /** A port on 127.0.0.1 that nothing listens on. */
    private static int freePort() throws Exception {
        // Binding to port 0 and closing at once gives a port that was free a moment ago; after the
        // try-with-resources closes it, posts to that port meet a refused connection.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /** Posts a marker at the pattern, then waits until it was sent and nothing is left stored. */
    private void sendMarker(String tag, String tagPattern) {
        SendLogKit.postLog("marker", tag, SendLogKit.LL_CRITICAL);
        // Waiting for both the marker and an empty store lets the caller treat the records seen so
        // far as final.
        assertTrue(Host.runUntil(10000, () -> collector.records.toString().contains("\"marker\"") && stored(tagPattern) == 0));
    }

    @Test
    public void postedLogsReachTheCollectorAndLeaveStorage() throws Exception {
        // The URL path app.logs comes back as the fluentd tag of every entry, checked below.
        SendLogKit.initialize("app", "env", "device1", collector.url("app.logs"));
        // net.** matches net.a, net.b and net.c.d alike, as the matchesTag test shows for a
        // trailing double wildcard.
        SendLogKit.addTagSetting("net.**", 5, 0.2, 3, SendLogKit.LL_DEBUG);

        SendLogKit.postLog("hello", "net.a", SendLogKit.LL_INFO);
        SendLogKit.postLog("code", "404", "net.b", SendLogKit.LL_WARNING);
        Map<String, String> map = new HashMap<String, String>();
        map.put("user", "u1");
        map.put("stage", "3");
        SendLogKit.postLog(map, "net.c.d", SendLogKit.LL_ERROR);

        // Arrival order is not asserted, so the entries are sorted before comparison.
        assertTrue(Host.runUntil(10000, () -> collector.records.size() == 3 && stored("net.**") == 0));
        List<String> tags = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            assertEquals("app.logs", collector.records.get(i).getString("tag"));
            JSONObject r = record(i);
            // Each entry is flattened to "tag level params description". For example, the warning
            // post becomes app.env.client.net.b 2 {"code":"404"} device1. So the tag gets the
            // prefix app.env.client, INFO, WARNING and ERROR map to 1, 2 and 3, a lone string
            // becomes a "message" param, and the device id goes in description.
            tags.add(r.getString("tag") + " " + r.getInt("level") + " " + r.getJSONObject("params") + " " + r.getString("description"));
        }
        Collections.sort(tags);
        assertEquals("[app.env.client.net.a 1 {\"message\":\"hello\"} device1, "
                + "app.env.client.net.b 2 {\"code\":\"404\"} device1, "
                + "app.env.client.net.c.d 3 {\"stage\":\"3\",\"user\":\"u1\"} device1]", tags.toString());
    }

    @Test
    public void matchesTagCapturesWildcardsAndRefusesMismatches() {
        // An exact match reports matched with a null capture, while wildcard patterns capture the
        // part they stand for.
        assertTrue(SLKLogger.matchesTag("a.b", "a.b").getMatched());
        assertNull(SLKLogger.matchesTag("a.b", "a.b").getCapturedString());
        assertEquals("c.d", SLKLogger.matchesTag("a.b.c.d", "a.b.**").getCapturedString());
        // A trailing ** also matches zero segments, capturing the empty string.
        assertEquals("", SLKLogger.matchesTag("a.b", "a.b.**").getCapturedString());
        assertEquals("c", SLKLogger.matchesTag("a.c", "a.*").getCapturedString());

        // Refused cases: a fixed segment differs, too few segments, * spanning two segments, a
        // different first segment, no wildcard, and ** with a segment after it.
        assertFalse(SLKLogger.matchesTag("a.x.c", "a.b.**").getMatched());
        assertFalse(SLKLogger.matchesTag("a", "a.b.**").getMatched());
        assertFalse(SLKLogger.matchesTag("a.b.c", "a.*").getMatched());
        assertFalse(SLKLogger.matchesTag("x.c", "a.*").getMatched());
        assertFalse(SLKLogger.matchesTag("a.c", "a.b").getMatched());
        assertFalse(SLKLogger.matchesTag("a.b.c", "a.**.c").getMatched());
    }

    @Test
    public void levelThresholdAndDeviceIdApplyToLaterLogs() throws Exception {
        SendLogKit.initialize("app", "env", "device1", collector.url("app.logs"));
        // The setting's threshold is WARNING, so the INFO post right below is dropped.
        SendLogKit.addTagSetting("lv.*", 5, 0.2, 3, SendLogKit.LL_WARNING);

        SendLogKit.postLog("info", "lv.a", SendLogKit.LL_INFO);
        SendLogKit.postLog("warning", "lv.a", SendLogKit.LL_WARNING);
        // A threshold set under the exact tag lv.a does not touch the setting registered as lv.*,
        // so warning2 still arrives; setting ERROR on lv.* does drop warning3.
        SendLogKit.setLogLevelThreshold("lv.a", SendLogKit.LL_CRITICAL);
        SendLogKit.postLog("warning2", "lv.a", SendLogKit.LL_WARNING);
        SendLogKit.setLogLevelThreshold("lv.*", SendLogKit.LL_ERROR);
        SendLogKit.postLog("warning3", "lv.a", SendLogKit.LL_WARNING);
        // The new device id appears in the description of later records only, and earlier ones
        // keep device1.
        SendLogKit.setDeviceID("device2");
        SendLogKit.postLog("error", "lv.a", SendLogKit.LL_ERROR);
        sendMarker("lv.a", "lv.*");

        List<String> messages = new ArrayList<String>();
        for (int i = 0; i < collector.records.size(); i++) {
            messages.add(record(i).getJSONObject("params").getString("message") + "@" + record(i).getString("description"));
        }
        Collections.sort(messages);
        // Of the posts, info and warning3 are the only ones absent.
        assertEquals("[error@device2, marker@device2, warning2@device1, warning@device1]", messages.toString());
    }

    @Test
    public void recordsStayStoredWhileTheCollectorIsDownAndGoOutOnForeground() throws Exception {
        // Nothing listens on this port yet, so the first sends fail.
        int port = freePort();
        SendLogKit.initialize("app", "env", "device1", "http://127.0.0.1:" + port + "/app.logs");
        // The fourth argument is 1 here, not 3 as elsewhere; the test depends on the retries
        // having stopped before the collector is revived below.
        SendLogKit.addTagSetting("down.**", 5, 0.2, 1, SendLogKit.LL_DEBUG);
        SendLogKit.postLog("kept", "down.a", SendLogKit.LL_INFO);

        // The record is stored on disk first, while the send to the dead port fails.
        assertTrue(Host.runUntil(5000, () -> stored("down.**") == 1));
        // After 3 s a collector binds the very port, then 1.5 s more passes to show that no retry
        // reaches it unprompted.
        Thread.sleep(3000);
        LogCollector revived = new LogCollector(port);
        try {
            Thread.sleep(1500);
            assertEquals("the retries have ended", 0, revived.records.size());
            assertEquals(1, stored("down.**"));

            // Returning to the foreground makes the kit send the stored record to the
            // now-listening port.
            SendLogKit.willEnterForeGround();
            assertTrue(Host.runUntil(10000, () -> revived.records.size() == 1 && stored("down.**") == 0));
            assertEquals("kept", revived.records.get(0).getJSONObject("record").getJSONObject("params").getString("message"));
        } finally {
            revived.stop();
        }
    }

    @Test
    public void storedFilesAreEncryptedAndClearRemovesThem() throws Exception {
        // With no listener the record stays on disk, where its bytes can be inspected.
        SendLogKit.initialize("app", "env", "device1", "http://127.0.0.1:" + freePort() + "/app.logs");
        SendLogKit.addTagSetting("clr.**", 5, 0.2, 3, SendLogKit.LL_DEBUG);
        SendLogKit.postLog("secret text", "clr.a", SendLogKit.LL_INFO);
        assertTrue(Host.runUntil(5000, () -> stored("clr.**") == 1));

        File logs = new File(SLKFileStorage.cachePath());
        File[] dirs = logs.listFiles();
        // Reads the first file of the first subdirectory under the cache path.
        byte[] bytes = Files.readAllBytes(dirs[0].listFiles()[0].toPath());
        // ISO-8859-1 maps each byte to one char, so any content becomes a searchable string.
        String content = new String(bytes, StandardCharsets.ISO_8859_1);
        assertFalse(content.contains("secret text"));
        // Neither the message text nor the identifier key shows up, so the stored bytes are not
        // plain JSON.
        assertFalse(content.contains("identifier"));

        SendLogKit.clear();
        // clear() removes the whole cache directory; polling allows for it finishing later.
        assertTrue(Host.runUntil(5000, () -> !logs.exists()));
    }

    @Test
    public void unreadableLogFilesSelectNoRecords() throws Exception {
        // The storage is used directly here, with no kit initialization.
        SLKFileStorage storage = new SLKFileStorage(activity);
        storage.insert("cut.**", new JSONObject().put("identifier", "a"));
        // select yields no records for this insert, and after the file is overwritten with three
        // bytes it must still return an empty list rather than throw.
        assertTrue(storage.select("cut.**").isEmpty());

        File file = new File(SLKFileStorage.cachePath()).listFiles()[0].listFiles()[0];
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        assertTrue(storage.select("cut.**").isEmpty());
    }

    @Test
    public void invalidPostsSendNothing() throws Exception {
        // Clears the private static logger by reflection to put the kit back in its uninitialized
        // state, which earlier tests leave set.
        Field logger = SendLogKit.class.getDeclaredField("logger");
        logger.setAccessible(true);
        logger.set(null, null);
        // Both calls come before initialize and must be ignored without throwing.
        SendLogKit.postLog("before initialize", "bad.a", SendLogKit.LL_INFO);
        SendLogKit.addTagSetting("bad.**");

        SendLogKit.initialize("app", "env", "device1", collector.url("app.logs"));
        SendLogKit.addTagSetting("bad.**", 5, 0.2, 3, SendLogKit.LL_DEBUG);
        // Each of these is dropped: an empty key, an empty value, an empty tag, an empty map, and
        // a tag no setting matches.
        SendLogKit.postLog("", "text", "bad.a", SendLogKit.LL_INFO);
        SendLogKit.postLog("key", "", "bad.a", SendLogKit.LL_INFO);
        SendLogKit.postLog("text", "", SendLogKit.LL_INFO);
        SendLogKit.postLog(new HashMap<String, String>(), "bad.a", SendLogKit.LL_INFO);
        SendLogKit.postLog("unmatched", "other.a", SendLogKit.LL_INFO);
        sendMarker("bad.a", "bad.**");

        // Only the marker arrives.
        assertEquals(1, collector.records.size());
    }
}
