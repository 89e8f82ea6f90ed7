/*
 * Feeds fixed RTT samples, byte and packet counts and ten drops into one ConnectionMetrics, then
 * checks the derived smoothed RTT, jitter, extremes, loss rate and quality score, and the same
 * counts as read back through the summary snapshot.
 */
package org.braretec.tunnelyP2p.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ConnectionMetricsTest {
    @Test
    void rttJitterLossAndQualityFromRecordedFigures() {
        ConnectionMetrics metrics = new ConnectionMetrics();
        // Before any sample, minimum RTT reads 0 and quality starts at the full 100.
        assertEquals(0, metrics.getMinRTT());
        assertEquals(100, metrics.getConnectionQuality());
        metrics.recordRTT(100);
        metrics.recordRTT(200);
        metrics.recordSent(9000, 90);
        metrics.recordReceived(500, 5);
        for (int i = 0; i < 10; i++) metrics.recordPacketDrop();

        assertEquals(112.5, metrics.getSmoothedRTT(), 1e-9);
        assertEquals(21.875, metrics.getJitter(), 1e-9);
        assertEquals(100, metrics.getMinRTT());
        assertEquals(200, metrics.getMaxRTT());
        assertEquals(0.1, metrics.getPacketLossRate(), 1e-9);
        assertEquals(85, metrics.getConnectionQuality());

        ConnectionMetrics.MetricsSummary summary = metrics.getSummary();
        assertEquals(9000, summary.bytesSent);
        assertEquals(500, summary.bytesReceived);
        assertEquals(10, summary.packetsDropped);
        assertEquals(85, summary.connectionQuality);

        metrics.recordRTT(1000);
        // One 1000 ms sample after the others lowers quality from 85 to 65.
        assertEquals(65, metrics.getConnectionQuality());
    }
}
