package org.braretec.tunnelyP2p.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.braretec.tunnelyP2p.util.Log;

/**
 * Configuration management for Tunnely P2P
 */
public class TunnelConfig {
    /**
     * Pretty printing keeps the saved file readable for hand editing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static TunnelConfig instance;
    
    /**
     * A relative path, resolved against the process working directory.
     */
    private static final String CONFIG_FILE = "config/tunnely-p2p.json";
    
    // Network Settings
    public int defaultBindPort = 25566;
    public int defaultProxyPort = 25999;
    public int defaultMinecraftPort = 25565;
    public int maxPeers = 4;
    /**
     * In seconds: 3600 is one hour.
     */
    public long defaultTTL = 3600; // 1 hour
    
    // NAT Traversal
    public boolean enableUPnP = true;
    public boolean enableUdpHolePunch = true;
    public boolean enableTcpHolePunch = true;
    public int connectionTimeout = 5000;
    public int keepaliveInterval = 10000;
    public String[] connectivityCheckHosts = {"8.8.8.8", "1.1.1.1", "208.67.222.222"}; // Probed by diagnostics
    
    // Bandwidth Limits (bytes/sec)
    public long uploadBytesPerSec = 0;
    public long downloadBytesPerSec = 0;
    
    // Security
    public boolean requireAuthentication = true;
    public boolean allowExpiredTokens = false;
    public boolean showTokenInChat = true;
    public boolean includeLocalIPInToken = true; // Include local IP in the connection token
    
    // User Interface
    public String locale = "en_us";
    public boolean enableAdvancedMetrics = true;
    public boolean showNotifications = true;
    public boolean hasShownWelcomeMessage = false; // First launch welcome message
    
    // Advanced
    public int udpBufferSize = 8192;
    public int tcpBufferSize = 8192;
    public int maxRetries = 10;
    public boolean enableLogging = true;
    public String logLevel = "INFO";
    public boolean debug = false;
    
    private TunnelConfig() {
        // Private constructor for singleton
    }
    
    public static synchronized TunnelConfig getInstance() {
        if (instance == null) {
            // Loaded once on first access; later changes to the file on disk are not re-read.
            // Defaults stand in while it loads, so that a log line written meanwhile, which reads
            // the config, does not start loading it again.
            instance = new TunnelConfig();
            instance = load();
        }
        return instance;
    }
    
    private static TunnelConfig load() {
        Path configPath = Paths.get(CONFIG_FILE);
        
        // If the file is missing, empty or unreadable, defaults are used and written back,
        // overwriting an unreadable file.
        if (Files.exists(configPath)) {
            try (Reader reader = Files.newBufferedReader(configPath)) {
                // Fields absent from the JSON keep the initializer values, since Gson leaves unset
                // fields as the constructor made them.
                TunnelConfig config = GSON.fromJson(reader, TunnelConfig.class);
                // An empty file yields null; fall back to defaults
                if (config != null) {
                    Log.d("[Config] Loaded configuration from " + CONFIG_FILE);
                    return config;
                }
            } catch (IOException | JsonParseException e) {
                Log.e("[Config] Failed to load configuration: " + e.getMessage());
            }
        }
        
        // Create new default config
        TunnelConfig config = new TunnelConfig();
        config.save();
        return config;
    }
    
    /**
     * Write failures are only logged, so callers cannot tell whether the file was updated.
     */
    public void save() {
        try {
            Path configPath = Paths.get(CONFIG_FILE);
            
            // Create config directory if it doesn't exist
            Files.createDirectories(configPath.getParent());
            
            try (Writer writer = Files.newBufferedWriter(configPath)) {
                GSON.toJson(this, writer);
                Log.d("[Config] Saved configuration to " + CONFIG_FILE);
            }
        } catch (IOException e) {
            Log.e("[Config] Failed to save configuration: " + e.getMessage());
        }
    }
    
    /**
     * Reads the file onto this object, as resetToDefaults copies the defaults, so existing
     * references see the values from the file.
     */
    public void reload() throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(CONFIG_FILE))) {
            TunnelConfig fromFile = GSON.fromJson(reader, TunnelConfig.class);
            if (fromFile != null) {
                copyFrom(fromFile);
            }
        }
    }
    
    /**
     * Copies onto this object instead of replacing the singleton, so existing references see the
     * reset values.
     */
    public void resetToDefaults() {
        TunnelConfig defaults = new TunnelConfig();
        this.copyFrom(defaults);
        save();
    }
    
    /**
     * Every field but hasShownWelcomeMessage is copied, so a reset keeps the welcome message from
     * showing again. New fields must be added here or a reset will not restore them.
     */
    private void copyFrom(TunnelConfig other) {
        this.defaultBindPort = other.defaultBindPort;
        this.defaultProxyPort = other.defaultProxyPort;
        this.defaultMinecraftPort = other.defaultMinecraftPort;
        this.maxPeers = other.maxPeers;
        this.defaultTTL = other.defaultTTL;
        this.enableUPnP = other.enableUPnP;
        this.enableUdpHolePunch = other.enableUdpHolePunch;
        this.enableTcpHolePunch = other.enableTcpHolePunch;
        this.connectionTimeout = other.connectionTimeout;
        this.keepaliveInterval = other.keepaliveInterval;
        this.connectivityCheckHosts = other.connectivityCheckHosts;
        this.uploadBytesPerSec = other.uploadBytesPerSec;
        this.downloadBytesPerSec = other.downloadBytesPerSec;
        this.requireAuthentication = other.requireAuthentication;
        this.allowExpiredTokens = other.allowExpiredTokens;
        this.showTokenInChat = other.showTokenInChat;
        this.includeLocalIPInToken = other.includeLocalIPInToken;
        this.locale = other.locale;
        this.enableAdvancedMetrics = other.enableAdvancedMetrics;
        this.showNotifications = other.showNotifications;
        this.udpBufferSize = other.udpBufferSize;
        this.tcpBufferSize = other.tcpBufferSize;
        this.maxRetries = other.maxRetries;
        this.enableLogging = other.enableLogging;
        this.logLevel = other.logLevel;
        this.debug = other.debug;
    }
}
