/*
 * Carries byte streams reliably and in order over one UDP socket to one fixed peer. send cuts data
 * into numbered UdpPacket chunks and keeps each one in sendWindow until the peer acknowledges that
 * sequence number. A scheduled task resends any chunk whose RTT-based timeout has passed. A
 * receive thread acknowledges every data packet and hands in-order payloads to the DataReceiver or
 * the read queue. It holds early packets in receiveWindow until the gap fills. start must run
 * before send, and a received FIN, a local close or too many retries stops both background tasks.
 */
package org.braretec.tunnelyP2p.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ReliableUdpStream implements AutoCloseable {
    /**
     * At most this many sent packets may wait for acknowledgment at once; sendPacket blocks once
     * the window reaches it.
     */
    private static final int WINDOW_SIZE = 256;
    private static final int INITIAL_TIMEOUT_MS = 200;
    private static final int MAX_TIMEOUT_MS = 5000;
    /**
     * The retry count passes this on what would be a packet's eleventh resend, and the stream then
     * closes.
     */
    private static final int MAX_RETRIES = 10;

    private final DatagramSocket socket;
    private final InetAddress remoteAddress;
    private final int remotePort;

    /**
     * Numbers the next outgoing data or FIN packet; ACKs carry its current value without using it
     * up.
     */
    private final AtomicInteger nextSequenceNum = new AtomicInteger(0);
    /**
     * Lowest sequence number not yet delivered; payloads are handed on strictly in this order.
     */
    private final AtomicInteger nextExpectedSeq = new AtomicInteger(0);
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Sent but unacknowledged packets by sequence number; an ACK removes its entry, and the
     * retransmit task resends the rest.
     */
    private final ConcurrentHashMap<Integer, UdpPacket> sendWindow = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, UdpPacket> receiveWindow = new ConcurrentHashMap<>();
    private final BlockingQueue<byte[]> receivedData = new LinkedBlockingQueue<>();

    /**
     * Smoothed RTT and its deviation in milliseconds; the starting values give a first timeout of
     * 200 + 4 * 100 = 600 ms.
     */
    private volatile int estimatedRTT = INITIAL_TIMEOUT_MS;
    private volatile int rttDeviation = 100;

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final ScheduledExecutorService retransmitScheduler = Executors.newScheduledThreadPool(1);

    private DataReceiver dataReceiver;

    public ReliableUdpStream(DatagramSocket socket, InetAddress remoteAddress, int remotePort) {
        this.socket = socket;
        this.remoteAddress = remoteAddress;
        this.remotePort = remotePort;
    }

    
    public void start() {
        // compareAndSet makes a call while already running launch nothing a second time.
        if (running.compareAndSet(false, true)) {
            executor.submit(this::receiveLoop);
            // Scans sendWindow every 50 ms, so a resend comes at most about 50 ms after its
            // timeout passes.
            retransmitScheduler.scheduleAtFixedRate(this::checkRetransmissions, 50, 50, TimeUnit.MILLISECONDS);
        }
    }
    
    public void send(byte[] data) throws IOException {
        if (!running.get()) {
            throw new IOException("Stream not running");
        }

        // Each chunk holds at most MAX_PAYLOAD_SIZE bytes; 3000 bytes go as 1400, 1400 and 200,
        // and an empty array sends nothing.
        for (int offset = 0; offset < data.length; ) {
            int chunkSize = Math.min(UdpPacket.MAX_PAYLOAD_SIZE, data.length - offset);
            byte[] chunk = Arrays.copyOfRange(data, offset, offset + chunkSize);
            sendPacket(chunk);
            offset += chunkSize;
        }
    }
    
    private void sendPacket(byte[] payload) throws IOException {
        // Polls every 10 ms until ACKs free a slot; the running check after the wait catches a
        // close that happened meanwhile.
        while (sendWindow.size() >= WINDOW_SIZE && running.get()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for window");
            }
        }
        if (!running.get()) {
            throw new IOException("Stream not running");
        }

        int seqNum = nextSequenceNum.getAndIncrement();
        UdpPacket packet = new UdpPacket(seqNum, nextExpectedSeq.get(), UdpPacket.FLAG_DATA, payload);

        // Entered before the first send, so a failed send still leaves the packet for the
        // scheduler to retry.
        sendWindow.put(seqNum, packet);
        transmitPacket(packet);
    }
    
    private void transmitPacket(UdpPacket packet) throws IOException {
        byte[] data = packet.serialize();
        DatagramPacket dgram = new DatagramPacket(data, data.length, remoteAddress, remotePort);
        socket.send(dgram);
        // Stamped after sending, so each resend restarts the timeout and the RTT sample counts
        // from the latest transmission.
        packet.updateSendTime();
    }
    
    private void receiveLoop() {
        // 1413 bytes, enough for one full packet; a longer datagram is cut short, and deserialize
        // then rejects it because its length field exceeds the bytes present.
        byte[] buffer = new byte[UdpPacket.HEADER_SIZE + UdpPacket.MAX_PAYLOAD_SIZE];

        try {
            while (running.get()) {
                DatagramPacket dgram = new DatagramPacket(buffer, buffer.length);
                socket.receive(dgram);
                // Only the peer's datagrams count, so no other sender can acknowledge or close
                // this stream.
                if (!remoteAddress.equals(dgram.getAddress()) || dgram.getPort() != remotePort) {
                    continue;
                }
                // Copies only the bytes received, because buffer is reused for the next datagram.
                byte[] data = Arrays.copyOf(dgram.getData(), dgram.getLength());
                UdpPacket packet;
                try {
                    packet = UdpPacket.deserialize(data);
                } catch (IOException e) {
                    // Malformed datagram, skip it
                    continue;
                }
                handleReceivedPacket(packet);
            }
        } catch (SocketException e) {
            // Socket closed, normal shutdown
        } catch (Exception e) {
            if (running.get()) {
                e.printStackTrace();
                // Nothing receives for this stream any more, so it is closed rather than left
                // looking open.
                close();
            }
        }
    }
    
    private void handleReceivedPacket(UdpPacket packet) throws IOException {
        // Handle ACK
        if (packet.hasFlag(UdpPacket.FLAG_ACK)) {
            int ackNum = packet.getAcknowledgmentNumber();
            // Each ACK names one sequence number, so only that packet leaves the window; a
            // duplicate ACK finds nothing and gives no RTT sample.
            UdpPacket ackedPacket = sendWindow.remove(ackNum);
            if (ackedPacket != null) {
                long rtt = System.currentTimeMillis() - ackedPacket.getSendTime();
                updateRTT((int) rtt);
            }
        }

        // Handle data
        if (packet.hasFlag(UdpPacket.FLAG_DATA)) {
            int seqNum = packet.getSequenceNumber();

            // Send ACK
            sendAck(seqNum);

            // Check if this is the next expected packet
            if (seqNum == nextExpectedSeq.get()) {
                // Delivery, then the counter, then the buffer drain: with 5 expected and 6 and 7
                // buffered, receiving 5 delivers 5, 6, 7 and leaves 8 expected.
                deliverData(packet.getPayload());
                nextExpectedSeq.incrementAndGet();

                // Deliver any buffered packets
                deliverBufferedPackets();
            } else if (seqNum > nextExpectedSeq.get()) {
                // Buffer out-of-order packet
                receiveWindow.put(seqNum, packet);
            }
            // Ignore old packets (seqNum < nextExpectedSeq)
        }

        // Handle FIN
        if (packet.hasFlag(UdpPacket.FLAG_FIN)) {
            // A FIN closes this side too, and that close sends a FIN back.
            handleFinish();
        }
    }
    
    private void sendAck(int seqNum) throws IOException {
        // Carries no DATA flag, so the peer neither buffers it nor acknowledges it.
        UdpPacket ackPacket = new UdpPacket(
                nextSequenceNum.get(),
                seqNum,
                UdpPacket.FLAG_ACK,
                null
        );
        transmitPacket(ackPacket);
    }
    
    private void deliverBufferedPackets() {
        while (true) {
            UdpPacket buffered = receiveWindow.remove(nextExpectedSeq.get());
            if (buffered == null) {
                break;
            }
            deliverData(buffered.getPayload());
            nextExpectedSeq.incrementAndGet();
        }
    }
    
    private void deliverData(byte[] data) {
        // Runs on the receive thread, so a slow receiver delays the handling of the datagrams that
        // follow.
        if (dataReceiver != null) {
            dataReceiver.onDataReceived(data);
        } else {
            receivedData.offer(data);
        }
    }
    
    private void checkRetransmissions() {
        long now = System.currentTimeMillis();
        int timeout = calculateTimeout();

        for (Map.Entry<Integer, UdpPacket> entry : sendWindow.entrySet()) {
            UdpPacket packet = entry.getValue();
            long elapsed = now - packet.getSendTime();

            if (elapsed > timeout) {
                // A packet still unacknowledged after every retry means the peer is gone.
                if (packet.incrementRetries() > MAX_RETRIES) {
                    close();
                    return;
                }
                try {
                    transmitPacket(packet);
                } catch (IOException e) {
                    // A failed send leaves sendTime unchanged, so the packet is tried again on the
                    // next scan while its retry count keeps climbing.
                    e.printStackTrace();
                }
            }
        }
    }
    
    private int calculateTimeout() {
        // With an estimate of 190 and a deviation of 95 this is 190 + 380 = 570 ms.
        return Math.min(estimatedRTT + 4 * rttDeviation, MAX_TIMEOUT_MS);
    }
    
    private void updateRTT(int measuredRTT) {
        // Jacobson/Karels algorithm for RTT estimation
        int alpha = 125; // 0.125 in fixed point
        int beta = 250;  // 0.25 in fixed point

        // Works in thousandths: from 200 and 100, a 120 ms sample gives a delta of 80, a deviation
        // of (100*750 + 80*250)/1000 = 95 and an estimate of (200*875 + 120*125)/1000 = 190.
        int delta = Math.abs(estimatedRTT - measuredRTT);
        rttDeviation = (rttDeviation * (1000 - beta) + delta * beta) / 1000;
        estimatedRTT = (estimatedRTT * (1000 - alpha) + measuredRTT * alpha) / 1000;
    }

    
    public byte[] read() throws InterruptedException {
        // Blocks until a payload is queued; the queue gets nothing while a DataReceiver is set.
        return receivedData.take();
    }
    
    public byte[] read(long timeout, TimeUnit unit) throws InterruptedException {
        return receivedData.poll(timeout, unit);
    }
    
    public void setDataReceiver(DataReceiver receiver) {
        this.dataReceiver = receiver;
    }
    
    private void handleFinish() {
        close();
    }

    public int getEstimatedRTT() {
        return estimatedRTT;
    }

    public int getSendWindowSize() {
        return sendWindow.size();
    }

    @Override
    public void close() {
        // Only the first call sends a FIN and stops the tasks; the FIN uses a sequence number but
        // stays out of sendWindow, so it is sent only once.
        if (running.compareAndSet(true, false)) {
            try {
                UdpPacket finPacket = new UdpPacket(
                        nextSequenceNum.getAndIncrement(),
                        nextExpectedSeq.get(),
                        UdpPacket.FLAG_FIN,
                        null
                );
                transmitPacket(finPacket);
            } catch (IOException e) {
                // Ignore
            }

            retransmitScheduler.shutdown();
            executor.shutdown();
        }
    }

    /**
     * Called once for each in-order payload, on the receive thread.
     */
    public interface DataReceiver {
        void onDataReceived(byte[] data);
    }
}
