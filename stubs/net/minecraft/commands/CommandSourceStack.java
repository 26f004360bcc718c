// Stand-in for the host (Minecraft): who runs a command, where, with which permission level.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final ServerLevel level;
    private final Vec3 position;
    private final int permissionLevel;
    private final java.util.function.Consumer<Component> output;

    public CommandSourceStack(ServerLevel level, Vec3 position, int permissionLevel, java.util.function.Consumer<Component> output) {
        this.level = level;
        this.position = position;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public ServerLevel m_81372_() {
        return level;
    }

    public Vec3 m_81371_() {
        return position;
    }

    public void m_81352_(Component message) {
        output.accept(message);
    }

    public void m_288197_(java.util.function.Supplier<Component> message, boolean broadcast) {
        // The broadcast flag is ignored; Minecraft may also relay such a message to other
        // operators.
        output.accept(message.get());
    }
}
