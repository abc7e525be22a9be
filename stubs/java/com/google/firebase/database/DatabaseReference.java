// Stand-in for firebase-database (not served by the registry): a location in the in-memory tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Random;

/**
 * A location in the process-wide tree. push() keys sort in creation order, like Firebase's.
 */
public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new SecureRandom();
    private static final int[] lastRandom = new int[12];
    private static long lastPushTime;

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, false, null);
    }

    /**
     * Segments are not checked here, while Firebase's child() throws on '.', '#', '$', '[' or ']'.
     */
    public DatabaseReference child(String pathString) {
        StringBuilder sb = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                sb.append(sb.length() == 0 ? "" : "/").append(segment);
            }
        }
        return new DatabaseReference(database, sb.toString());
    }

    public DatabaseReference push() {
        return child(nextPushKey());
    }

    public String getKey() {
        return key();
    }

    /**
     * The task is already complete here, while Firebase completes it only once the server commits
     * the write.
     */
    public Task<Void> setValue(Object value) {
        database.set(path, ValueMapper.toNode(value));
        return Tasks.forResult(null);
    }

    /**
     * 8 characters of time, then 12 random ones; within one millisecond the random part counts up.
     */
    private static synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (sameTime) {
            int i = 11;
            while (i > 0 && lastRandom[i] == 63) {
                lastRandom[i--] = 0;
            }
            lastRandom[i]++;
        } else {
            for (int i = 0; i < 12; i++) {
                lastRandom[i] = RANDOM.nextInt(64);
            }
        }
        for (int i = 0; i < 12; i++) {
            id[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        }
        return new String(id);
    }
}
