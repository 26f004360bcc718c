// Stand-in for the host's Brigadier: walks the registered nodes word by word and runs the last one's command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
    private final java.util.List<ArgumentBuilder<S, ?>> roots = new java.util.ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        java.util.Map<String, Object> arguments = new java.util.HashMap<>();
        java.util.List<ArgumentBuilder<S, ?>> nodes = roots;
        ArgumentBuilder<S, ?> node = null;
        for (String word : input.trim().split("\\s+")) {
            node = find(nodes, word, source, arguments);
            nodes = node.getArguments();
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    // A node whose requirement fails for the source is unknown to it.
    private ArgumentBuilder<S, ?> find(java.util.List<ArgumentBuilder<S, ?>> nodes, String word, S source,
            java.util.Map<String, Object> arguments) throws CommandSyntaxException {
        for (ArgumentBuilder<S, ?> node : nodes) {
            // A failing argument parse throws at once here; Brigadier records such failures and
            // goes on to try the sibling nodes.
            if (node.getRequirement().test(source) && node.parse(word, arguments)) return node;
        }
        throw new CommandSyntaxException("Unknown command or argument: " + word);
    }
}
