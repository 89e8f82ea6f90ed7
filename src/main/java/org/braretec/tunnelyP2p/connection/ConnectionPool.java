/*
 * Hands out numbered logical channels that all send over one shared PeerConnection, and tracks
 * them in a concurrent map keyed by id. Every channel created by a pool shares that pool's single
 * QoSManager, so each send waits on the shared limiter before the physical connection writes the
 * bytes tagged with the channel id. Ids come from a counter that only grows, so one pool never
 * hands out a closed id again. Closing a channel removes it from the map and marks it closed, and
 * closeAll does this for every entry.
 */
package org.braretec.tunnelyP2p.connection;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.braretec.tunnelyP2p.qos.QoSManager;

/**
 * Manages connection pooling and multiplexing over a single PeerConnection.
 */
public class ConnectionPool {
    /**
     * Keyed by connection id. The concurrent map lets callers on different threads create, look up
     * and close channels.
     */
    private final Map<Integer, LogicalConnection> connections = new ConcurrentHashMap<>();
    /**
     * Starts at 1 and only increases, so ids are not reused after a close.
     */
    private final AtomicInteger nextConnectionId = new AtomicInteger(1);
    private final PeerConnection physicalConnection;
    private final QoSManager qosManager;
    private final int maxConnections;

    public ConnectionPool(PeerConnection physicalConnection, int maxConnections) {
        this.physicalConnection = physicalConnection;
        this.maxConnections = maxConnections;
        // One limiter per pool, built with 10,485,760 and 20,971,520 bytes. Every
        // LogicalConnection of this pool receives this same instance.
        this.qosManager = new QoSManager(10L * 1024 * 1024, 20L * 1024 * 1024);
    }

    public int createConnection() {
        // Returns -1 instead of throwing when the pool is full. With maxConnections 0, every call
        // returns -1.
        if (connections.size() >= maxConnections) {
            return -1;
        }

        int connectionId = nextConnectionId.getAndIncrement();
        LogicalConnection conn = new LogicalConnection(connectionId, physicalConnection, qosManager);
        connections.put(connectionId, conn);
        return connectionId;
    }

    public LogicalConnection getConnection(int connectionId) {
        return connections.get(connectionId);
    }

    public void closeConnection(int connectionId) {
        // Removing before closing means a second call for the same id finds nothing and does
        // nothing.
        LogicalConnection conn = connections.remove(connectionId);
        if (conn != null) {
            conn.close();
        }
    }

    public Collection<LogicalConnection> getActiveConnections() {
        // This is a read-only view backed by the live map, not a snapshot, so it reflects later
        // creates and closes.
        return Collections.unmodifiableCollection(connections.values());
    }

    public int getConnectionCount() {
        return connections.size();
    }

    public QoSManager getQoSManager() {
        return qosManager;
    }

    public void closeAll() {
        // Each channel is closed before the map is cleared, so anyone still holding a
        // LogicalConnection sees isClosed return true afterwards.
        connections.values().forEach(LogicalConnection::close);
        connections.clear();
    }

    /**
     * One multiplexed channel. It owns no socket, only its id, so close just sets a flag and
     * leaves the shared PeerConnection open.
     */
    public static class LogicalConnection {
        private final int connectionId;
        private final PeerConnection physicalConnection;
        private final QoSManager qosManager;
        private volatile boolean closed = false;
        private volatile long bytesTransferred = 0;
        private volatile long lastActivityTime = System.currentTimeMillis();
        private volatile QoSManager.Priority priority = QoSManager.Priority.NORMAL;

        public LogicalConnection(int connectionId, PeerConnection physicalConnection, QoSManager qosManager) {
            this.connectionId = connectionId;
            this.physicalConnection = physicalConnection;
            this.qosManager = qosManager;
        }

        public int getConnectionId() {
            return connectionId;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getLastActivityTime() {
            return lastActivityTime;
        }

        public QoSManager.Priority getPriority() {
            return priority;
        }

        public void setPriority(QoSManager.Priority priority) {
            this.priority = priority;
        }

        public void send(byte[] data) throws Exception {
            if (closed) {
                throw new IllegalStateException("Connection closed");
            }

            // Blocks on the pool-wide limiter with this channel's size and priority before
            // writing, so throttling applies across all channels of the pool together.
            qosManager.waitToSend(data.length, priority);
            physicalConnection.sendStreamData(connectionId, data);
            bytesTransferred += data.length;
            lastActivityTime = System.currentTimeMillis();
        }

        /**
         * Only a successful send updates lastActivityTime. Example: with the last send 1,000 ms
         * ago and idleTimeoutMs 1,000, the result is false, because the elapsed time must be
         * strictly greater than the timeout.
         */
        public boolean isIdle(long idleTimeoutMs) {
            return System.currentTimeMillis() - lastActivityTime > idleTimeoutMs;
        }

        public boolean isClosed() {
            return closed;
        }

        public void close() {
            closed = true;
        }
    }
}
