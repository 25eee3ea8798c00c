/*
 * Holds one assignment ledger as deliveries keyed by event id, plus the revision bookkeeping
 * AssignmentStore.writeLedger uses to merge writers. The parsing constructor checks the JSON
 * shape, caps and id lists, feeding each delivery through putDelivery so duplicate ids collapse to
 * one entry. toJson writes the deliveries back sorted, with version and revision but without
 * base_revision or new_event_ids, which matter only on incoming ledgers.
 */
package com.tapsdk.tapad.internal.runtime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Assignment delivery ledger, parsed from and serialized to JSON.
 */
public final class DeliveryLedger {
    /**
     * Insertion-ordered, but toJson re-sorts, so the stored order follows sequence rather than
     * this map.
     */
    public final LinkedHashMap<String, AssignmentEvent> entries = new LinkedHashMap<>();
    /**
     * Ids the writer declares as newly created; writeLedger merges these even from a stale ledger,
     * and each must also appear in entries.
     */
    public final ArrayList<String> newEventIds = new ArrayList<>();
    public long revision;
    /**
     * The flags separate an absent field from an explicit 0, since both leave the long at 0.
     */
    public boolean hasRevision;
    public long baseRevision;
    public boolean hasBaseRevision;

    public DeliveryLedger() {
    }

    public DeliveryLedger(String raw) throws IOException, JSONException {
        JSONObject root = new JSONObject(raw);
        // Only version 1 is accepted; a missing or non-integer version also throws through
        // getLong.
        if (AssignmentStore.getLong(root, "version") != 1) {
            throw new IOException("unsupported assignment ledger version");
        }
        Object values = root.opt("deliveries");
        if (!(values instanceof JSONArray)) {
            throw new IOException("missing assignment deliveries");
        }
        if (root.has("revision")) {
            revision = AssignmentStore.getLong(root, "revision");
            if (revision < 0) {
                throw new IOException("invalid assignment revision");
            }
            hasRevision = true;
        }
        if (root.has("base_revision")) {
            baseRevision = AssignmentStore.getLong(root, "base_revision");
            if (baseRevision < 0) {
                throw new IOException("invalid assignment base revision");
            }
            hasBaseRevision = true;
        }
        if (root.has("new_event_ids")) {
            Object rawIds = root.opt("new_event_ids");
            if (!(rawIds instanceof JSONArray)) {
                throw new IOException("invalid assignment new event ids");
            }
            JSONArray idValues = (JSONArray) rawIds;
            if (idValues.length() > AssignmentStore.MAX_EVENTS) {
                throw new IOException("too many assignment new event ids");
            }
            HashSet<String> seen = new HashSet<>();
            for (int i = 0; i < idValues.length(); i++) {
                Object value = idValues.opt(i);
                if (!(value instanceof String) || !AssignmentStore.isValidAssignmentId((String) value)
                        || !seen.add((String) value)) {
                    throw new IOException("invalid assignment new event id");
                }
                newEventIds.add((String) value);
            }
        }

        JSONArray array = (JSONArray) values;
        // The 256 cap is checked on the raw array, so duplicate ids count against it even though
        // putDelivery collapses them.
        if (array.length() > AssignmentStore.MAX_EVENTS) {
            throw new IOException("assignment ledger has too many entries");
        }
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            if (!(value instanceof JSONObject)) {
                throw new IOException("invalid assignment ledger entry");
            }
            putDelivery(new AssignmentEvent((JSONObject) value));
        }
        // Runs after all deliveries are loaded, so new_event_ids may list ids in any order
        // relative to the deliveries array.
        for (String eventId : newEventIds) {
            if (!entries.containsKey(eventId)) {
                throw new IOException("new assignment event is not in ledger");
            }
        }
    }

    /**
     * The same id may appear twice only with the same event_time_ms and a structurally equal
     * event; anything else fails parsing or merging.
     */
    public final void putDelivery(AssignmentEvent delivery) throws IOException {
        AssignmentEvent existing = entries.get(delivery.eventId);
        if (existing == null) {
            entries.put(delivery.eventId, delivery);
            return;
        }
        if (existing.eventTimeMs != delivery.eventTimeMs
                || !AssignmentStore.jsonEquals(existing.event, delivery.event)) {
            throw new IOException("conflicting assignment event id");
        }
        // Ranks are delivered 3, in_flight 2, anything else 1; a higher rank wins and a tie goes
        // to the larger sequence, so an in_flight entry with sequence 4 is replaced by a delivered
        // one with sequence 2 but not by a pending one with sequence 9.
        int existingRank = "delivered".equals(existing.deliveryStatus) ? 3
                : "in_flight".equals(existing.deliveryStatus) ? 2 : 1;
        int replacementRank = "delivered".equals(delivery.deliveryStatus) ? 3
                : "in_flight".equals(delivery.deliveryStatus) ? 2 : 1;
        if (replacementRank > existingRank
                || replacementRank == existingRank && delivery.sequence > existing.sequence) {
            entries.put(delivery.eventId, delivery);
        }
    }

    public final String toJson() throws IOException, JSONException {
        if (entries.size() > AssignmentStore.MAX_EVENTS) {
            throw new IOException("assignment ledger has too many entries");
        }
        ArrayList<AssignmentEvent> ordered = new ArrayList<>(entries.values());
        // Ties on sequence fall back to event id, so the same set of entries always serializes in
        // the same order.
        Collections.sort(ordered, (left, right) -> {
            int sequence = Long.compare(left.sequence, right.sequence);
            return sequence != 0 ? sequence : left.eventId.compareTo(right.eventId);
        });
        JSONArray array = new JSONArray();
        for (AssignmentEvent delivery : ordered) {
            // The event is copied by reparsing its text, so the output shares no JSONObject with
            // the entry.
            array.put(new JSONObject()
                    .put("event_id", delivery.eventId)
                    .put("event_time_ms", delivery.eventTimeMs)
                    .put("status", delivery.deliveryStatus)
                    .put("sequence", delivery.sequence)
                    .put("event", new JSONObject(delivery.event.toString())));
        }
        JSONObject root = new JSONObject().put("version", 1);
        // A ledger that never carried a revision is written without the field.
        if (hasRevision || revision > 0) {
            root.put("revision", revision);
        }
        root.put("deliveries", array);
        return root.toString();
    }
}
