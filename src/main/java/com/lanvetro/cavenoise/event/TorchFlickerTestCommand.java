/*
 * Registers an operator-only torchflickertest command that starts flickers on up to count torches
 * around the sender's block position through WorldEvents.triggerFlickerAt, then reports how many
 * were started.
 */
package com.lanvetro.cavenoise.event;

import com.mojang.brigadier.arguments.IntegerArgumentType;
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
public class TorchFlickerTestCommand {
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Without an argument the command uses 8 torches; IntegerArgumentType limits count to
        // 1..64, so values outside that range are rejected before execute runs.
        event.getDispatcher().register(
                Commands.m_82127_("torchflickertest")
                        .requires(src -> src.m_6761_(2)) // require OP level 2
                        .executes(ctx -> execute(ctx, 8))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 64))
                                .executes(ctx -> execute(ctx, IntegerArgumentType.getInteger(ctx, "count")))
                        )
        );
    }

    private static int execute(CommandContext<CommandSourceStack> ctx, int count) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        BlockPos pos = BlockPos.m_274446_(src.m_81371_());
        // triggerFlickerAt returns min(count, torches found), e.g. count 8 with 3 torches nearby
        // gives 3; that number is the command result, and 0 means none were found.
        int triggered = WorldEvents.triggerFlickerAt(level, pos, count);
        if (triggered <= 0) {
            src.m_81352_(Component.m_237113_("No torches found nearby to flicker."));
            return 0;
        }
        src.m_288197_(() -> Component.m_237113_("Triggered torch flicker test (" + triggered + " torches) at " + pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_()), true);
        return triggered;
    }
}
