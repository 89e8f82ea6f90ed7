package org.braretec.tunnelyP2p.qos;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Bandwidth rate limiter using token bucket algorithm.
 */
public class BandwidthLimiter {
    private final long maxBytesPerSecond;
    private final long bucketCapacity;
    private final AtomicLong availableTokens;
    private volatile long lastRefillTime;

    public BandwidthLimiter(long maxBytesPerSecond) {
        this.maxBytesPerSecond = maxBytesPerSecond;
        // Capacity is twice the rate, so a limiter made with 1000 bytes per second starts with
        // 2000 tokens.
        this.bucketCapacity = maxBytesPerSecond * 2; // Allow 2 second burst
        this.availableTokens = new AtomicLong(bucketCapacity);
        this.lastRefillTime = System.currentTimeMillis();
    }

    /**
     * Try to consume tokens for sending data.
     *
     * @param bytes Number of bytes to consume
     * @return true if allowed, false if rate limited
     */
    public boolean tryConsume(long bytes) {
        refillTokens();
        
        long current = availableTokens.get();
        if (current >= bytes) {
            // If another thread changed the count between read and swap, the call is repeated; a
            // request larger than the capacity can never succeed.
            if (availableTokens.compareAndSet(current, current - bytes)) {
                return true;
            }
            // CAS failed, retry
            return tryConsume(bytes);
        }
        return false;
    }

    /**
     * Wait until enough tokens are available.
     *
     * @param bytes Number of bytes to consume
     * @throws InterruptedException if interrupted
     */
    public void consume(long bytes) throws InterruptedException {
        // More than the bucket holds is taken a full bucket at a time, since no single refill
        // can cover it.
        for (; bytes > bucketCapacity; bytes -= bucketCapacity) {
            consume(bucketCapacity);
        }
        while (!tryConsume(bytes)) {
            long deficit = bytes - availableTokens.get();
            // Example: a 500 byte deficit at 1000 bytes per second gives 500 ms, clamped to 100 ms
            // so progress is rechecked often, and to at least 1 ms.
            long waitMs = (deficit * 1000) / maxBytesPerSecond;
            Thread.sleep(Math.max(1, Math.min(waitMs, 100)));
        }
    }

    /**
     * Refill tokens based on elapsed time.
     */
    private void refillTokens() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastRefillTime;
        
        if (elapsed > 0) {
            // Whole tokens only; at 1000 bytes per second, 3 ms adds 3 tokens, and sub-token
            // remainders wait for a later call.
            long tokensToAdd = (elapsed * maxBytesPerSecond) / 1000;
            if (tokensToAdd > 0) {
                long current = availableTokens.get();
                long newTokens = Math.min(bucketCapacity, current + tokensToAdd);
                // The refill time advances only when this thread's swap wins, so a lost race
                // leaves the elapsed time to be credited by a later call.
                if (availableTokens.compareAndSet(current, newTokens)) {
                    lastRefillTime = now;
                }
            }
        }
    }

    /**
     * Get current available tokens.
     */
    public long getAvailableTokens() {
        refillTokens();
        return availableTokens.get();
    }

    /**
     * Get utilization percentage (0-100).
     */
    public double getUtilization() {
        refillTokens();
        long available = availableTokens.get();
        // Share of the bucket in use; a full bucket reads 0.
        return ((bucketCapacity - available) * 100.0) / bucketCapacity;
    }

    /**
     * Reset the limiter to full capacity.
     */
    public void reset() {
        availableTokens.set(bucketCapacity);
        lastRefillTime = System.currentTimeMillis();
    }
}
