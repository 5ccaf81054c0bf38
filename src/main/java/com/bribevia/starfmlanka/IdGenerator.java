package com.bribevia.starfmlanka;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ints that are not handed out twice in a run, for request codes and the like.
 */
final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFFFF));

    private IdGenerator() {
    }

    static int next() {
        return nextId.incrementAndGet();
    }
}
