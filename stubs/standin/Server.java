// Stand-in for the host: a plain dedicated-server console that loads a mod as Forge does, runs its
// commands and ticks one level. Blocks, sounds and particles are printed, never rendered.
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLClassLoader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class Server {
    public final ServerLevel level = new ServerLevel();
    // What the server printed; main prints and clears it after each line.
    public final java.util.List<String> log = new java.util.ArrayList<>();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final java.util.List<Method> listeners = new java.util.ArrayList<>();
    private final java.util.Map<String, ServerPlayer> players = new java.util.HashMap<>();

    /** Loads the mod from a jar, or a classes folder, holding META-INF/mods.toml. */
    public Server(Path gameDir, Path mod) throws Exception {
        Path root = Files.isDirectory(mod) ? mod : FileSystems.newFileSystem(mod).getPath("/");
        Path toml = root.resolve("META-INF/mods.toml");
        if (!Files.exists(toml)) throw new IllegalArgumentException(mod + " has no META-INF/mods.toml");
        // Only the first modId in the file is taken, by a pattern match rather than a TOML parse;
        // Forge reads every mods entry.
        java.util.regex.Matcher id = java.util.regex.Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(toml));
        if (!id.find()) throw new IllegalArgumentException(toml + " names no modId");
        String modId = id.group(1);

        ClassLoader loader = new URLClassLoader(new java.net.URL[] {mod.toUri().toURL()}, Server.class.getClassLoader());
        java.util.List<Class<?>> classes = new java.util.ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(file).toString().replace('/', '.');
                classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, loader));
            }
        }
        FMLPaths.gameDir = gameDir;
        for (Class<?> c : classes) {
            Mod main = c.getAnnotation(Mod.class);
            if (main != null && main.value().equals(modId)) c.getDeclaredConstructor().newInstance();
        }
        for (Class<?> c : classes) {
            Mod.EventBusSubscriber subscriber = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber == null || !subscriber.modid().equals(modId) || subscriber.bus() != Mod.EventBusSubscriber.Bus.FORGE) continue;
            for (Method m : c.getDeclaredMethods()) {
                if (m.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 1) listeners.add(m);
            }
        }
        level.log = log::add;
        post(new RegisterCommandsEvent(dispatcher));
        log.add("Loaded mod " + modId + " from " + mod);
    }

    private void post(Object event) throws Exception {
        for (Method m : listeners) {
            if (m.getParameterTypes()[0].isInstance(event)) m.invoke(null, event);
        }
    }

    /** Runs one console line. */
    public void run(String line) throws Exception {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "" -> { }
            case "setblock" -> level.m_7731_(new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])), block(w[4]).m_49966_(), 3);
            case "player" -> {
                ServerPlayer p = players.computeIfAbsent(w[1], n -> new ServerPlayer(level));
                p.position = new Vec3(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                p.permissionLevel = w.length > 5 ? Integer.parseInt(w[5]) : 0;
                if (!level.m_6907_().contains(p)) level.m_6907_().add(p);
            }
            case "leave" -> level.m_6907_().remove(players.remove(w[1]));
            case "as" -> {
                ServerPlayer p = players.get(w[1]);
                CommandSourceStack source = new CommandSourceStack(level, p.position, p.permissionLevel, message -> log.add(w[1] + " <- " + message));
                try {
                    log.add("result " + dispatcher.execute(line.trim().split("\\s+", 3)[2], source));
                } catch (CommandSyntaxException e) {
                    log.add("error " + e.getMessage());
                }
            }
            case "tick" -> {
                // Only level tick events are posted, for this one level; Forge also posts server
                // and player tick events each tick.
                for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 0; i--) {
                    post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, level));
                    level.gameTime++;
                    post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
                }
            }
            default -> log.add("Unknown console command: " + line.trim());
        }
    }

    private static Block block(String name) {
        return switch (name) {
            case "torch" -> Blocks.f_50081_;
            case "wall_torch" -> Blocks.f_50082_;
            case "air" -> Blocks.f_50016_;
            default -> new Block(name);
        };
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(Path.of("").toAbsolutePath(), Path.of(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = ""; line != null; line = in.readLine()) {
            try {
                server.run(line);
            } catch (RuntimeException e) {
                server.log.add("Cannot run '" + line + "': " + e);
            }
            server.log.forEach(System.out::println);
            server.log.clear();
        }
    }
}
