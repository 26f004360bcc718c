/*
 * Registers an operator-only blackouttest command that queues a blackout job at the sender's block
 * position through WorldEvents.triggerBlackoutAt and reports how many torches were found there.
 */
package com.lanvetro.cavenoise.event;

import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "cavenoise", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class BlackoutTestCommand {
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.m_82127_("blackouttest")
                        .requires(src -> src.m_6761_(2)) // OP level 2
                        .executes(ctx -> execute(ctx))
        );
    }

    private static int execute(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        BlockPos pos = BlockPos.m_274446_(src.m_81371_());
        // The torch count from triggerBlackoutAt becomes the command result, so a run with no
        // torches nearby sends the no-torches text and yields 0; pos is fixed once and reused in
        // the success text.
        int affected = WorldEvents.triggerBlackoutAt(level, pos);
        if (affected <= 0) {
            src.m_81352_(Component.m_237113_("No torches found nearby to blackout."));
            return 0;
        }
        src.m_288197_(() -> Component.m_237113_("Triggered blackout test (" + affected + " torches) at " + pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_()), true);
        return affected;
    }
}
