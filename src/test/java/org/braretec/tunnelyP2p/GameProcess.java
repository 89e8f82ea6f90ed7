/*
 * Launches the game's Main class in a separate JVM, using this JVM's java binary and class path.
 * The child runs in the given folder, gets the whole scripted input up front, and its combined
 * output is returned as one string. newFolder creates a temporary folder under the working
 * directory to serve as that folder.
 */
package org.braretec.tunnelyP2p;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Starts the stand-in game as the README does, in the given folder, with scripted console input. */
public final class GameProcess {
    private GameProcess() {
    }

    public static Path newFolder() throws Exception {
        return Files.createTempDirectory(Path.of(System.getProperty("user.dir")), "game");
    }

    public static String run(Path folder, String input, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                "net.minecraft.client.main.Main"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        // Closing stdin gives the child end of stream after the last scripted line.
        process.getOutputStream().close();
        // This blocks until the child closes its output, normally when it exits. stderr is merged
        // in, so errors show up in the returned text.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly();
        return output;
    }
}
