package org.braretec.tunnelyP2p.token;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Encodes and decodes ConnectionToken to/from shareable string format
 *
 * Encoding: JSON -> GZIP -> Base64 URL-safe
 */
public class TokenCodec {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Encode token to shareable string
     */
    public static String encode(ConnectionToken token) {

        // Convert to JSON
        JsonObject json = toJson(token);

        // Compact JSON
        String jsonStr = GSON.toJson(json);

        // GZIP compress
        byte[] compressed = gzip(jsonStr.getBytes(StandardCharsets.UTF_8));

        // Base64 URL-safe encode
        return base64UrlEncode(compressed);
    }

    /**
     * Encode token to its uncompressed JSON string: {"v":...,"sid":...,...,"nat":{...}}
     * Includes the "sig" field when the token carries a signature.
     */
    public static String encodeCanonical(ConnectionToken token) {
        // Same JSON as encode produces before compression; since "sig" is included when present, a
        // signature computed over this output must be computed before the signature is attached.
        JsonObject json = toJson(token);
        return GSON.toJson(json);
    }

    /**
     * Convert token to JSON object (compact format to reduce size)
     */
    private static JsonObject toJson(ConnectionToken token) {
        JsonObject json = new JsonObject();

        // Core fields (short names to save space)
        json.addProperty("v", token.getProtocolVersion());
        // sessionId, host UUID, public key and NAT info must be non-null here or a
        // NullPointerException escapes; encode does not wrap it.
        json.addProperty("sid", token.getSessionId().toString());
        json.addProperty("pk", base64UrlEncode(token.getHostPublicKey()));
        json.addProperty("ts", token.getTimestamp());
        json.addProperty("ttl", token.getTtlSeconds());
        json.addProperty("uuid", token.getHostPlayerUUID().toString());
        json.addProperty("name", token.getHostPlayerName());

        // Signature is only added when present and non-empty
        if (token.getSignature() != null && token.getSignature().length > 0) {
            // An empty signature array is omitted just like null, so after a round trip it decodes
            // as null.
            json.addProperty("sig", base64UrlEncode(token.getSignature()));
        }

        // NAT info (shortened, includes IPv4 and IPv6)
        ConnectionToken.NATInfo nat = token.getNatInfo();
        JsonObject natJson = new JsonObject();

        // IPv4 addresses
        if (nat.getPublicIP() != null) {
            natJson.addProperty("pub_ip", nat.getPublicIP());
        }
        if (nat.getPublicPort() != null) {
            natJson.addProperty("pub_port", nat.getPublicPort());
        }
        if (nat.getLocalIP() != null) {
            natJson.addProperty("loc_ip", nat.getLocalIP());
        }
        if (nat.getLocalPort() != null) {
            natJson.addProperty("loc_port", nat.getLocalPort());
        }

        // IPv6 addresses (optional)
        if (nat.getPublicIPv6() != null) {
            natJson.addProperty("pub_ip6", nat.getPublicIPv6());
        }
        if (nat.getPublicPortv6() != null) {
            natJson.addProperty("pub_port6", nat.getPublicPortv6());
        }
        if (nat.getLocalIPv6() != null) {
            natJson.addProperty("loc_ip6", nat.getLocalIPv6());
        }
        if (nat.getLocalPortv6() != null) {
            natJson.addProperty("loc_port6", nat.getLocalPortv6());
        }

        // Other NAT info
        natJson.addProperty("upnp", nat.isUpnpSuccess());

        // Omitted when empty; decode treats a missing "udp" key as an empty list, so the round
        // trip is preserved.
        if (!nat.getUdpPorts().isEmpty()) {
            JsonArray udpArray = new JsonArray();
            nat.getUdpPorts().forEach(udpArray::add);
            natJson.add("udp", udpArray);
        }

        json.add("nat", natJson);

        return json;
    }

    /**
     * Decode token from shareable string
     * @throws TokenDecodeException if token is invalid or unsupported
     */
    public static ConnectionToken decode(String encodedToken) throws TokenDecodeException {
        try {
            // Sanitize: trim, and strip a single pair of surrounding quotes (single or
            // double) if they bracket the whole string.
            String normalized = encodedToken == null ? "" : encodedToken.trim();
            // Only a matching pair is removed, and only once; a lone leading quote or mixed quote
            // types stay and then fail Base64 decoding.
            if (normalized.length() >= 2
                && ((normalized.startsWith("\"") && normalized.endsWith("\"")) ||
                    (normalized.startsWith("'") && normalized.endsWith("'")))) {
                normalized = normalized.substring(1, normalized.length() - 1);
            }
            // Also drop internal whitespace (spaces / tabs / newlines)
            normalized = normalized.replaceAll("\\s", "");

            // Base64 URL-safe decode
            byte[] compressed = base64UrlDecode(normalized);

            // GZIP decompress (auto-detected by the GZIP magic bytes)
            byte[] jsonBytes;
            // 0x1F 0x8B is the GZIP header, so plain Base64-encoded JSON without compression is
            // also accepted; this also covers gzip falling back to raw bytes.
            if (compressed.length >= 2 && (compressed[0] & 0xFF) == 0x1F && (compressed[1] & 0xFF) == 0x8B) {
                jsonBytes = gunzip(compressed);
            } else {
                jsonBytes = compressed;
            }
            String jsonStr = new String(jsonBytes, StandardCharsets.UTF_8);

            // Parse JSON
            JsonObject json = JsonParser.parseString(jsonStr).getAsJsonObject();

            // Check protocol version
            int version = json.get("v").getAsInt();
            if (version != ConnectionToken.PROTOCOL_VERSION) {
                throw new TokenDecodeException("Unsupported protocol version: " + version);
            }

            // Parse core fields
            UUID sessionId = UUID.fromString(json.get("sid").getAsString());
            // Required fields are read without has() checks; a missing key yields a
            // NullPointerException that the catch below turns into TokenDecodeException.
            byte[] publicKey = base64UrlDecode(json.get("pk").getAsString());
            long timestamp = json.get("ts").getAsLong();
            long ttl = json.get("ttl").getAsLong();
            UUID hostUUID = UUID.fromString(json.get("uuid").getAsString());
            String hostName = json.get("name").getAsString();

            // Parse signature (optional)
            byte[] signature = null;
            if (json.has("sig")) {
                signature = base64UrlDecode(json.get("sig").getAsString());
            }

            // Parse NAT info (handles missing IP addresses)
            JsonObject natJson = json.getAsJsonObject("nat");

            // IPv4 addresses (optional)
            String publicIP = natJson.has("pub_ip") ? natJson.get("pub_ip").getAsString() : null;
            Integer publicPort = natJson.has("pub_port") ? natJson.get("pub_port").getAsInt() : null;
            String localIP = natJson.has("loc_ip") ? natJson.get("loc_ip").getAsString() : null;
            Integer localPort = natJson.has("loc_port") ? natJson.get("loc_port").getAsInt() : null;

            // IPv6 addresses (optional)
            String publicIPv6 = natJson.has("pub_ip6") ? natJson.get("pub_ip6").getAsString() : null;
            Integer publicPortv6 = natJson.has("pub_port6") ? natJson.get("pub_port6").getAsInt() : null;
            String localIPv6 = natJson.has("loc_ip6") ? natJson.get("loc_ip6").getAsString() : null;
            Integer localPortv6 = natJson.has("loc_port6") ? natJson.get("loc_port6").getAsInt() : null;

            // Other NAT info
            boolean upnpSuccess = natJson.has("upnp") && natJson.get("upnp").getAsBoolean();

            List<Integer> udpPorts = new ArrayList<>();
            if (natJson.has("udp")) {
                JsonArray udpArray = natJson.getAsJsonArray("udp");
                for (JsonElement elem : udpArray) {
                    udpPorts.add(elem.getAsInt());
                }
            }

            ConnectionToken.NATInfo natInfo = new ConnectionToken.NATInfo(
                publicIP, publicPort,
                localIP, localPort,
                publicIPv6, publicPortv6,
                localIPv6, localPortv6,
                upnpSuccess,
                udpPorts
            );

            // Build token
            return new ConnectionToken(
                sessionId,
                publicKey,
                natInfo,
                timestamp,
                ttl,
                hostUUID,
                hostName,
                signature
            );
        } catch (Exception e) {
            // Every failure, including a TokenDecodeException thrown above, is rewrapped, so the
            // message gains this prefix and the original is kept as the cause.
            throw new TokenDecodeException("Failed to decode token: " + e.getMessage(), e);
        }
    }

    /**
     * Base64 URL-safe encode
     */
    private static String base64UrlEncode(byte[] data) {
        // No padding is emitted; the JDK URL decoder accepts unpadded input, so decode reads this
        // output back unchanged.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    /**
     * Base64 URL-safe decode
     */
    private static byte[] base64UrlDecode(String encoded) {
        return Base64.getUrlDecoder().decode(encoded);
    }

    /**
     * GZIP compress
     */
    private static byte[] gzip(byte[] input) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(baos)) {
                gzip.write(input);
            }
            return baos.toByteArray();
        } catch (Exception e) {
            // The fallback output has no GZIP header, and decode's magic-byte check then treats it
            // as raw JSON.
            return input; // Return uncompressed if GZIP fails
        }
    }

    /**
     * GZIP decompress
     */
    private static byte[] gunzip(byte[] input) throws Exception {
        // Decompression bomb protection: limit output to 64KB max
        final int MAX_DECOMPRESSED_SIZE = 64 * 1024;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(input))) {
            byte[] buf = new byte[4096];
            int len;
            int totalRead = 0;
            while ((len = gis.read(buf)) != -1) {
                totalRead += len;
                // Checked before writing, so at most 64 KB is ever buffered; a stream of exactly
                // 65536 bytes passes and 65537 fails.
                if (totalRead > MAX_DECOMPRESSED_SIZE) {
                    throw new TokenDecodeException("Token too large: exceeds " + MAX_DECOMPRESSED_SIZE + " bytes");
                }
                baos.write(buf, 0, len);
            }
        }
        return baos.toByteArray();
    }

    /**
     * Exception thrown when token decoding fails
     */
    public static class TokenDecodeException extends Exception {
        public TokenDecodeException(String message) {
            super(message);
        }

        public TokenDecodeException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
