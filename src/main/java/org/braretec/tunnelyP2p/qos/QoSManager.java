package org.braretec.tunnelyP2p.qos;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Quality of Service manager for P2P tunnel.
 * Handles bandwidth limiting, packet prioritization, and latency tracking.
 */
public class QoSManager {
    
    public enum Priority {
        HIGH(3),
        NORMAL(2),
        LOW(1);
        
        private final int weight;
        
        Priority(int weight) {
            this.weight = weight;
        }
        
        public int getWeight() {
            return weight;
        }
    }
    
    private final BandwidthLimiter uploadLimiter;
    private final BandwidthLimiter downloadLimiter;
    
    // Statistics
    private final AtomicLong totalBytesSent = new AtomicLong(0);
    private final AtomicLong totalBytesReceived = new AtomicLong(0);
    private final AtomicLong packetsDropped = new AtomicLong(0);
    private volatile long currentLatency = 0;
    /**
     * Starts at the maximum so the first sample sets it; readers map the untouched value to 0.
     */
    private volatile long minLatency = Long.MAX_VALUE;
    private volatile long maxLatency = 0;
    
    public QoSManager(long uploadBytesPerSec, long downloadBytesPerSec) {
        // Zero or negative rates disable the limiter and keep the field null.
        this.uploadLimiter = uploadBytesPerSec > 0 ? new BandwidthLimiter(uploadBytesPerSec) : null;
        this.downloadLimiter = downloadBytesPerSec > 0 ? new BandwidthLimiter(downloadBytesPerSec) : null;
    }
    
    /**
     * Check if we can send data.
     * 
     * @param bytes Number of bytes to send
     * @param priority Packet priority
     * @return true if allowed, false if rate limited
     */
    public boolean canSend(long bytes, Priority priority) {
        // A null limiter means no upload limit was configured, so everything is allowed.
        if (uploadLimiter == null) {
            return true;
        }
        
        // High priority gets preferential treatment
        long adjustedBytes = bytes / priority.getWeight();
        return uploadLimiter.tryConsume(adjustedBytes);
    }
    
    /**
     * Wait until we can send data.
     * 
     * @param bytes Number of bytes to send
     * @param priority Packet priority
     * @throws InterruptedException if interrupted
     */
    public void waitToSend(long bytes, Priority priority) throws InterruptedException {
        if (uploadLimiter != null) {
            long adjustedBytes = bytes / priority.getWeight();
            uploadLimiter.consume(adjustedBytes);
        }
        // Counts the unweighted size; canSend does not add to this total.
        totalBytesSent.addAndGet(bytes);
    }
    
    /**
     * Record received data.
     */
    public void recordReceived(long bytes) {
        if (downloadLimiter != null) {
            // Download limit is not enforced here
        }
        totalBytesReceived.addAndGet(bytes);
    }
    
    /**
     * Update latency measurement.
     */
    public void updateLatency(long latencyMs) {
        currentLatency = latencyMs;
        // The min and max updates are separate unsynchronized read and write steps on volatile
        // fields, so concurrent callers can overwrite each other's results.
        if (latencyMs < minLatency) {
            minLatency = latencyMs;
        }
        if (latencyMs > maxLatency) {
            maxLatency = latencyMs;
        }
    }
    
    /**
     * Record a dropped packet.
     */
    public void recordPacketDrop() {
        packetsDropped.incrementAndGet();
    }
    
    /**
     * Get upload utilization percentage.
     */
    public double getUploadUtilization() {
        return uploadLimiter != null ? uploadLimiter.getUtilization() : 0.0;
    }
    
    /**
     * Get download utilization percentage.
     */
    public double getDownloadUtilization() {
        return downloadLimiter != null ? downloadLimiter.getUtilization() : 0.0;
    }
    
    /**
     * Get total bytes sent.
     */
    public long getTotalBytesSent() {
        return totalBytesSent.get();
    }
    
    /**
     * Get total bytes received.
     */
    public long getTotalBytesReceived() {
        return totalBytesReceived.get();
    }
    
    /**
     * Get current latency in milliseconds.
     */
    public long getCurrentLatency() {
        return currentLatency;
    }
    
    /**
     * Get minimum latency recorded.
     */
    public long getMinLatency() {
        return minLatency == Long.MAX_VALUE ? 0 : minLatency;
    }
    
    /**
     * Get maximum latency recorded.
     */
    public long getMaxLatency() {
        return maxLatency;
    }
    
    /**
     * Get packet loss rate (0.0 - 1.0).
     */
    public double getPacketLossRate() {
        // Divides total bytes by 1400 to estimate packets; below 1400 bytes sent the rate is 0
        // whatever was dropped.
        long sent = totalBytesSent.get() / 1400; // Approximate packet count (MTU)
        long dropped = packetsDropped.get();
        return sent > 0 ? (double) dropped / sent : 0.0;
    }
    
    /**
     * Get comprehensive QoS statistics.
     */
    public QoSStats getStats() {
        // Each value is read separately, so the snapshot is not atomic across fields.
        return new QoSStats(
            totalBytesSent.get(),
            totalBytesReceived.get(),
            currentLatency,
            minLatency == Long.MAX_VALUE ? 0 : minLatency,
            maxLatency,
            packetsDropped.get(),
            getUploadUtilization(),
            getDownloadUtilization()
        );
    }
    
    /**
     * QoS statistics snapshot.
     */
    public static class QoSStats {
        public final long bytesSent;
        public final long bytesReceived;
        public final long latency;
        public final long minLatency;
        public final long maxLatency;
        public final long packetsDropped;
        public final double uploadUtilization;
        public final double downloadUtilization;
        
        public QoSStats(long bytesSent, long bytesReceived, long latency, long minLatency,
                       long maxLatency, long packetsDropped, double uploadUtilization,
                       double downloadUtilization) {
            this.bytesSent = bytesSent;
            this.bytesReceived = bytesReceived;
            this.latency = latency;
            this.minLatency = minLatency;
            this.maxLatency = maxLatency;
            this.packetsDropped = packetsDropped;
            this.uploadUtilization = uploadUtilization;
            this.downloadUtilization = downloadUtilization;
        }
    }
}
