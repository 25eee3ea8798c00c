/*
 * Persists a JSON ledger of assignment event deliveries as one file under the app's private files
 * directory, with queryAssignment as the integer-coded entry point that routes to check, load,
 * store, clear and single-delivery removal. Each public operation prefers the application context,
 * then hands a DirectoryAction to withLock, which holds a process-wide monitor and an exclusive
 * file lock while the action touches the file. Writes parse the stored ledger, merge or edit it
 * through DeliveryLedger, bump its revision and replace the file through AtomicFile, so readers
 * see either the old or the new bytes. Reads and writes are both capped at MAX_LEDGER_BYTES, and
 * validateEvent checks a single event envelope field by field.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lock-protected, bounded, app-private storage for the Sirius assignment delivery ledger.
 */
public abstract class AssignmentStore {
    /**
     * Serializes ledger access among threads of this process; the file lock in withLock cannot do
     * that alone, because Java file locks are held per process and a second overlapping lock from
     * the same process throws instead of waiting.
     */
    public static final Object LOCK = new Object();
    /**
     * readLedger returns this text in place of the ledger when reading, size-checking or decoding
     * fails, so query type 0 reports a ledger as present and type 1 hands this text to the caller.
     */
    private static final byte[] CORRUPT = "__dirichlet_assignment_ledger_corrupt_v1__"
            .getBytes(StandardCharsets.UTF_8);
    /**
     * Upper bound on deliveries and on new event ids in one ledger, enforced by DeliveryLedger
     * both when parsing and when serializing.
     */
    static final int MAX_EVENTS = 256;
    /**
     * 262,144 bytes; limits the stored file, the incoming payload in storeLedger and every
     * rewritten ledger, always measured as UTF-8 bytes.
     */
    private static final int MAX_LEDGER_BYTES = 256 * 1024;

    /**
     * Handles one storage operation on the assignment ledger.
     *
     * <p>Operation types: 0 checks for a ledger, 1 loads it, 2 stores it, 3 and 4 clear it;
     * 3 with an assignment id as key removes that single delivery.
     *
     * @param context context used to resolve the app-private files directory.
     * @param type    storage operation discriminator.
     * @param request JSON caller request.
     * @param output  caller output for loaded ledgers.
     * @return operation status, byte count of a loaded ledger, or Integer.MIN_VALUE for an
     *         unhandled request.
     */
    public static int queryAssignment(Context context, int type, String request, byte[] output) {
        JSONObject input;
        try {
            // A null request counts as an empty object; unparsable JSON is reported as unhandled,
            // the same as an unknown namespace.
            input = new JSONObject(request == null ? "{}" : request);
        } catch (Throwable ignored) {
            return Integer.MIN_VALUE;
        }
        String namespace = input.optString("namespace", "");
        String key = input.optString("key", "");
        // Routing by type and key: type 3 with a valid assignment id removes one delivery, type 3
        // or 4 with the ledger key clears the whole file, type 4 with an empty key also clears it,
        // and type 3 with an empty key matches nothing and returns Integer.MIN_VALUE.
        boolean ledger = "dirichlet_sirius_experiment".equals(namespace)
                && "assignment_deliveries_v1".equals(key);
        boolean clear = type == 4 && "dirichlet_sirius_experiment".equals(namespace)
                && key.isEmpty();
        boolean clearOne = type == 3 && "dirichlet_sirius_experiment".equals(namespace)
                && isValidAssignmentId(key);
        if (!ledger && !clear && !clearOne) {
            return Integer.MIN_VALUE;
        }
        // Checked before the switch so a type 3 request whose key is an assignment id never falls
        // through to clearing the whole state.
        if (clearOne) {
            return clearDelivery(context, key) ? 1 : -1;
        }

        switch (type) {
            case 0: {
                // A corrupt file still counts as present, because readLedger returns the marker
                // string rather than null.
                String existing = readLedger(context);
                return existing == null ? 0 : 1;
            }
            case 1: {
                String json = readLedger(context);
                if (json == null) {
                    return -1;
                }
                byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
                if (output != null && output.length > 0) {
                    // The copy is cut to the caller's buffer but the full byte length is returned,
                    // so a 300-byte ledger read into a 256-byte array copies 256 bytes and returns
                    // 300, letting the caller detect the shortfall and retry with a larger array.
                    System.arraycopy(bytes, 0, output, 0, Math.min(bytes.length, output.length));
                }
                return bytes.length;
            }
            case 2: {
                Object value = input.opt("value");
                // The value must be a JSON string; a missing type field defaults to string, while
                // any other declared type or a non-string value yields -1.
                if ("string".equals(input.optString("type", "string"))
                        && value instanceof String) {
                    return storeLedger(context, (String) value);
                }
                return -1;
            }
            case 3:
            case 4: {
                return clearState(context) ? 1 : -1;
            }
            default:
                return -1;
        }
    }

    /**
     * Removes one delivery by id under the lock; a null context, an invalid id or any exception
     * returns false, while a missing ledger or an unknown id still returns true unless a needed
     * rewrite fails.
     */
    public static boolean clearDelivery(Context context, String eventId) {
        if (context != null) {
            // getApplicationContext is preferred, falling back to the given context only when it
            // returns null.
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null) {
                context = applicationContext;
            }
        }
        if (context == null || !isValidAssignmentId(eventId)) {
            return false;
        }
        try {
            return (Boolean) withLock(context, ".sirius-assignment.lock", root
                    -> removeDelivery(eventId, root));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Deletes the ledger under the lock; returns false only for a null context or when the lock,
     * directory or path checks throw.
     */
    public static boolean clearState(Context context) {
        if (context != null) {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null) {
                context = applicationContext;
            }
        }
        if (context == null) {
            return false;
        }
        try {
            return (Boolean) withLock(context, ".sirius-assignment.lock",
                    AssignmentStore::deleteState);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * getCanonicalFile resolves symbolic links, so comparing the parent with root rejects a file
     * that would land outside the runtime directory; AtomicFile.delete also removes any backup
     * left by an interrupted write.
     */
    public static Boolean deleteState(File root) throws IOException {
        File file = new File(root, "sirius-assignment.json").getCanonicalFile();
        if (!root.equals(file.getParentFile())) {
            throw new IOException("runtime delivery state escaped root");
        }
        new AtomicFile(file).delete();
        return Boolean.TRUE;
    }

    /**
     * Returns null when no ledger file exists, the stored text on success, or the CORRUPT marker
     * on any exception, including oversize files and invalid UTF-8.
     */
    public static String readLedger(Context context) {
        if (context != null) {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null) {
                context = applicationContext;
            }
        }
        if (context == null) {
            return null;
        }
        try {
            return (String) withLock(context, ".sirius-assignment.lock", AssignmentStore::readState);
        } catch (Throwable ignored) {
            return new String(CORRUPT, StandardCharsets.UTF_8);
        }
    }

    /**
     * Must run under withLock; returns null only when the file and its backup are both absent,
     * since AtomicFile.openRead first restores the backup of an interrupted write.
     */
    public static String readState(File root) throws IOException {
        File file = new File(root, "sirius-assignment.json").getCanonicalFile();
        if (!root.equals(file.getParentFile())) {
            throw new IOException("runtime delivery state escaped root");
        }
        AtomicFile atomicFile = new AtomicFile(file);
        byte[] bytes;
        try (FileInputStream inputStream = atomicFile.openRead()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] block = new byte[8192];
            int count;
            while ((count = inputStream.read(block)) != -1) {
                // The size is checked before each append, so the buffer never exceeds 262,144
                // bytes; a 262,145-byte file fails on the block that would cross the limit.
                if (buffer.size() + count > MAX_LEDGER_BYTES) {
                    throw new IOException("runtime delivery state is too large");
                }
                buffer.write(block, 0, count);
            }
            bytes = buffer.toByteArray();
        } catch (FileNotFoundException ignored) {
            return null;
        }
        // The strict decoder throws CharacterCodingException, an IOException, on malformed or
        // unmappable bytes instead of substituting replacement characters.
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString();
    }

    /**
     * Returns -1 for a null context or json, an empty or oversized payload, a ledger that fails to
     * parse, or a failed write; otherwise the result of writeLedger.
     */
    public static int storeLedger(Context context, String json) {
        if (context != null) {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null) {
                context = applicationContext;
            }
        }
        if (context == null || json == null) {
            return -1;
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= 0 || bytes.length > MAX_LEDGER_BYTES) {
            return -1;
        }
        try {
            // Parsing happens before the lock is taken, so malformed input is rejected without
            // touching the file.
            DeliveryLedger incoming = new DeliveryLedger(json);
            return (Integer) withLock(context, ".sirius-assignment.lock", root
                    -> writeLedger(incoming, root));
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Stored deliveries are copied into the merge first, then incoming ones go through
     * putDelivery, which keeps the stronger status and throws on conflicting content for the same
     * id.
     */
    public static Integer writeLedger(DeliveryLedger incoming, File root)
            throws IOException, JSONException {
        File file = new File(root, "sirius-assignment.json").getCanonicalFile();
        if (!root.equals(file.getParentFile())) {
            throw new IOException("runtime delivery state escaped root");
        }
        AtomicFile atomicFile = new AtomicFile(file);
        // A stored file that cannot be decoded or parsed throws here, so a corrupt ledger blocks
        // every write until it is cleared.
        String existingRaw = readState(root);
        DeliveryLedger existing = null;
        if (existingRaw != null) {
            existing = new DeliveryLedger(existingRaw);
        }
        DeliveryLedger merged = new DeliveryLedger();
        if (existing != null) {
            for (AssignmentEvent delivery : existing.entries.values()) {
                merged.putDelivery(delivery);
            }
        }
        // A stale incoming ledger may only update known deliveries or add its new events.
        boolean acceptIncoming = !incoming.hasBaseRevision || existing == null
                || !existing.hasRevision || existing.revision <= incoming.baseRevision;
        // With a stored revision 5 and an incoming base_revision 3, acceptIncoming is false, so an
        // incoming id is merged only if it is already stored or listed in new_event_ids; with
        // base_revision 5 or more every incoming delivery is merged.
        for (AssignmentEvent delivery : incoming.entries.values()) {
            if (acceptIncoming || merged.entries.containsKey(delivery.eventId)
                    || incoming.newEventIds.contains(delivery.eventId)) {
                merged.putDelivery(delivery);
            }
        }
        // A revision is written once either side uses revisions: the stored revision plus one,
        // stopping at Long.MAX_VALUE; with nothing stored, or a stored ledger without revision
        // (whose field stays 0), the result is 1.
        if (incoming.hasBaseRevision || existing != null && existing.hasRevision) {
            merged.hasRevision = true;
            merged.revision = existing == null ? 1
                    : existing.revision == Long.MAX_VALUE ? Long.MAX_VALUE : existing.revision + 1;
        }
        byte[] updated = merged.toJson().getBytes(StandardCharsets.UTF_8);
        if (updated.length <= 0 || updated.length > MAX_LEDGER_BYTES
                || !writeAtomically(atomicFile, updated)) {
            return -1;
        }
        // 2 reports a ledger that carried base_revision, 1 one without; in both cases stale
        // incoming deliveries may have been dropped.
        return incoming.hasBaseRevision ? 2 : 1;
    }

    /**
     * Runs under withLock; a missing file counts as already removed, and an unknown id on a ledger
     * without revision leaves the file untouched.
     */
    public static Boolean removeDelivery(String eventId, File root)
            throws IOException, JSONException {
        String existing = readState(root);
        if (existing == null) {
            return Boolean.TRUE;
        }
        DeliveryLedger ledger = new DeliveryLedger(existing);
        boolean removed = ledger.entries.remove(eventId) != null;
        if (!removed && !ledger.hasRevision) {
            return Boolean.TRUE;
        }
        // Any other case bumps the revision, even when the id was absent from a revision-aware
        // ledger, so a writer holding an older base_revision is then treated as stale by
        // writeLedger.
        if (!ledger.hasRevision) {
            ledger.hasRevision = true;
            ledger.revision = 1;
        } else {
            ledger.revision = ledger.revision == Long.MAX_VALUE ? Long.MAX_VALUE : ledger.revision + 1;
        }
        byte[] updated = ledger.toJson().getBytes(StandardCharsets.UTF_8);
        if (updated.length <= 0 || updated.length > MAX_LEDGER_BYTES) {
            return Boolean.FALSE;
        }
        File file = new File(root, "sirius-assignment.json").getCanonicalFile();
        if (!root.equals(file.getParentFile())) {
            throw new IOException("runtime delivery state escaped root");
        }
        return writeAtomically(new AtomicFile(file), updated);
    }

    /**
     * Runs an action on the runtime delivery directory while holding both the
     * in-process lock and an exclusive file lock.
     */
    public static Object withLock(Context context, String lockName, DirectoryAction action)
            throws IOException, JSONException {
        // The monitor is taken before the file lock and both are held for the whole action, so the
        // read-merge-write in writeLedger never interleaves with another caller of this class.
        synchronized (LOCK) {
            File filesDir = context.getFilesDir().getCanonicalFile();
            File dirichletDir = new File(filesDir, "dirichlet").getCanonicalFile();
            File root = new File(dirichletDir, "runtime-delivery").getCanonicalFile();
            // Canonical paths expose symbolic links; if either directory resolves elsewhere, the
            // action is refused instead of running outside the app's files directory.
            if (!filesDir.equals(dirichletDir.getParentFile())
                    || !dirichletDir.equals(root.getParentFile())) {
                throw new IOException("runtime delivery path escaped app-private root");
            }
            if (!root.isDirectory() && !root.mkdirs()) {
                throw new IOException("cannot create runtime delivery root");
            }
            File lockFile = new File(root, lockName).getCanonicalFile();
            if (!root.equals(lockFile.getParentFile())) {
                throw new IOException("runtime delivery lock escaped root");
            }
            // The lock file only carries the exclusive FileLock; try-with-resources releases the
            // lock, then closes the channel and file, even when the action throws.
            try (RandomAccessFile file = new RandomAccessFile(lockFile, "rw");
                 FileChannel channel = file.getChannel();
                 FileLock lock = channel.lock()) {
                return action.run(root);
            }
        }
    }

    /**
     * Accepts only an actual String value; a number or JSON null under the key throws instead of
     * being coerced.
     */
    public static String getString(JSONObject json, String key) throws IOException {
        Object value = json.opt(key);
        if (!(value instanceof String)) {
            throw new IOException("missing string field: ".concat(key));
        }
        return (String) value;
    }

    /**
     * Only Integer and Long pass, so a value parsed as a Double such as 1.0, or a numeric string,
     * throws.
     */
    public static long getLong(JSONObject json, String key) throws IOException {
        Object value = json.opt(key);
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IOException("missing integer field: ".concat(key));
        }
        return ((Number) value).longValue();
    }

    /**
     * The 128 limit counts UTF-8 bytes, so multibyte characters use more of it than their
     * character count.
     */
    public static boolean isValidAssignmentId(String value) {
        return value != null && value.startsWith("asg_v1_")
                && value.getBytes(StandardCharsets.UTF_8).length <= 128;
    }

    /**
     * Syncing the descriptor before finishWrite makes the bytes durable before the new file
     * replaces the old one; failWrite discards the partial write and keeps the previous contents,
     * and a failure inside startWrite leaves stream null so there is nothing to roll back.
     */
    public static boolean writeAtomically(AtomicFile atomicFile, byte[] data) {
        FileOutputStream stream = null;
        try {
            stream = atomicFile.startWrite();
            stream.write(data);
            stream.getFD().sync();
            atomicFile.finishWrite(stream);
            return true;
        } catch (IOException ignored) {
            if (stream != null) {
                atomicFile.failWrite(stream);
            }
            return false;
        }
    }

    /**
     * Deep comparison: objects need the same key set with equal values in any key order, arrays
     * must match element by element, and numbers compare by their text, so Integer 1 equals Long 1
     * but 1 does not equal 1.0.
     */
    public static boolean jsonEquals(Object first, Object second) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null || first == JSONObject.NULL || second == JSONObject.NULL) {
            return false;
        }
        if (first instanceof JSONObject && second instanceof JSONObject) {
            JSONObject left = (JSONObject) first;
            JSONObject right = (JSONObject) second;
            if (left.length() != right.length()) {
                return false;
            }
            Iterator<String> keys = left.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!right.has(key) || !jsonEquals(left.opt(key), right.opt(key))) {
                    return false;
                }
            }
            return true;
        }
        if (first instanceof JSONArray && second instanceof JSONArray) {
            JSONArray left = (JSONArray) first;
            JSONArray right = (JSONArray) second;
            if (left.length() != right.length()) {
                return false;
            }
            for (int i = 0; i < left.length(); i++) {
                if (!jsonEquals(left.opt(i), right.opt(i))) {
                    return false;
                }
            }
            return true;
        }
        if (first instanceof Number && second instanceof Number) {
            return first.toString().equals(second.toString());
        }
        return first.equals(second);
    }

    /**
     * Checks that an assignment event envelope matches the given delivery and carries
     * complete metadata.
     */
    public static void validateEvent(JSONObject event, String eventId, long eventTimeMs)
            throws IOException {
        // The envelope must carry this exact event_hash and a delivery_token equal to eventId;
        // every check throws IOException, so the first failing field ends validation.
        if (!"306d9f00".equals(getString(event, "event_hash"))
                || !eventId.equals(getString(event, "delivery_token"))) {
            throw new IOException("invalid assignment event envelope");
        }
        Object fieldsValue = event.opt("fields");
        if (!(fieldsValue instanceof JSONObject)) {
            throw new IOException("missing assignment event fields");
        }
        JSONObject fields = (JSONObject) fieldsValue;
        if (!eventId.equals(getString(fields, "event_id"))
                || !eventId.equals(getString(fields, "assignment_id"))
                || eventTimeMs != getLong(fields, "event_time_ms")) {
            throw new IOException("invalid assignment event identity");
        }
        String unit = getString(fields, "assignment_unit");
        String assignmentKey = getString(fields, "assignment_key");
        // assignment_unit selects which identity field must equal assignment_key after trimming
        // both, so unit request_id with key " r1" and request_id "r1 " passes.
        if (assignmentKey.trim().isEmpty() || !"adn_did".equals(unit) && !"request_id".equals(unit)) {
            throw new IOException("invalid assignment unit");
        }
        if ("request_id".equals(unit)) {
            if (!assignmentKey.trim().equals(getString(fields, "request_id").trim())) {
                throw new IOException("invalid request assignment identity");
            }
        } else if (!assignmentKey.trim().equals(getString(fields, "adn_did").trim())) {
            throw new IOException("invalid ADN assignment identity");
        }
        boolean validMetadata = false;
        if (!getString(fields, "experiment_id").isEmpty() && !getString(fields, "vid").isEmpty()
                && !getString(fields, "feature_key").isEmpty()
                && !getString(fields, "feature_keys").isEmpty()) {
            // media_id must be a positive decimal number.
            String mediaId = getString(fields, "media_id");
            validMetadata = !mediaId.isEmpty();
            // The digit loop rejects signs and spaces that parseLong would accept, and parseLong
            // then rejects overflow and zero: "007" passes as 7, while "0", "-5" and a 20-digit
            // number all fail.
            for (int i = 0; validMetadata && i < mediaId.length(); i++) {
                char digit = mediaId.charAt(i);
                if (digit < '0' || digit > '9') {
                    validMetadata = false;
                }
            }
            if (validMetadata) {
                try {
                    validMetadata = Long.parseLong(mediaId) > 0;
                } catch (NumberFormatException ignored) {
                    validMetadata = false;
                }
            }
        }
        if (!validMetadata) {
            throw new IOException("invalid assignment event metadata");
        }
        // product, os_type and event_source must each equal one of the listed literals exactly,
        // with no trimming.
        String product = getString(fields, "product");
        String osType = getString(fields, "os_type");
        if (!"adn".equals(product) && !"mediation".equals(product)
                || !"android".equals(osType) && !"ios".equals(osType)
                || !"client_countly".equals(getString(fields, "event_source"))) {
            throw new IOException("invalid assignment event source");
        }
    }
}
