/*
 * Accumulates per-connection counters and round-trip timing samples, and derives loss rate,
 * throughput and a 0 to 100 quality score from them. Callers feed it through the record methods as
 * traffic, drops, errors and RTT measurements occur. Counters are atomic, while the timing values
 * are volatile fields rewritten by recordRTT. The getters compute derived values on demand from
 * the current state, and getSummary packs them into a MetricsSummary of final fields for display
 * or logging.
 */
package org.braretec.tunnelyP2p.metrics;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tracks connection performance metrics.
 * Useful for monitoring connection quality and debugging.
 */
public class ConnectionMetrics {
    
    // Data transfer metrics
    private final AtomicLong totalBytesSent = new AtomicLong(0);
    private final AtomicLong totalBytesReceived = new AtomicLong(0);
    private final AtomicLong totalPacketsSent = new AtomicLong(0);
    private final AtomicLong totalPacketsReceived = new AtomicLong(0);
    private final AtomicLong packetsDropped = new AtomicLong(0);
    
    // Encryption metrics
    private final AtomicLong encryptionErrors = new AtomicLong(0);
    private final AtomicLong decryptionErrors = new AtomicLong(0);
    private final AtomicLong retransmissions = new AtomicLong(0);
    
    // Timing metrics
    private volatile double smoothedRTT = 0.0;
    /**
     * Long.MAX_VALUE means no sample yet, so the first recordRTT replaces it. getMinRTT reports 0
     * in that state.
     */
    private volatile long minRTT = Long.MAX_VALUE;
    private volatile long maxRTT = 0;
    private volatile long lastRTT = 0;
    private volatile double jitter = 0.0;
    
    // Connection health
    private final long connectionStartTime = System.currentTimeMillis();
    private volatile long lastActivityTime = System.currentTimeMillis();
    private final AtomicInteger reconnectCount = new AtomicInteger(0);
    
    /**
     * Records bytes sent.
     */
    public void recordSent(long bytes, int packets) {
        totalBytesSent.addAndGet(bytes);
        totalPacketsSent.addAndGet(packets);
        // Only sends and receives refresh lastActivityTime. Drops, errors and RTT samples do not.
        lastActivityTime = System.currentTimeMillis();
    }
    
    /**
     * Records bytes received.
     */
    public void recordReceived(long bytes, int packets) {
        totalBytesReceived.addAndGet(bytes);
        totalPacketsReceived.addAndGet(packets);
        lastActivityTime = System.currentTimeMillis();
    }
    
    /**
     * Records a round-trip time measurement.
     * Uses exponential moving average for smoothed RTT.
     */
    public void recordRTT(long rttMs) {
        lastRTT = rttMs;
        
        if (rttMs < minRTT) minRTT = rttMs;
        if (rttMs > maxRTT) maxRTT = rttMs;
        
        // Update smoothed RTT using EMA (alpha = 0.125)
        if (smoothedRTT == 0.0) {
            // 0.0 marks that no sample has been taken, so the first sample seeds the average
            // directly. A 0 ms sample keeps it at 0, and the next sample seeds it again.
            smoothedRTT = rttMs;
        } else {
            double alpha = 0.125;
            // Each sample moves the average one eighth of the way. Smoothed 100 with sample 180
            // gives 0.875*100 + 0.125*180 = 110.
            smoothedRTT = (1 - alpha) * smoothedRTT + alpha * rttMs;
        }
        
        // Calculate jitter (smoothed deviation from the smoothed RTT)
        double delta = Math.abs(rttMs - smoothedRTT);
        // Deviation is measured against the already updated average, so the first sample adds 0.
        // Continuing the example, |180-110| = 70 takes jitter from 0 to 0.25*70 = 17.5.
        jitter = 0.75 * jitter + 0.25 * delta;
    }
    
    /**
     * Records a packet drop.
     */
    public void recordPacketDrop() {
        packetsDropped.incrementAndGet();
    }
    
    /**
     * Records an encryption error.
     */
    public void recordEncryptionError() {
        encryptionErrors.incrementAndGet();
    }
    
    /**
     * Records a decryption error.
     */
    public void recordDecryptionError() {
        decryptionErrors.incrementAndGet();
    }
    
    /**
     * Records a retransmission.
     */
    public void recordRetransmission() {
        retransmissions.incrementAndGet();
    }
    
    /**
     * Records a reconnection.
     */
    public void recordReconnect() {
        reconnectCount.incrementAndGet();
    }
    
    // Getters
    
    public long getTotalBytesSent() { return totalBytesSent.get(); }
    public long getTotalBytesReceived() { return totalBytesReceived.get(); }
    public long getTotalPacketsSent() { return totalPacketsSent.get(); }
    public long getTotalPacketsReceived() { return totalPacketsReceived.get(); }
    public long getPacketsDropped() { return packetsDropped.get(); }
    public long getEncryptionErrors() { return encryptionErrors.get(); }
    public long getDecryptionErrors() { return decryptionErrors.get(); }
    public long getRetransmissions() { return retransmissions.get(); }
    
    public double getSmoothedRTT() { return smoothedRTT; }
    public long getMinRTT() { return minRTT == Long.MAX_VALUE ? 0 : minRTT; }
    public long getMaxRTT() { return maxRTT; }
    public long getLastRTT() { return lastRTT; }
    public double getJitter() { return jitter; }
    
    public long getConnectionDuration() {
        return System.currentTimeMillis() - connectionStartTime;
    }
    
    public long getLastActivityTime() { return lastActivityTime; }
    public int getReconnectCount() { return reconnectCount.get(); }
    
    /**
     * Calculates packet loss rate.
     */
    public double getPacketLossRate() {
        long sent = totalPacketsSent.get();
        long dropped = packetsDropped.get();
        // Drops are added to the denominator, which keeps the result within 0..1. For example, 95
        // sent and 5 dropped give 5/100 = 0.05. With nothing sent the rate is 0, even if drops
        // were recorded.
        return sent > 0 ? (double) dropped / (sent + dropped) : 0.0;
    }
    
    /**
     * Calculates average throughput in bytes/second.
     */
    public double getAverageThroughput() {
        // Integer division truncates to whole seconds, so the first second reports 0. After 3500
        // ms with 9000 bytes counted across both directions, the result is 9000/3 = 3000 B/s.
        long duration = getConnectionDuration() / 1000; // seconds
        if (duration == 0) return 0.0;
        return (double) (totalBytesSent.get() + totalBytesReceived.get()) / duration;
    }
    
    /**
     * Gets connection quality score (0-100).
     * Based on packet loss, RTT, and jitter.
     */
    public int getConnectionQuality() {
        // Loss removes up to 50 points, truncated to an int. RTT tiers remove 10, 20 or 30, and
        // jitter above 50 removes 10. For example, loss 0.05 costs (int)2.5 = 2, smoothed RTT 110
        // costs 10 and jitter 17.5 costs nothing, giving 88. Before any RTT sample smoothedRTT is
        // 0, so only loss counts.
        double lossRate = getPacketLossRate();
        double rtt = smoothedRTT;
        
        // Start from a perfect score
        int score = 100;
        
        // Deduct points for packet loss
        score -= (int) (lossRate * 50); // Max 50 point deduction
        
        // Deduct points for high RTT
        if (rtt > 300) score -= 30;
        else if (rtt > 150) score -= 20;
        else if (rtt > 80) score -= 10;
        
        // Deduct points for high jitter
        if (jitter > 50) score -= 10;
        
        // Loss rate cannot exceed 1, so the lowest reachable score is 10. The clamp only guards
        // the 0..100 range.
        return Math.max(0, Math.min(100, score));
    }
    
    /**
     * Gets a comprehensive metrics summary.
     */
    public MetricsSummary getSummary() {
        // Each value is read separately, not as one atomic snapshot, so fields may reflect
        // slightly different moments while recording continues. Last RTT, retransmissions, and the
        // encryption and decryption error counts are left out.
        return new MetricsSummary(
            totalBytesSent.get(),
            totalBytesReceived.get(),
            totalPacketsSent.get(),
            totalPacketsReceived.get(),
            packetsDropped.get(),
            smoothedRTT,
            getMinRTT(),
            getMaxRTT(),
            jitter,
            getPacketLossRate(),
            getAverageThroughput(),
            getConnectionQuality(),
            getConnectionDuration(),
            reconnectCount.get()
        );
    }
    
    /**
     * Summary of metrics.
     */
    public static class MetricsSummary {
        public final long bytesSent;
        public final long bytesReceived;
        public final long packetsSent;
        public final long packetsReceived;
        public final long packetsDropped;
        /**
         * Holds the smoothed moving-average RTT, not an arithmetic mean.
         */
        public final double avgRTT;
        public final long minRTT;
        public final long maxRTT;
        public final double jitter;
        public final double packetLossRate;
        public final double avgThroughput;
        public final int connectionQuality;
        public final long connectionDuration;
        public final int reconnects;
        
        public MetricsSummary(long bytesSent, long bytesReceived, long packetsSent, 
                             long packetsReceived, long packetsDropped, double avgRTT,
                             long minRTT, long maxRTT, double jitter, double packetLossRate,
                             double avgThroughput, int connectionQuality, long connectionDuration,
                             int reconnects) {
            this.bytesSent = bytesSent;
            this.bytesReceived = bytesReceived;
            this.packetsSent = packetsSent;
            this.packetsReceived = packetsReceived;
            this.packetsDropped = packetsDropped;
            this.avgRTT = avgRTT;
            this.minRTT = minRTT;
            this.maxRTT = maxRTT;
            this.jitter = jitter;
            this.packetLossRate = packetLossRate;
            this.avgThroughput = avgThroughput;
            this.connectionQuality = connectionQuality;
            this.connectionDuration = connectionDuration;
            this.reconnects = reconnects;
        }
        
        @Override
        public String toString() {
            // packetLossRate is a 0..1 fraction, multiplied by 100 here and printed with a literal
            // percent sign via %%. For example, 0.05 shows as loss=5.00%.
            return String.format(
                "Metrics[sent=%d, recv=%d, rtt=%.1fms, loss=%.2f%%, quality=%d/100]",
                bytesSent, bytesReceived, avgRTT, packetLossRate * 100, connectionQuality
            );
        }
    }
}
