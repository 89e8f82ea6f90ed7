/* Stand-in for Brigadier (com.mojang.brigadier), Mojang's command library, which no registry here serves: a small working replacement with only what the mod calls. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class LongArgumentType implements ArgumentType<Long> {
    private final long minimum;
    private final long maximum;

    private LongArgumentType(long minimum, long maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static LongArgumentType longArg(long min, long max) {
        return new LongArgumentType(min, max);
    }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    @Override
    public Long parse(String word) throws CommandSyntaxException {
        long value;
        try {
            // Long.parseLong accepts a leading '+', whereas real Brigadier reads only digits, '-'
            // and '.' from the input, so '+5' fails there.
            value = Long.parseLong(word);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid long '" + word + "'");
        }
        if (value < minimum) {
            throw new CommandSyntaxException("Long must not be less than " + minimum + ", found " + value);
        }
        if (value > maximum) {
            throw new CommandSyntaxException("Long must not be more than " + maximum + ", found " + value);
        }
        return value;
    }
}
