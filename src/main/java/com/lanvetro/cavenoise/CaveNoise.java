package com.lanvetro.cavenoise;

import com.lanvetro.cavenoise.config.WorldEventsConfig;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

// The event classes are found by Forge through @Mod.EventBusSubscriber, so only the settings are loaded here.
@Mod("cavenoise")
public class CaveNoise {
    public CaveNoise() {
        WorldEventsConfig.load(FMLPaths.CONFIGDIR.get().resolve("cavenoise.properties"));
    }
}
