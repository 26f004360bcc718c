// Stand-in for the host (Minecraft): a sound is only named, never played.
package net.minecraft.sounds;

public class SoundEvents {
    public static final String f_11937_ = "f_11937_";
}
