/*
 * Holds at most one pending room/post target. Each enqueue replaces it and stamps it with a new
 * serial, and acknowledge clears it only when the serial still matches, so a target enqueued later
 * is not discarded.
 */
package ru.teltaren.club;

final class NotificationRoute {
    private Target pending;
    private long serial;

    void enqueue(String room, int post) {
        String value = room == null ? "" : room;
        // A room that fails the pattern leaves the previous target untouched. Null becomes the
        // empty string, and a negative post becomes 0.
        if (!value.matches("[a-zA-Z0-9_-]{0,100}")) return;
        pending = new Target(value, Math.max(0, post), ++serial);
    }

    Target peek() {
        return pending;
    }

    void acknowledge(long value) {
        if (pending != null && pending.serial == value) {
            pending = null;
        }
    }

    static final class Target {
        final String room;
        final int post;
        final long serial;

        Target(String room, int post, long serial) {
            this.room = room;
            this.post = post;
            this.serial = serial;
        }
    }
}
