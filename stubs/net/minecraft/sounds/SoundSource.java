// Stand-in for the host (Minecraft).
package net.minecraft.sounds;

public enum SoundSource {
    BLOCKS
}
