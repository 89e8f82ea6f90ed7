/*
 * Keeps per-locale tables of display strings in memory and turns a key into text for the currently
 * selected locale. The static initializer fills an English table under "en_us", plus smaller
 * Spanish, French and German tables that each hold only a subset of the keys. translate and t
 * resolve a key against the current locale's table. They fall back key by key to English, and then
 * to the key itself. setLocale switches the one locale shared by all callers, and addTranslations
 * merges extra entries into a locale's table at any time, creating the table if needed.
 */
package org.braretec.tunnelyP2p.i18n;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Internationalization support for Tunnely.
 * Provides translatable strings for commands, GUI, and errors.
 */
public class I18n {
    
    /**
     * Keyed by lower-cased locale code. Both levels are concurrent maps, the built-in ones too, so
     * lookups can run while addTranslations merges new entries in place.
     */
    private static final Map<String, Map<String, String>> translations = new ConcurrentHashMap<>();
    /**
     * This field and the translations map must stay declared above the static block, because
     * static initializers run in textual order and loadDefaultTranslations writes into
     * translations. The value need not name a loaded table, since translate then uses English. It
     * is volatile so a setLocale on one thread is seen by translate on others.
     */
    private static volatile String currentLocale = "en_us";
    
    static {
        // Load default English translations
        loadDefaultTranslations();
    }
    
    /**
     * Translates a key using the current locale.
     * Falls back to English if translation not found.
     * 
     * @param key The translation key
     * @param args Optional format arguments
     * @return Translated string
     */
    public static String translate(String key, Object... args) {
        // currentLocale is read only once here, so a single call resolves against one locale even
        // if setLocale runs meanwhile. If that locale has no table, the English table is used
        // instead.
        Map<String, String> table = translations.get(currentLocale);
        if (table == null) {
            table = translations.get("en_us");
        }
        
        // Fallback is per key. With locale "fr_fr", the key "commands.tunnel.create.port" is
        // missing from the French table, so the English "§7Listening on port: §f%d" is used.
        String translation = table != null ? table.get(key) : null;
        if (translation == null) {
            Map<String, String> fallback = translations.get("en_us");
            translation = fallback != null ? fallback.get(key) : null;
        }
        // When no table has the key, the raw key is returned and any args are ignored, so callers
        // see the key text rather than an exception.
        if (translation == null) {
            return key; // Return key if no translation found
        }
        
        // Args must match the specifiers in whichever string was found, since String.format throws
        // when one is missing or of the wrong type. For example, t("commands.tunnel.create.port",
        // 25565) yields "§7Listening on port: §f25565". With no args the string comes back
        // unformatted, with %d left in it.
        if (args.length > 0) {
            return String.format(translation, args);
        }
        return translation;
    }
    
    /**
     * Shorthand for translate()
     */
    public static String t(String key, Object... args) {
        return translate(key, args);
    }
    
    /**
     * Sets the current locale.
     * @param locale Locale code (e.g., "en_us", "es_es", "de_de")
     */
    public static void setLocale(String locale) {
        // Lower-casing keeps "EN_US" and "en_us" on the same table, matching the lower-cased keys
        // that addTranslations stores. A null locale throws NullPointerException.
        currentLocale = locale.toLowerCase();
    }
    
    /**
     * Gets the current locale.
     */
    public static String getLocale() {
        return currentLocale;
    }
    
    /**
     * Adds custom translations for a locale.
     */
    public static void addTranslations(String locale, Map<String, String> trans) {
        // computeIfAbsent creates a table only for a new locale, and putAll then overwrites any
        // keys already present. Because "es_es" and "es_mx" share one map instance, adding to
        // either changes both. Adding to "en_us" changes the fallback seen by every locale.
        translations.computeIfAbsent(locale.toLowerCase(), k -> new ConcurrentHashMap<>())
            .putAll(trans);
    }
    
    /**
     * Loads default English translations.
     */
    private static void loadDefaultTranslations() {
        // Keys with %d or %s here set the arguments callers pass to translate. A translated table
        // must keep the same specifiers in the same order, since the same args are applied to
        // whichever string is found.
        Map<String, String> en = new ConcurrentHashMap<>();
        
        // Commands
        en.put("commands.tunnel.create.success", "§a§l✓ Tunnel Created!");
        en.put("commands.tunnel.create.maxpeers", "§7Max Peers: §f%d");
        en.put("commands.tunnel.create.ttl", "§7TTL: §f%s");
        en.put("commands.tunnel.create.port", "§7Listening on port: §f%d");
        en.put("commands.tunnel.create.token", "§e§l[CLICK TO COPY TOKEN]");
        en.put("commands.tunnel.create.share", "§7Share this token with friends to allow them to connect.");
        en.put("commands.tunnel.create.already", "§cAlready hosting a tunnel. Use /tunnel stop first.");
        en.put("commands.tunnel.create.connected", "§cAlready connected to a host. Use /tunnel stop first.");
        en.put("commands.tunnel.create.failed", "§cFailed to create tunnel: %s");
        
        en.put("commands.tunnel.connect.connecting", "§eConnecting to host...");
        en.put("commands.tunnel.connect.success", "§a§l✓ Connected!");
        en.put("commands.tunnel.connect.proxy", "§7Local proxy: §flocalhost:%d");
        en.put("commands.tunnel.connect.addserver", "§7Add server: §f127.0.0.1:%d");
        en.put("commands.tunnel.connect.instruction", "§aConnect your Minecraft client to that address to join!");
        en.put("commands.tunnel.connect.already", "§cAlready connected. Use /tunnel stop first.");
        en.put("commands.tunnel.connect.hosting", "§cCurrently hosting. Use /tunnel stop first.");
        en.put("commands.tunnel.connect.failed", "§cConnection failed: %s");
        en.put("commands.tunnel.connect.player", "§cThis command must be run by a player.");
        
        en.put("commands.tunnel.stop.success", "§a✓ Tunnel session stopped.");
        en.put("commands.tunnel.stop.none", "§cNo active tunnel session.");
        
        en.put("commands.tunnel.token.none", "§cNo active tunnel. Use /tunnel create first.");
        en.put("commands.tunnel.token.title", "§a§lConnection Token:");
        
        en.put("commands.tunnel.invite.copied", "§a✓ Token copied to clipboard!");
        en.put("commands.tunnel.invite.share", "§7Share it with friends to let them connect.");
        en.put("commands.tunnel.invite.failed", "§cFailed to copy to clipboard: %s");
        en.put("commands.tunnel.invite.unavailable", "§cClipboard not available.");
        
        en.put("commands.tunnel.status.title", "§b§l═══ Tunnel Status ═══");
        en.put("commands.tunnel.status.mode", "§7Mode: %s");
        en.put("commands.tunnel.status.inactive", "§cInactive");
        en.put("commands.tunnel.status.host", "§aHost");
        en.put("commands.tunnel.status.client", "§aClient");
        en.put("commands.tunnel.status.peers", "§7Connected Peers: §f%d");
        en.put("commands.tunnel.status.connectedto", "§7Connected to: §f%s");
        en.put("commands.tunnel.status.localproxy", "§7Local proxy: §flocalhost:%d");
        en.put("commands.tunnel.status.sent", "§7Data sent: §f%s");
        en.put("commands.tunnel.status.received", "§7Data received: §f%s");
        en.put("commands.tunnel.status.footer", "§b§l═══════════════════");
        
        // GUI
        en.put("gui.tunnel.title", "Tunnel Status");
        en.put("gui.tunnel.close", "Close");
        en.put("gui.tunnel.stop", "Stop Session");
        en.put("gui.tunnel.status", "§7Status: %s");
        en.put("gui.tunnel.noactive", "§7No active tunnel session");
        en.put("gui.tunnel.usecommands", "§7Use §f/tunnel create §7to host or §f/tunnel connect §7to join");
        en.put("gui.tunnel.mode", "§7Mode: %s");
        en.put("gui.tunnel.connectedpeers", "§7Connected Peers: §f%d");
        en.put("gui.tunnel.players", "§7Connected Players:");
        en.put("gui.tunnel.nopeers", "§7No peers connected yet");
        en.put("gui.tunnel.gettoken", "§7Use §f/tunnel token §7to get the connection token");
        
        // NAT Traversal
        en.put("nat.upnp.attempting", "[UPnP] Attempting port mapping...");
        en.put("nat.upnp.success", "[UPnP] Port mapping created: %d -> %d");
        en.put("nat.upnp.failed", "[UPnP] Failed to create port mapping: %s");
        en.put("nat.publicip.detected", "Detected public IP: %s");
        en.put("nat.localip", "Local IP: %s");
        
        // Connection Strategies
        en.put("connection.strategy.direct_tcp", "Direct TCP to public IP/port");
        en.put("connection.strategy.direct_local", "Direct TCP to local IP/port (LAN)");
        en.put("connection.strategy.udp_punch", "UDP hole punching");
        en.put("connection.strategy.tcp_punch", "TCP hole punching");
        en.put("connection.strategy.fallback", "Manual configuration required");
        en.put("connection.trying", "Trying %s to %s:%d");
        en.put("connection.success", "[Connection] Success via %s");
        en.put("connection.failed", "  Failed: %s");
        en.put("connection.allfailed", "All connection strategies failed");
        
        // Errors
        en.put("error.token.expired", "Connection token has expired");
        en.put("error.token.invalid", "Invalid connection token");
        en.put("error.session.invalid", "Invalid session ID");
        en.put("error.auth.failed", "Authentication failed");
        en.put("error.crypto.failed", "Encryption error");
        en.put("error.network.failed", "Network error: %s");
        
        // Registered before the other locales load. This is the table translate falls back to for
        // missing locales and missing keys.
        translations.put("en_us", en);
        
        // Load other language translations
        loadSpanishTranslations();
        loadFrenchTranslations();
        loadGermanTranslations();
    }
    
    private static void loadSpanishTranslations() {
        Map<String, String> es = new ConcurrentHashMap<>();
        es.put("commands.tunnel.create.success", "§a§l✓ ¡Túnel Creado!");
        es.put("commands.tunnel.create.maxpeers", "§7Pares Máximos: §f%d");
        es.put("commands.tunnel.create.ttl", "§7Duración: §f%s");
        es.put("commands.tunnel.create.share", "§7Comparte este token con amigos para permitirles conectarse.");
        es.put("commands.tunnel.connect.success", "§a§l✓ ¡Conectado!");
        es.put("commands.tunnel.connect.instruction", "§a¡Conecta tu cliente de Minecraft a esa dirección para unirte!");
        es.put("commands.tunnel.stop.success", "§a✓ Sesión de túnel detenida.");
        es.put("commands.tunnel.status.title", "§b§l═══ Estado del Túnel ═══");
        es.put("gui.tunnel.title", "Estado del Túnel");
        
        translations.put("es_es", es);
        // Mexico gets the same map object, not a copy, so both locale codes resolve identically.
        translations.put("es_mx", es); // Use same for Mexico
    }
    
    private static void loadFrenchTranslations() {
        Map<String, String> fr = new ConcurrentHashMap<>();
        fr.put("commands.tunnel.create.success", "§a§l✓ Tunnel Créé!");
        fr.put("commands.tunnel.create.maxpeers", "§7Pairs Maximum: §f%d");
        fr.put("commands.tunnel.create.share", "§7Partagez ce jeton avec des amis pour leur permettre de se connecter.");
        fr.put("commands.tunnel.connect.success", "§a§l✓ Connecté!");
        fr.put("commands.tunnel.stop.success", "§a✓ Session de tunnel arrêtée.");
        fr.put("commands.tunnel.status.title", "§b§l═══ État du Tunnel ═══");
        fr.put("gui.tunnel.title", "État du Tunnel");
        
        // French holds seven keys. Everything else, such as connection and error messages, comes
        // from English through per-key fallback.
        translations.put("fr_fr", fr);
    }
    
    private static void loadGermanTranslations() {
        Map<String, String> de = new ConcurrentHashMap<>();
        de.put("commands.tunnel.create.success", "§a§l✓ Tunnel Erstellt!");
        de.put("commands.tunnel.create.maxpeers", "§7Maximale Peers: §f%d");
        de.put("commands.tunnel.create.share", "§7Teile diesen Token mit Freunden, um ihnen die Verbindung zu ermöglichen.");
        de.put("commands.tunnel.connect.success", "§a§l✓ Verbunden!");
        de.put("commands.tunnel.stop.success", "§a✓ Tunnel-Sitzung beendet.");
        de.put("commands.tunnel.status.title", "§b§l═══ Tunnel-Status ═══");
        de.put("gui.tunnel.title", "Tunnel-Status");
        
        translations.put("de_de", de);
    }
}
