/* Stand-in for Minecraft Forge 1.20.1 (net.minecraftforge), which no registry serves: a plain stand-in with only what the mod calls. */
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Loads the mod as Forge does: the mod id from META-INF/mods.toml, the @Mod class and the
 * @Mod.EventBusSubscriber classes found by scanning the mod's classes, then the setup events.
 */
public final class ModLoader {
    private static final String MOD_DESC = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER_DESC = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    private ModLoader() {
    }

    public static void loadMods(Dist dist) throws Exception {
        FMLEnvironment.dist = dist;
        ClassLoader loader = ModLoader.class.getClassLoader();
        URL modsToml = loader.getResource("META-INF/mods.toml");
        if (modsToml == null) throw new IllegalStateException("No META-INF/mods.toml on the class path");
        String modId = readModId(modsToml);

        List<String> modClasses = new ArrayList<>();
        List<String> subscribers = new ArrayList<>();
        scan(modsToml, (name, annotations) -> {
            if (annotations.contains(MOD_DESC)) modClasses.add(name);
            if (annotations.contains(SUBSCRIBER_DESC)) subscribers.add(name);
        });

        IEventBus modBus = new EventBus();
        new FMLJavaModLoadingContext(modBus);
        for (String name : modClasses) {
            Class<?> modClass = Class.forName(name, true, loader);
            if (!modId.equals(modClass.getAnnotation(Mod.class).value())) continue;
            Constructor<?> constructor = modClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            constructor.newInstance();
        }
        for (String name : subscribers) {
            Class<?> subscriber = Class.forName(name, true, loader);
            Mod.EventBusSubscriber annotation = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
            // A subscriber whose modid is left at its empty default never matches here and is
            // skipped, whereas Forge gives such a class the id of the mod it belongs to.
            if (!modId.equals(annotation.modid()) || !Arrays.asList(annotation.value()).contains(dist)) continue;
            (annotation.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(subscriber);
        }

        FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
        modBus.post(setup);
        setup.work().forEach(Runnable::run);
        if (dist == Dist.CLIENT) {
            modBus.post(new RegisterKeyMappingsEvent(Minecraft.m_91087_().keyMappings));
        }
    }

    private static String readModId(URL modsToml) throws IOException {
        try (InputStream in = modsToml.openStream()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Only the first modId after the first [[mods]] header is kept, found by a pattern
            // rather than a TOML parser; Forge reads every [[mods]] entry in the file.
            String mods = text.substring(text.indexOf("[[mods]]"));
            Matcher matcher = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(mods);
            if (!matcher.find()) throw new IllegalStateException("mods.toml names no modId");
            return matcher.group(1);
        }
    }

    private interface ClassAnnotations {
        void accept(String className, List<String> annotationDescriptors);
    }

    /** Reads the annotations of every class beside mods.toml without loading the classes. */
    private static void scan(URL modsToml, ClassAnnotations sink) throws Exception {
        if ("jar".equals(modsToml.getProtocol())) {
            String path = modsToml.getPath();
            try (JarFile jar = new JarFile(Paths.get(new URL(path.substring(0, path.indexOf("!/"))).toURI()).toFile())) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    if (!entry.getName().endsWith(".class")) continue;
                    try (InputStream in = jar.getInputStream(entry)) {
                        read(in.readAllBytes(), sink);
                    }
                }
            }
            return;
        }
        Path root = Paths.get(modsToml.toURI()).getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                read(Files.readAllBytes(file), sink);
            }
        }
    }

    private static void read(byte[] bytes, ClassAnnotations sink) {
        List<String> annotations = new ArrayList<>();
        ClassReader reader = new ClassReader(bytes);
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                annotations.add(descriptor);
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        if (!annotations.isEmpty()) sink.accept(reader.getClassName().replace('/', '.'), annotations);
    }
}
