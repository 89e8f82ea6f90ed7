/*
 * Holds one protocol packet and converts it to and from its wire form. That form is a 13-byte
 * big-endian header of sequence number, acknowledgment number, flag byte and payload length,
 * followed by the payload. Flags are bits that can be combined. The send time and retry count are
 * mutable bookkeeping for the sender's retransmission logic.
 */
package org.braretec.tunnelyP2p.udp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class UdpPacket {
    public static final int HEADER_SIZE = 13; // seq(4) + ack(4) + flags(1) + len(4)
    /**
     * deserialize rejects a length field above this.
     */
    public static final int MAX_PAYLOAD_SIZE = 1400;

    public static final byte FLAG_SYN = 0x01;
    public static final byte FLAG_ACK = 0x02;
    public static final byte FLAG_FIN = 0x04;
    public static final byte FLAG_RST = 0x08;
    public static final byte FLAG_DATA = 0x10;

    private final int sequenceNumber;
    private final int acknowledgmentNumber;
    private final byte flags;
    private final byte[] payload;

    /**
     * Set at construction and reset by updateSendTime after each transmission.
     */
    private long sendTime;
    private int retries;

    public UdpPacket(int sequenceNumber, int acknowledgmentNumber, byte flags, byte[] payload) {
        this.sequenceNumber = sequenceNumber;
        this.acknowledgmentNumber = acknowledgmentNumber;
        this.flags = flags;
        // A null payload becomes empty, so an ACK or a FIN serializes to just the 13 header bytes.
        this.payload = payload != null ? payload : new byte[0];
        this.sendTime = System.currentTimeMillis();
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public int getAcknowledgmentNumber() {
        return acknowledgmentNumber;
    }

    public byte getFlags() {
        return flags;
    }

    public byte[] getPayload() {
        // Returns the stored array itself, not a copy.
        return payload;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void updateSendTime() {
        this.sendTime = System.currentTimeMillis();
    }

    /** Counts one more retransmission and returns how many there have been. */
    public int incrementRetries() {
        return ++retries;
    }

    public boolean hasFlag(byte flag) {
        // True if any bit of the given mask is set.
        return (flags & flag) != 0;
    }

    
    public byte[] serialize() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        dos.writeInt(sequenceNumber);
        dos.writeInt(acknowledgmentNumber);
        dos.writeByte(flags);
        // DataOutputStream writes ints big-endian; a 100-byte payload gives 13 + 100 = 113 bytes.
        dos.writeInt(payload.length);
        dos.write(payload);

        return baos.toByteArray();
    }

    
    public static UdpPacket deserialize(byte[] data) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        // Fewer than 13 bytes make one of these reads throw EOFException, which is an IOException.
        int seqNum = dis.readInt();
        int ackNum = dis.readInt();
        byte flags = dis.readByte();
        int payloadLength = dis.readInt();
        // The length must lie in 0..MAX_PAYLOAD_SIZE and fit in the remaining bytes; any bytes
        // after the payload are ignored.
        if (payloadLength < 0 || payloadLength > MAX_PAYLOAD_SIZE || payloadLength > dis.available()) {
            throw new IOException("Invalid payload length: " + payloadLength);
        }

        byte[] payload = new byte[payloadLength];
        dis.readFully(payload);

        return new UdpPacket(seqNum, ackNum, flags, payload);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("UdpPacket[");
        sb.append("seq=").append(sequenceNumber);
        sb.append(", ack=").append(acknowledgmentNumber);
        sb.append(", flags=");
        if (hasFlag(FLAG_SYN)) sb.append("SYN ");
        if (hasFlag(FLAG_ACK)) sb.append("ACK ");
        if (hasFlag(FLAG_FIN)) sb.append("FIN ");
        if (hasFlag(FLAG_RST)) sb.append("RST ");
        if (hasFlag(FLAG_DATA)) sb.append("DATA ");
        sb.append(", payload=").append(payload.length).append("B]");
        return sb.toString();
    }
}
