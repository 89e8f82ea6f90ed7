/*
 * Builds connection tokens with fixed NAT details and checks that TokenCodec decoding restores
 * them, also from padded, quoted or whitespace-wrapped text. Other versions, junk and null must be
 * refused with TokenDecodeException, and expiry must follow the timestamp plus the TTL, both in
 * seconds.
 */
package org.braretec.tunnelyP2p.token;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class TokenCodecTest {
    /**
     * timestamp is in epoch seconds, matching System.currentTimeMillis() / 1000 at the call sites,
     * and ttl is in seconds too.
     */
    private static ConnectionToken token(long timestamp, long ttl) {
        return new ConnectionToken(UUID.randomUUID(), new byte[] {1, 2, 3, 4}, new ConnectionToken.NATInfo(
                "203.0.113.5", 25566, "192.168.1.2", 25566, "2001:db8::5", 25566, null, null, true, List.of(40000)),
                timestamp, ttl, UUID.randomUUID(), "Host", null);
    }

    @Test
    void roundTripsPaddedQuotedAndWrappedText() throws Exception {
        ConnectionToken original = token(System.currentTimeMillis() / 1000, 3600);
        String encoded = TokenCodec.encode(original);
        ConnectionToken decoded = TokenCodec.decode(encoded);
        // Equal canonical encodings stand in for a field-by-field comparison of the two tokens.
        assertEquals(TokenCodec.encodeCanonical(original), TokenCodec.encodeCanonical(decoded));
        assertEquals(original.getSessionId(), decoded.getSessionId());
        assertArrayEquals(original.getHostPublicKey(), decoded.getHostPublicKey());
        assertEquals(List.of(40000), decoded.getNatInfo().getUdpPorts());
        assertEquals("2001:db8::5", decoded.getNatInfo().getPublicIPv6());
        assertTrue(TokenCodec.encodeCanonical(original).startsWith("{\"v\":1,\"sid\":\""));

        // Adds '=' up to the next multiple of four, for example 2 for a length of 138 and none for
        // 140.
        String padded = encoded + "=".repeat((4 - encoded.length() % 4) % 4);
        // Needs an encoding longer than 40 characters; surrounds and splits it with spaces,
        // quotes, a newline and a tab, all of which the decoder must strip.
        String wrapped = "  \"" + encoded.substring(0, 40) + "\n  " + encoded.substring(40) + "\"\t";
        for (String text : new String[] {padded, "'" + encoded + "'", wrapped}) {
            assertEquals(TokenCodec.encodeCanonical(original), TokenCodec.encodeCanonical(TokenCodec.decode(text)));
        }
    }

    @Test
    void refusesOtherVersionsAndGarbage() {
        // Re-encodes the canonical JSON with version 2 as unpadded URL-safe Base64, so the version
        // is the only difference.
        String v2 = Base64.getUrlEncoder().withoutPadding().encodeToString(
                TokenCodec.encodeCanonical(token(0, 60)).replace("\"v\":1", "\"v\":2").getBytes(StandardCharsets.UTF_8));
        TokenCodec.TokenDecodeException e = assertThrows(TokenCodec.TokenDecodeException.class, () -> TokenCodec.decode(v2));
        assertTrue(e.getMessage().contains("Unsupported protocol version: 2"), e.getMessage());
        assertThrows(TokenCodec.TokenDecodeException.class, () -> TokenCodec.decode("not a token!"));
        assertThrows(TokenCodec.TokenDecodeException.class, () -> TokenCodec.decode(null));
    }

    @Test
    void expiry() {
        long now = System.currentTimeMillis() / 1000;
        // Issued 100 seconds ago with a 60 second TTL, so it lapsed 40 seconds ago and the
        // remaining time is clamped at 0.
        ConnectionToken expired = token(now - 100, 60);
        assertTrue(expired.isExpired());
        assertEquals(0, expired.getRemainingSeconds());
        ConnectionToken fresh = token(now, 3600);
        assertFalse(fresh.isExpired());
        // Allows up to ten seconds of slack between creating the token and reading the remaining
        // time.
        assertTrue(fresh.getRemainingSeconds() > 3590);
    }
}
