package song.gururandawa.isharetere;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are fresh for the life of the process.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
