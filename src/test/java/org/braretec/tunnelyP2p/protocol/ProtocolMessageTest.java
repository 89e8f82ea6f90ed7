/*
 * Serializes one instance of each of the eight message types, deserializes the bytes, and checks
 * that the class and a second serialization match. It also reads two fields back and confirms that
 * an unknown type byte and a negative length are rejected with IOException.
 */
package org.braretec.tunnelyP2p.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ProtocolMessageTest {
    @Test
    void everyMessageTypeRoundTrips() throws IOException {
        UUID id = UUID.randomUUID();
        byte[] a = {1, 2, 3};
        byte[] b = {9, 8};
        List<ProtocolMessage> messages = List.of(
                new HandshakeMessage(1, id, a, b, 42L),
                new AuthChallengeMessage(a),
                new AuthResponseMessage(a, b, id, "Friend"),
                new KeepaliveMessage(7L),
                new StreamDataMessage(3, 4, a, b),
                new StreamAckMessage(3, 4),
                new StreamCloseMessage(3, "bye"),
                new ErrorMessage(2, "Invalid token"));
        for (ProtocolMessage message : messages) {
            ProtocolMessage back = ProtocolMessage.deserialize(message.serialize());
            assertEquals(message.getClass(), back.getClass());
            // Comparing re-serialized bytes checks every written field at once, without needing
            // equals on each message class.
            assertArrayEquals(message.serialize(), back.serialize());
        }
        AuthResponseMessage response = (AuthResponseMessage) ProtocolMessage.deserialize(messages.get(2).serialize());
        assertArrayEquals(a, response.getSignedNonce());
        assertArrayEquals(b, response.getEncryptionNonce());
        assertEquals("Invalid token", ((ErrorMessage) ProtocolMessage.deserialize(messages.get(7).serialize())).getErrorMessage());
    }

    @Test
    void unknownTypeAndBadLengthAreRefused() {
        // A lone byte 99 must fail as an unknown type.
        assertThrows(IOException.class, () -> ProtocolMessage.deserialize(new byte[] {99}));
        // Type byte 2 followed by four 0xFF bytes, which read as a signed big-endian 32-bit int
        // give -1; the error message must mention the length.
        byte[] negativeLength = {2, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        IOException e = assertThrows(IOException.class, () -> ProtocolMessage.deserialize(negativeLength));
        assertTrue(e.getMessage().contains("length"));
    }
}
