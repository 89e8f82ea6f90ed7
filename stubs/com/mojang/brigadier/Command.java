/* Stand-in for Brigadier (com.mojang.brigadier), Mojang's command library, which no registry here serves: a small working replacement with only what the mod calls. */
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

@FunctionalInterface
public interface Command<S> {
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
