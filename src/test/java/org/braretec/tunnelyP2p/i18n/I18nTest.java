/*
 * Tests I18n lookup. Locale names are lowercased. A key missing from the current locale falls back
 * to English and then to the key itself, and an unknown locale uses English. addTranslations
 * registers a locale at runtime, and its strings accept format arguments. The locale is static
 * state, so each test restores en_us afterwards.
 */
package org.braretec.tunnelyP2p.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class I18nTest {
    @AfterEach
    void english() {
        I18n.setLocale("en_us");
    }

    @Test
    void translatesWithFallbackAndArguments() {
        assertEquals("Tunnel Status", I18n.t("gui.tunnel.title"));
        I18n.setLocale("DE_DE");
        assertEquals("de_de", I18n.getLocale());
        assertEquals("Tunnel-Status", I18n.t("gui.tunnel.title"));
        // This key has no German text, so the English "Close" is returned.
        assertEquals("Close", I18n.t("gui.tunnel.close"));
        // The argument 8 is placed into the German format string.
        assertEquals("§7Maximale Peers: §f8", I18n.t("commands.tunnel.create.maxpeers", 8));
        assertEquals("no.such.key", I18n.t("no.such.key"));
        I18n.setLocale("xx_xx");
        assertEquals("Tunnel Status", I18n.t("gui.tunnel.title"));
        I18n.addTranslations("XX_XX", Map.of("gui.tunnel.title", "Tunnelstatus %s"));
        // Translations registered as "XX_XX" are found under the current "xx_xx", and %s with
        // argument 1 gives "Tunnelstatus 1".
        assertEquals("Tunnelstatus 1", I18n.t("gui.tunnel.title", 1));
    }
}
