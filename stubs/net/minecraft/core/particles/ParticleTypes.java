// Stand-in for the host (Minecraft): a particle is only named, never rendered.
package net.minecraft.core.particles;

public class ParticleTypes {
    public static final String f_123762_ = "f_123762_";
    public static final String f_123755_ = "f_123755_";
}
