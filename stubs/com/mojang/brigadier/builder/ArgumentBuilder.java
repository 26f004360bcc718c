// Stand-in for the host's Brigadier: one node of a command tree.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private java.util.function.Predicate<S> requirement = source -> true;
    private Command<S> command;
    private final java.util.List<ArgumentBuilder<S, ?>> arguments = new java.util.ArrayList<>();

    public T requires(java.util.function.Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    /**
     * Brigadier builds the argument into a node when then is called; this stub keeps the builder
     * itself, so changes made to it afterwards still show in the tree.
     */
    public T then(ArgumentBuilder<S, ?> argument) {
        arguments.add(argument);
        return getThis();
    }

    public java.util.function.Predicate<S> getRequirement() {
        return requirement;
    }

    public Command<S> getCommand() {
        return command;
    }

    public java.util.List<ArgumentBuilder<S, ?>> getArguments() {
        return arguments;
    }

    // Takes one word of the input; false when it is not this node's.
    public abstract boolean parse(String word, java.util.Map<String, Object> parsed) throws CommandSyntaxException;

    protected abstract T getThis();
}
