// Stand-in for a Minecraft server running the Bukkit API: loads plugins from plugins/ and drives
// them with one console command a line (see the README). Not a game server: no ticks run but while
// `wait` lets time pass.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

@SuppressWarnings("unchecked")
public class StandInServer implements Server, PluginManager, BukkitScheduler {
    private final File dir;
    private final PrintStream out;
    private final Map<String, FlatWorld> worlds = new HashMap<>();
    private final Map<String, StandInPlayer> players = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Plugin> plugins = new ArrayList<>();
    private final List<Consumer<Object>> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private long tick;
    private final Entity mob = new Entity() {
    };
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            say("console", message);
        }

        @Override
        public boolean hasPermission(String node) {
            return true;
        }
    };

    public StandInServer(File dir, PrintStream out) {
        this.dir = dir;
        this.out = out;
        worlds.put("world", new FlatWorld("world"));
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        File[] jars = new File("plugins").listFiles((d, n) -> n.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!server.run(line)) return;
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        server.run("stop");
    }

    /** Loads the plugin whose plugin.yml the loader holds, as a server does, and enables it. */
    public void load(ClassLoader loader) throws Exception {
        Map<String, Object> desc;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            desc = new Yaml().load(in);
        }
        String name = (String) desc.get("name");
        // Only command names are registered, not the aliases a plugin.yml may list, and a
        // permission with no default is stored as the string "null", unlike Bukkit, which
        // registers aliases and makes op the default.
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) desc.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        ((Map<String, Object>) desc.getOrDefault("commands", Map.of())).keySet()
                .forEach(c -> commands.put(c, new PluginCommand()));
        ((Map<String, Map<String, Object>>) desc.getOrDefault("permissions", Map.of()))
                .forEach((node, p) -> permissionDefaults.put(node, String.valueOf(p.get("default"))));
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                out.println("[" + name + "] " + r.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin.init(this, new File(dir, "plugins/" + name), log);
        plugins.add(plugin);
        // onLoad is never called, unlike Bukkit, which calls it before onEnable.
        plugin.onEnable();
    }

    /** Runs one console line; false once the server has stopped. */
    public boolean run(String line) throws Exception {
        String[] a = line.trim().split("\\s+");
        if (a[0].isEmpty() || a[0].startsWith("#")) return true;
        switch (a[0]) {
            case "join" -> {
                StandInPlayer p = players.computeIfAbsent(a[1], n -> new StandInPlayer(this, n));
                p.locale = a.length > 2 ? a[2] : "en_us";
                p.location = spawn();
                p.online = true;
            }
            case "perm" -> player(a[1]).perms.put(a[2], Boolean.parseBoolean(a[3]));
            case "move" -> {
                StandInPlayer p = player(a[1]);
                Location from = p.getLocation();
                boolean turn = a.length >= 7;
                Location to = new Location(a.length % 2 == 0 ? world(a[5]) : from.getWorld(),
                        Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]),
                        turn ? Float.parseFloat(a[a.length - 2]) : from.getYaw(),
                        turn ? Float.parseFloat(a[a.length - 1]) : from.getPitch());
                fire(new PlayerMoveEvent(p, from, to));
                // The player always ends at the requested spot, unlike Bukkit, where a handler
                // that cancels the move keeps the player at the old spot.
                p.location = to;
            }
            case "where" -> {
                Location l = player(a[1]).location;
                out.println(a[1] + " " + l.getWorld().getName() + " " + l.getX() + " " + l.getY() + " " + l.getZ());
            }
            case "die" -> {
                fire(new PlayerDeathEvent(player(a[1])));
                player(a[1]).dead = true;
            }
            case "respawn" -> {
                player(a[1]).dead = false;
                player(a[1]).location = spawn();
                fire(new PlayerRespawnEvent(player(a[1])));
            }
            case "damage" -> fire(a.length > 2 ? new EntityDamageByEntityEvent(entity(a[2]), entity(a[1]))
                    : new EntityDamageEvent(entity(a[1])));
            case "quit" -> {
                fire(new PlayerQuitEvent(player(a[1])));
                player(a[1]).online = false;
            }
            case "cmd" -> dispatch(player(a[1]), Arrays.copyOfRange(a, 2, a.length));
            case "console" -> dispatch(console, Arrays.copyOfRange(a, 1, a.length));
            case "tab" -> {
                String[] args = a.length > 3 ? Arrays.copyOfRange(a, 3, a.length) : new String[] {""};
                out.println(commands.get(a[2]).tabComplete(player(a[1]), a[2], args));
            }
            case "click" -> {
                StandInPlayer p = player(a[1]);
                if (p.click != null) dispatch(p, p.click.substring(1).split(" "));
            }
            case "setblock" -> world(a[1]).setBlock(Integer.parseInt(a[2]), Integer.parseInt(a[3]),
                    Integer.parseInt(a[4]), Material.valueOf(a[5]));
            case "world" -> worlds.putIfAbsent(a[1], new FlatWorld(a[1]));
            case "wait" -> advance(Math.round(Double.parseDouble(a[1]) * 20));
            case "stop" -> {
                plugins.forEach(Plugin::onDisable);
                plugins.clear();
                return false;
            }
            default -> out.println("unknown: " + a[0]);
        }
        return true;
    }

    void say(String to, String text) {
        out.println("[to " + to + "] " + text);
    }

    private void dispatch(CommandSender sender, String[] a) {
        PluginCommand c = commands.get(a[0]);
        if (c == null) sender.sendMessage("Unknown command.");
        else c.execute(sender, a[0], Arrays.copyOfRange(a, 1, a.length));
    }

    private Location spawn() {
        return new Location(world("world"), 0.5, 64, 0.5, 0, 0);
    }

    private FlatWorld world(String name) {
        FlatWorld w = worlds.get(name);
        if (w == null) throw new IllegalArgumentException("no world " + name);
        return w;
    }

    private StandInPlayer player(String name) {
        StandInPlayer p = players.get(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    private Entity entity(String name) {
        return name.equals("mob") ? mob : player(name);
    }

    private void fire(Object event) {
        // A handler that throws stops the handlers after it and ends the command with an error,
        // unlike Bukkit, which logs the exception and goes on to the next handler.
        handlers.forEach(h -> h.accept(event));
    }

    /** Real time passes too, as the plugin measures cooldowns by the clock. */
    private void advance(long ticks) throws InterruptedException {
        for (long i = 0; i < ticks; i++) {
            Thread.sleep(50);
            tick++;
            for (Task t : new ArrayList<>(tasks)) {
                if (t.due <= tick && tasks.remove(t)) t.run.run();
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are searched, and priority and ignoreCancelled are not read, so
        // handlers run in the order they were registered, unlike Bukkit, which also finds
        // non-public handler methods and sorts them by priority.
        for (Method m : listener.getClass().getMethods()) {
            if (!m.isAnnotationPresent(EventHandler.class) || m.getParameterCount() != 1) continue;
            // A handler also gets the subclasses of its event type.
            handlers.add(event -> {
                if (!m.getParameterTypes()[0].isInstance(event)) return;
                try {
                    m.invoke(listener, event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable run, long delay) {
        // The plugin is not checked, unlike Bukkit, which throws when the plugin is null or not
        // enabled.
        Task t = new Task(tick + delay, run);
        tasks.add(t);
        return t;
    }

    private final class Task implements BukkitTask {
        final long due;
        final Runnable run;

        Task(long due, Runnable run) {
            this.due = due;
            this.run = run;
        }

        @Override
        public void cancel() {
            tasks.remove(this);
        }
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public FlatWorld getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.online && p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }
}
