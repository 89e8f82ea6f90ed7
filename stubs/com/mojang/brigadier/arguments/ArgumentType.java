/* Stand-in for Brigadier (com.mojang.brigadier), Mojang's command library, which no registry here serves: a small working replacement with only what the mod calls. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Parses one argument from the start of the remaining input. greedy() says whether it takes the
 * whole rest of the line rather than one word.
 */
public interface ArgumentType<T> {
    T parse(String word) throws CommandSyntaxException;

    default boolean greedy() {
        return false;
    }
}
