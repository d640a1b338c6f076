// Small replacement for Brigadier's LiteralArgumentBuilder, written from Quarovex's callers. Not shipped.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;

public class LiteralArgumentBuilder<S> {
    private final String literal;
    private final List<LiteralArgumentBuilder<S>> arguments = new ArrayList<>();

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    public LiteralArgumentBuilder<S> then(LiteralArgumentBuilder<S> argument) {
        arguments.add(argument);
        return this;
    }

    /**
     * Builds name and children only; Brigadier's node also keeps command, requirement and
     * redirect.
     */
    public CommandNode<S> build() {
        CommandNode<S> node = new CommandNode<>(literal);
        for (LiteralArgumentBuilder<S> argument : arguments) {
            node.addChild(argument.build());
        }
        return node;
    }
}
