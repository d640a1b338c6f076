// Small replacement for Brigadier's CommandDispatcher, written from Quarovex's callers: a root node that
// registered literal trees join. Not shipped.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("");

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> built = command.build();
        root.addChild(built);
        // Returns the merged child, where Brigadier returns the newly built node.
        return root.getChild(built.getName());
    }

    public CommandNode<S> getRoot() {
        return root;
    }
}
