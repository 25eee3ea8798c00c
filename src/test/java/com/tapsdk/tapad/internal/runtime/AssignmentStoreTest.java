/*
 * Exercises AssignmentStore.queryAssignment, which takes an operation number, a JSON request
 * naming the dirichlet_sirius_experiment namespace and the assignment_deliveries_v1 key, and an
 * optional output buffer, and returns an int. As the tests use it, operation 2 writes a ledger
 * passed as a JSON string under value, operation 1 reports and copies the stored ledger, operation
 * 4 with an empty key returns 1, and operation 0 gives 0 on a fresh store. Rejected data gives -1
 * and a foreign namespace gives Integer.MIN_VALUE. The last test drives DeliveryLedger directly to
 * pin how repeated event ids merge.
 */
package com.tapsdk.tapad.internal.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssignmentStoreTest {

    private static final String LEDGER = "{\"namespace\":\"dirichlet_sirius_experiment\",\"key\":\"assignment_deliveries_v1\"}";

    /**
     * Builds one ledger entry with status ready. The given id serves as event_id, assignment_id
     * and delivery_token, and the event body is fixed, so two calls with the same id differ only
     * in sequence, which sits outside the event.
     */
    private static JSONObject delivery(String id, long sequence) throws Exception {
        JSONObject fields = new JSONObject()
                .put("event_id", id).put("assignment_id", id).put("event_time_ms", 1000L)
                .put("assignment_unit", "request_id").put("assignment_key", "req-1").put("request_id", "req-1")
                .put("experiment_id", "exp").put("vid", "v1").put("feature_key", "f").put("feature_keys", "f")
                .put("media_id", "1001").put("product", "adn").put("os_type", "android")
                .put("event_source", "client_countly");
        JSONObject event = new JSONObject().put("event_hash", "306d9f00").put("delivery_token", id).put("fields", fields);
        return new JSONObject().put("event_id", id).put("event_time_ms", 1000L).put("status", "ready")
                .put("sequence", sequence).put("event", event);
    }

    /**
     * Wraps the deliveries as a version 1 ledger and stores it under value as a string, not a
     * nested object.
     */
    private static String store(JSONArray deliveries) throws Exception {
        return new JSONObject(LEDGER).put("value", new JSONObject().put("version", 1)
                .put("deliveries", deliveries).toString()).toString();
    }

    @Test
    public void ledgerWrittenThenReadBackFromTheAppPrivateFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(0, AssignmentStore.queryAssignment(context, 0, LEDGER, null));
        // Entries go in with sequence 2 first. The read-back below finds asg_v1_b (sequence 1) at
        // index 0, so the stored order is not the order given here.
        assertEquals(1, AssignmentStore.queryAssignment(context, 2,
                store(new JSONArray().put(delivery("asg_v1_a", 2)).put(delivery("asg_v1_b", 1))), null));
        assertTrue(new File(context.getFilesDir(), "dirichlet/runtime-delivery/sirius-assignment.json").isFile());

        // This is a two-step read: a null buffer returns the needed length, then a buffer of
        // exactly that size is filled and the same length is returned.
        int length = AssignmentStore.queryAssignment(context, 1, LEDGER, null);
        byte[] out = new byte[length];
        assertEquals(length, AssignmentStore.queryAssignment(context, 1, LEDGER, out));
        JSONObject read = new JSONObject(new String(out, StandardCharsets.UTF_8));
        assertEquals(1, read.getInt("version"));
        assertEquals("asg_v1_b", read.getJSONArray("deliveries").getJSONObject(0).getString("event_id"));

        // An empty key with operation 4 returns 1, after which operation 0 gives 0 again, as
        // before the first write.
        assertEquals(1, AssignmentStore.queryAssignment(context, 4,
                "{\"namespace\":\"dirichlet_sirius_experiment\",\"key\":\"\"}", null));
        assertEquals(0, AssignmentStore.queryAssignment(context, 0, LEDGER, null));
    }

    @Test
    public void aStaleUpdateKeepsOnlyItsNewEventsAndNewEventIdsAloneAreNoBaseRevision() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject first = new JSONObject().put("version", 1).put("base_revision", 0)
                .put("deliveries", new JSONArray().put(delivery("asg_v1_a", 1)));
        assertEquals(2, AssignmentStore.queryAssignment(context, 2, new JSONObject(LEDGER).put("value", first.toString()).toString(), null));
        JSONObject stale = new JSONObject().put("version", 1).put("base_revision", 0)
                .put("new_event_ids", new JSONArray().put("asg_v1_b"))
                .put("deliveries", new JSONArray().put(delivery("asg_v1_b", 2)).put(delivery("asg_v1_c", 3)));
        // The second write still claims base_revision 0 after the first one and returns 2. Only
        // asg_v1_b, which new_event_ids names, is kept; asg_v1_c, sent in deliveries but not named
        // there, is dropped.
        assertEquals(2, AssignmentStore.queryAssignment(context, 2, new JSONObject(LEDGER).put("value", stale.toString()).toString(), null));
        assertTrue(AssignmentStore.readLedger(context).contains("asg_v1_b"));
        assertFalse(AssignmentStore.readLedger(context).contains("asg_v1_c"));

        // Without base_revision, new_event_ids alone does not make the write stale, so the whole
        // list, asg_v1_c included, is stored and the call returns 1.
        stale.remove("base_revision");
        assertEquals(1, AssignmentStore.queryAssignment(context, 2, new JSONObject(LEDGER).put("value", stale.toString()).toString(), null));
        assertTrue(AssignmentStore.readLedger(context).contains("asg_v1_c"));
    }

    @Test
    public void entryAndSizeBoundsAreEnforced() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONArray tooMany = new JSONArray();
        // The loop runs for i from 0 through MAX_EVENTS, which is MAX_EVENTS + 1 entries and one
        // over the limit, so the whole write is refused with -1.
        for (int i = 0; i <= AssignmentStore.MAX_EVENTS; i++) {
            tooMany.put(delivery("asg_v1_" + i, i));
        }
        assertEquals(-1, AssignmentStore.queryAssignment(context, 2, store(tooMany), null));
        StringBuilder big = new StringBuilder();
        // The string grows 16 characters at a time while its length is at most 262144 (256 *
        // 1024), ending at 262160 characters, just past that size, which storeLedger refuses.
        while (big.length() <= 256 * 1024) {
            big.append("xxxxxxxxxxxxxxxx");
        }
        assertEquals(-1, AssignmentStore.storeLedger(context, big.toString()));
        // An event id not in the asg_v1_ form of the other entries makes the write fail.
        assertEquals(-1, AssignmentStore.queryAssignment(context, 2,
                store(new JSONArray().put(delivery("not_an_id", 1))), null));
        // After the refused writes, operation 0 still gives 0, as on a fresh store.
        assertEquals(0, AssignmentStore.queryAssignment(context, 0, LEDGER, null));
        // A request for another namespace gets Integer.MIN_VALUE, which keeps it apart from the -1
        // given for rejected data.
        assertEquals(Integer.MIN_VALUE, AssignmentStore.queryAssignment(context, 0, "{\"namespace\":\"other\"}", null));
    }

    @Test
    public void conflictingCopyOfAnEventIsRefusedAndStatusOnlyMovesForward() throws Exception {
        DeliveryLedger ledger = new DeliveryLedger();
        ledger.putDelivery(new AssignmentEvent(delivery("asg_v1_a", 5).put("status", "in_flight")));
        // A later copy with status ready and a higher sequence does not move in_flight back to
        // ready.
        ledger.putDelivery(new AssignmentEvent(delivery("asg_v1_a", 9)));
        assertEquals("in_flight", ledger.entries.get("asg_v1_a").deliveryStatus);
        // delivered replaces in_flight even though this copy's sequence is lower than the one just
        // offered, so status progress is not decided by sequence.
        ledger.putDelivery(new AssignmentEvent(delivery("asg_v1_a", 6).put("status", "delivered")));
        assertEquals("delivered", ledger.entries.get("asg_v1_a").deliveryStatus);
        try {
            // Same id and time, but the event body has an extra field: putDelivery has to throw
            // IOException instead of merging the two copies.
            ledger.putDelivery(new AssignmentEvent(delivery("asg_v1_a", 7).put("event_time_ms", 1000L)
                    .put("event", delivery("asg_v1_a", 7).getJSONObject("event").put("extra", 1))));
            throw new AssertionError("a conflicting event body was merged");
        } catch (java.io.IOException expected) {
        }
    }
}
