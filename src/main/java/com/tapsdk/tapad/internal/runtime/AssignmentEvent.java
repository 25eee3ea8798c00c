/*
 * Parses one stored assignment delivery record from JSON and checks it field by field, throwing
 * IOException on the first field that fails. The id, time, status and sequence are checked in that
 * order. The nested event is copied and then checked by AssignmentStore against the already-parsed
 * id and time.
 */
package com.tapsdk.tapad.internal.runtime;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class AssignmentEvent {
    public final String eventId;
    public final long eventTimeMs;
    public final String deliveryStatus;
    public final long sequence;
    public final JSONObject event;

    /**
     * Since every check throws, a constructed instance always holds a valid id, a positive time,
     * one of three statuses and a non-negative sequence.
     */
    public AssignmentEvent(JSONObject record) throws IOException, JSONException {
        eventId = AssignmentStore.getString(record, "event_id");
        if (!AssignmentStore.isValidAssignmentId(eventId)) {
            throw new IOException("invalid assignment event id");
        }
        eventTimeMs = AssignmentStore.getLong(record, "event_time_ms");
        // Zero is rejected along with negatives: 0 fails, 1 passes.
        if (eventTimeMs <= 0) {
            throw new IOException("invalid assignment event time");
        }
        deliveryStatus = AssignmentStore.getString(record, "status");
        if (!"ready".equals(deliveryStatus)
            && !"in_flight".equals(deliveryStatus)
            && !"delivered".equals(deliveryStatus)) {
            throw new IOException("invalid assignment delivery status");
        }
        sequence = AssignmentStore.getLong(record, "sequence");
        // Unlike the time, zero is accepted here: sequence 0 passes, -1 fails.
        if (sequence < 0) {
            throw new IOException("invalid assignment sequence");
        }
        Object raw = record.opt("event");
        if (!(raw instanceof JSONObject)) {
            throw new IOException("missing assignment event");
        }
        // Re-parsing the string form gives a separate JSONObject, so later changes to the record's
        // nested event do not reach this field.
        event = new JSONObject(raw.toString());
        // Runs last so the check sees the copied event together with the id and time already
        // validated above.
        AssignmentStore.validateEvent(event, eventId, eventTimeMs);
    }
}
