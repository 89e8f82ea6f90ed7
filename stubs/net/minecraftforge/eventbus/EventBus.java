/* Stand-in for Minecraft Forge 1.20.1 (net.minecraftforge), which no registry serves: a plain stand-in with only what the mod calls. */
package net.minecraftforge.eventbus;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An event bus: register takes a class's static @SubscribeEvent methods, and post calls every
 * listener whose parameter type the event is.
 */
public class EventBus implements IEventBus {
    private final List<Method> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object target) {
        // An object gives static methods here; Forge takes that object's instance methods.
        Class<?> type = target instanceof Class<?> c ? c : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                listeners.add(method);
            }
        }
    }

    @Override
    public boolean post(Event event) {
        for (Method method : listeners) {
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(null, event);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("Listener " + method + " failed", e.getCause() != null ? e.getCause() : e);
                }
            }
        }
        // Always false here; Forge reports cancellation.
        return false;
    }
}
