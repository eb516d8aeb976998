/*
 * Lets a player return to the place of their last death with /back. The command is gated by
 * permission, the age of the death point, the world, recent combat, a cooldown and an optional
 * warmup delay. Death events record the location and time in shared maps, and respawn schedules a
 * chat hint that can be clicked to run /back. onCommand runs its checks in order, then either
 * teleports at once or schedules doTeleport, tracking the pending task in warmups so that move,
 * damage and quit events can cancel it. When persistence is on, every change to the death maps is
 * written through DataStorage, and Msg resolves message text per player language.
 */
package ru.garbenex.back;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class BackPlugin extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {
    /**
     * Config values read by reloadAll; negative integers are clamped to 0, and a 0 turns off the
     * cooldown, warmup, death TTL and combat-block checks.
     */
    private int cooldownSeconds;
    private int warmupSeconds;
    private boolean cancelOnMove;
    private boolean cancelOnDamage;
    private boolean persistBetweenRestarts;
    private boolean allowCrossWorld;
    private boolean announceOnDeath;
    private boolean announceClickable;
    private int announceDelayTicks;
    private int searchHoriz;
    private int searchVert;
    private boolean searchFloorRequired;
    private boolean preferExact;
    private int deathTtlSeconds;
    private int combatBlockSeconds;

    private boolean langAutoDetect;            // lang.autoDetect
    private String langDefault;             // lang.default

    /**
     * Last death point per player, paired with its millisecond timestamp in lastDeathTs; both are
     * put and removed together so isExpired finds a timestamp for a stored point.
     */
    private final Map<UUID, Location> lastDeath = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastDeathTs = new ConcurrentHashMap<>();
    /**
     * Time of the last successful teleport, read by the cooldown check; it is kept only in memory.
     */
    private final Map<UUID, Long> lastUse = new ConcurrentHashMap<>();
    /**
     * Pending delayed teleport per player; an entry blocks a second /back and is what the move and
     * damage handlers look for.
     */
    private final Map<UUID, Warmup> warmups = new ConcurrentHashMap<>();
    /**
     * Last time the player took damage of any kind or hit an entity directly, read by the
     * combat-block check.
     */
    private final Map<UUID, Long> lastCombat = new ConcurrentHashMap<>();

    /**
     * Created in onEnable after reloadAll, so persistBetweenRestarts is already known when it
     * loads.
     */
    private DataStorage storage;

    private Msg msg; // локализация и цвета

    @Override
    public void onEnable() {
        // Language files are copied and merged before reloadAll builds Msg, so the first lookups
        // find filled bundles.
        saveDefaultConfig();

        ensureLangDir();
        ensureLangFile("ru");
        ensureLangFile("en");

        mergeLangDefaults("ru");
        mergeLangDefaults("en");

        reloadAll();

        storage = new DataStorage(new File(getDataFolder(), "data.yml"));
        // load clears both maps before filling them from data.yml.
        if (persistBetweenRestarts) storage.load(lastDeath, lastDeathTs, getLogger());

        getServer().getPluginManager().registerEvents(this, this);
        // Enabling fails with this message if plugin.yml lacks the command, which is why the next
        // getCommand call is not null-checked.
        Objects.requireNonNull(getCommand("back"), "Command /back missing in plugin.yml").setExecutor(this);
        getCommand("back").setTabCompleter(this);

        getLogger().info("BackOnDeath enabled");
    }


    @Override
    public void onDisable() {
        // Pending warmup tasks are cancelled first so no scheduled teleport runs after shutdown.
        cancelAllWarmups();
        if (persistBetweenRestarts) storage.save(lastDeath, lastDeathTs, getLogger());
    }

    /**
     * Rereads config.yml into the fields and replaces msg with a new Msg whose cache starts empty,
     * so edited language files are read again.
     */
    private void reloadAll() {
        reloadConfig();
        FileConfiguration c = getConfig();

        // Example: cooldownSeconds: -5 becomes 0, which skips the cooldown check in onCommand.
        this.cooldownSeconds = Math.max(0, c.getInt("cooldownSeconds", 0));
        this.warmupSeconds = Math.max(0, c.getInt("warmupSeconds", 0));
        this.cancelOnMove = c.getBoolean("cancelOnMove", true);
        this.cancelOnDamage = c.getBoolean("cancelOnDamage", true);
        this.persistBetweenRestarts = c.getBoolean("persistBetweenRestarts", true);
        this.allowCrossWorld = c.getBoolean("allowCrossWorld", true);
        this.announceOnDeath = c.getBoolean("announceOnDeath", true);
        this.announceClickable = c.getBoolean("announceClickable", true);
        this.announceDelayTicks = Math.max(0, c.getInt("announceDelayTicks", 10));
        this.searchHoriz = Math.max(0, c.getInt("search.horizontalRadius", 4));
        this.searchVert = Math.max(0, c.getInt("search.verticalRadius", 8));
        this.searchFloorRequired = c.getBoolean("search.floorRequired", true);
        this.preferExact = c.getBoolean("search.preferExact", true);
        this.deathTtlSeconds = Math.max(0, c.getInt("deathTtlSeconds", 900));
        this.combatBlockSeconds = Math.max(0, c.getInt("combatBlockSeconds", 10));

        this.langAutoDetect = c.getBoolean("lang.autoDetect", true);
        // Lowercased so a value like RU still matches the file lang/ru.yml.
        this.langDefault = c.getString("lang.default", "ru").toLowerCase(Locale.ROOT);

        this.msg = new Msg(getDataFolder(), langDefault, langAutoDetect, getLogger(), this);
    }

    private void ensureLangDir() {
        File dir = new File(getDataFolder(), "lang");
        if (!dir.exists() && !dir.mkdirs()) {
            getLogger().warning("Failed to create lang directory: " + dir.getAbsolutePath());
        }
    }

    /**
     * Copies the bundled lang/<code>.yml into the data folder only when the file is absent, so
     * edits made by the server owner are kept.
     */
    private void ensureLangFile(String code) {
        File out = new File(getDataFolder(), "lang/" + code.toLowerCase(Locale.ROOT) + ".yml");
        if (out.exists()) return;

        String res = "lang/" + code.toLowerCase(Locale.ROOT) + ".yml";
        try (InputStream in = getResource(res)) {
            if (in != null) {
                // replace is false, so an existing file is never overwritten here.
                saveResource(res, false);
            } else {
                getLogger().warning("Embedded lang not found: " + res + " (skipping)");
            }
        } catch (Throwable t) {
            getLogger().warning("Failed to save lang " + res + ": " + t.getMessage());
        }
    }

    /**
     * Adds keys that exist in the bundled language file but are missing from the file on disk,
     * keeping the values already there, then writes the result back.
     */
    private void mergeLangDefaults(String code) {
        String name = code.toLowerCase(Locale.ROOT) + ".yml";
        File file = new File(getDataFolder(), "lang/" + name);
        try {
            YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
            try (InputStream in = getResource("lang/" + name)) {
                // With no bundled resource for this code there is nothing to merge, and the file
                // is not rewritten.
                if (in == null) return;
                InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
                YamlConfiguration def = YamlConfiguration.loadConfiguration(reader);
                yml.setDefaults(def);
                yml.options().copyDefaults(true);
                yml.save(file);
            }
        } catch (Exception e) {
            getLogger().warning("Failed to merge defaults for lang " + name + ": " + e.getMessage());
        }
    }

    /**
     * Stores a copy of the location and overwrites any earlier point, so only the most recent
     * death is kept.
     */
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player p = event.getEntity();
        Location loc = p.getLocation();
        if (loc == null) return;
        lastDeath.put(p.getUniqueId(), loc.clone());
        lastDeathTs.put(p.getUniqueId(), System.currentTimeMillis());
        // The whole map is rewritten to data.yml on each death.
        if (persistBetweenRestarts) storage.save(lastDeath, lastDeathTs, getLogger());
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        // An expired point is dropped with a death_expired message instead of the hint; otherwise
        // the hint is sent after announceDelayTicks (default 10 ticks).
        if (!announceOnDeath) return;
        UUID id = event.getPlayer().getUniqueId();
        if (!lastDeath.containsKey(id)) return;
        if (isExpired(id)) {
            lastDeath.remove(id);
            lastDeathTs.remove(id);
            event.getPlayer().sendMessage(msg.get(event.getPlayer(), "death_expired"));
            if (persistBetweenRestarts) storage.save(lastDeath, lastDeathTs, getLogger());
            return;
        }
        // Отложенная отправка подсказки
        getServer().getScheduler().runTaskLater(this, () -> sendAnnounce(event.getPlayer()), announceDelayTicks);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Quitting cancels a pending warmup without a message.
        cancelWarmup(event.getPlayer().getUniqueId(), null, null);
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        // A warmup is cancelled only while one is pending for this player.
        if (!cancelOnMove) return;
        Warmup w = warmups.get(e.getPlayer().getUniqueId());
        if (w == null) return;
        if (moved(e)) {
            cancelWarmup(e.getPlayer().getUniqueId(), "warmup_cancel_moved", e.getPlayer());
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        // Any damage to a player marks combat, including falls and fire, because every damage
        // event reaches this handler.
        if (e.getEntity() instanceof Player) {
            Player p = (Player) e.getEntity();
            lastCombat.put(p.getUniqueId(), System.currentTimeMillis());
            if (cancelOnDamage && warmups.containsKey(p.getUniqueId())) {
                cancelWarmup(p.getUniqueId(), "warmup_cancel_damaged", p);
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamageBy(EntityDamageByEntityEvent e) {
        // Only a Player as the direct damager is marked, so a projectile's shooter is not recorded
        // here.
        if (e.getDamager() instanceof Player) {
            lastCombat.put(((Player) e.getDamager()).getUniqueId(), System.currentTimeMillis());
        }
    }

    /**
     * Counts a world change, or a position change above 0.1 block, as movement, so turning the
     * head alone does not cancel. Example: from (0,64,0) to (0.05,64,0) gives 0.0025, under 0.01,
     * and is kept; a move to (0.2,64,0) gives 0.04 and cancels.
     */
    private boolean moved(PlayerMoveEvent e) {
        if (e.getFrom() == null || e.getTo() == null) return false;
        if (e.getFrom().getWorld() != e.getTo().getWorld()) return true;
        return e.getFrom().distanceSquared(e.getTo()) > 0.01;
    }

    /**
     * The player may have left during the announce delay, hence the online check.
     */
    private void sendAnnounce(Player p) {
        if (p == null || !p.isOnline()) return;
        String line = msg.get(p, "announce");
        String hover = msg.getNoPrefix(p, "announce_hover");

        if (!announceClickable) {
            p.sendMessage(line);
            return;
        }
        // Legacy & colour text is turned into components so the clickable line keeps its colours.
        // A click runs /back, which passes through every check in onCommand.
        try {
            TextComponent comp = new TextComponent();
            for (BaseComponent part : TextComponent.fromLegacyText(line)) {
                comp.addExtra(part);
            }
            comp.setClickEvent(new ClickEvent(
                    ClickEvent.Action.RUN_COMMAND, "/back"));
            comp.setHoverEvent(new HoverEvent(
                    HoverEvent.Action.SHOW_TEXT,
                    new ComponentBuilder(hover).create()
            ));
            p.spigot().sendMessage(comp);
        } catch (Throwable t) {
            p.sendMessage(line);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // reload is allowed for the console and other non-player senders without a permission
        // check; players need back.admin.
        if (args.length > 0 && "reload".equalsIgnoreCase(args[0])) {
            if (sender instanceof Player && !sender.hasPermission("back.admin")) {
                sender.sendMessage(colorPrefix("no_permission", sender));
            } else {
                // Merging before reloadAll lets new keys from the bundled files appear in the
                // files the new Msg reads.
                mergeLangDefaults("ru");
                mergeLangDefaults("en");
                reloadAll();
                sender.sendMessage(colorPrefix("reloaded", sender));
            }
            return true;
        }

        if (!(sender instanceof Player)) {
            sender.sendMessage("Только игрок.");
            return true;
        }
        Player p = (Player) sender;
        if (!p.hasPermission("back.use")) {
            p.sendMessage(msg.get(p, "no_permission"));
            return true;
        }

        UUID id = p.getUniqueId();
        // Checks run in this order: existence, expiry, world, combat, cooldown, then warmup. The
        // first that fails answers, so a player both in combat and on cooldown sees combat_block.
        if (!lastDeath.containsKey(id)) {
            p.sendMessage(msg.get(p, "no_death"));
            return true;
        }
        if (isExpired(id)) {
            lastDeath.remove(id);
            lastDeathTs.remove(id);
            if (persistBetweenRestarts) storage.save(lastDeath, lastDeathTs, getLogger());
            p.sendMessage(msg.get(p, "death_expired"));
            return true;
        }

        Location death = lastDeath.get(id);
        // A point loaded while its world was not loaded is compared by the name kept in data.yml.
        if (!allowCrossWorld && !p.getWorld().getName().equals(death.getWorld() == null ? storage.getWorldName(id) : death.getWorld().getName())) {
            p.sendMessage(msg.get(p, "blocked_world"));
            return true;
        }
        if (combatBlockSeconds > 0) {
            Long t = lastCombat.get(id);
            if (t != null) {
                // Example: combatBlockSeconds 10 and a hit 3.2 s ago leave 6800 ms, and
                // (6800+999)/1000 = 7, so the shown seconds round up and are at least 1.
                long left = combatBlockSeconds * 1000L - (System.currentTimeMillis() - t);
                if (left > 0) {
                    p.sendMessage(msg.get(p, "combat_block").replace("%seconds%", String.valueOf((left + 999) / 1000)));
                    return true;
                }
            }
        }

        // lastUse is set only after a successful teleport in doTeleport, so refused or failed
        // attempts do not start the cooldown.
        if (cooldownSeconds > 0 && !p.hasPermission("back.bypass.cooldown")) {
            long now = System.currentTimeMillis();
            Long last = lastUse.get(id);
            if (last != null) {
                long left = cooldownSeconds * 1000L - (now - last);
                if (left > 0) {
                    p.sendMessage(msg.get(p, "cooldown").replace("%seconds%", String.valueOf((left + 999) / 1000)));
                    return true;
                }
            }
        }

        // Example: warmupSeconds 3 schedules the teleport 60 ticks later. The entry is stored
        // right after scheduling, and the move, damage and quit handlers use it to cancel the
        // task.
        if (warmupSeconds > 0 && !p.hasPermission("back.bypass.warmup")) {
            if (warmups.containsKey(id)) {
                p.sendMessage(msg.get(p, "already_warming"));
                return true;
            }
            p.sendMessage(msg.get(p, "warmup_start").replace("%seconds%", String.valueOf(warmupSeconds)));
            BukkitTask task = getServer().getScheduler().runTaskLater(this, () -> doTeleport(p), warmupSeconds * 20L);
            warmups.put(id, new Warmup(task));
            return true;
        }

        doTeleport(p);
        return true;
    }

    /**
     * Removes the player's warmup entry first, so another /back can follow. Existence and expiry
     * are checked again because time has passed since the command; combat and cooldown are not
     * checked again.
     */
    private void doTeleport(Player p) {
        UUID id = p.getUniqueId();
        cancelWarmup(id, null, null);

        Location death = lastDeath.get(id);
        if (death == null) {
            p.sendMessage(msg.get(p, "no_death"));
            return;
        }
        if (isExpired(id)) {
            lastDeath.remove(id);
            lastDeathTs.remove(id);
            if (persistBetweenRestarts) storage.save(lastDeath, lastDeathTs, getLogger());
            p.sendMessage(msg.get(p, "death_expired"));
            return;
        }

        // The world is null when the point was loaded before its world was, and is then looked up
        // by the name kept in data.yml.
        World w = death.getWorld();
        if (w == null) {
            String worldName = storage.getWorldName(id);
            if (worldName != null) w = Bukkit.getWorld(worldName);
        }
        if (w == null) {
            p.sendMessage(msg.get(p, "world_unavailable"));
            return;
        }
        // Shifting a block coordinate right by 4 gives its chunk coordinate; the shift rounds
        // down, so x = -17 gives chunk -2. The chunk is loaded before the nearby search.
        int cx = death.getBlockX() >> 4;
        int cz = death.getBlockZ() >> 4;
        if (!w.isChunkLoaded(cx, cz)) w.loadChunk(cx, cz);

        Location target = death.clone();
        target.setWorld(w);
        // A null result from findNear leaves the exact death point as the target.
        Location safe = SafeLocation.findNear(target, searchHoriz, searchVert, searchFloorRequired);
        if (preferExact) {
            if (safe != null) target = safe;
        } else {
            if (safe != null) target = safe;
        }

        // If the teleport returns false, the point is kept so the player can try again.
        boolean ok = p.teleport(target, PlayerTeleportEvent.TeleportCause.COMMAND);
        if (!ok) {
            p.sendMessage(msg.get(p, "teleport_failed"));
            return;
        }

        // The point is used up by a teleport, so a second /back answers no_death.
        lastDeath.remove(id);
        lastDeathTs.remove(id);
        if (persistBetweenRestarts) storage.save(lastDeath, lastDeathTs, getLogger());
        lastUse.put(id, System.currentTimeMillis());
        p.sendMessage(msg.get(p, "teleported"));
    }

    /**
     * Example: with a TTL of 900 s and a death 901 s ago, left = 900000 - 901000 = -1000, so the
     * point is expired.
     */
    private boolean isExpired(UUID id) {
        if (deathTtlSeconds <= 0) return false; // TTL выключён
        Long ts = lastDeathTs.get(id);
        if (ts == null) return true; // данных нет — считаем, что точка отсутствует
        long left = deathTtlSeconds * 1000L - (System.currentTimeMillis() - ts);
        return left <= 0;
    }

    /**
     * Holds the scheduled task so that cancelWarmup can stop it.
     */
    private static class Warmup {
        final BukkitTask task;

        Warmup(BukkitTask t) {
            this.task = t;
        }
    }

    /**
     * The entry is removed before the task is cancelled, so repeated calls do nothing. A message
     * is sent only when a key is given and the player is online; ctx saves looking the player up
     * again.
     */
    private void cancelWarmup(UUID id, String messageKey, Player ctx) {
        Warmup w = warmups.remove(id);
        if (w != null) {
            try {
                w.task.cancel();
            } catch (Throwable ignored) {
            }
            if (messageKey != null) {
                Player target = ctx != null ? ctx : Bukkit.getPlayer(id);
                if (target != null && target.isOnline()) {
                    target.sendMessage(msg.get(target, messageKey));
                }
            }
        }
    }

    /**
     * Iterates over a copy of the keys because cancelWarmup removes entries as it goes.
     */
    private void cancelAllWarmups() {
        for (UUID id : new ArrayList<>(warmups.keySet())) cancelWarmup(id, null, null);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggests reload only for the first argument and only to admins, without filtering by the
        // typed prefix.
        if (args.length == 1 && sender.hasPermission("back.admin")) return Collections.singletonList("reload");
        return Collections.emptyList();
    }

    // helper для reload, когда нет Player-контекста
    private String colorPrefix(String key, CommandSender who) {
        // Non-player senders get default-language text with no prefix, coloured here because
        // getDefault returns raw text.
        if (who instanceof Player) return msg.get((Player) who, key);
        return Msg.color(msg.getDefault(key));
    }

    // --- Локализация ---
    static class Msg {
        private final File langDir;
        private final String defLang;
        private final boolean autoDetect;
        private final Logger log;
        private final JavaPlugin plugin;
        /**
         * Keyed by lowercase language code; an entry is added for each code requested, even when
         * its file does not exist.
         */
        private final Map<String, YamlConfiguration> cache = new HashMap<>();

        Msg(File dataFolder, String defLang, boolean autoDetect, Logger log, JavaPlugin plugin) {
            this.langDir = new File(dataFolder, "lang");
            this.defLang = defLang == null ? "en" : defLang.toLowerCase(Locale.ROOT);
            this.autoDetect = autoDetect;
            this.log = log;
            this.plugin = plugin;
        }

        /**
         * The prefix and the message each fall back to the default language; a missing prefix uses
         * the built-in tag.
         */
        String get(Player p, String key) {
            String code = resolveLang(p);
            String prefix = lookup(code, "prefix");
            String raw = lookup(code, key);
            return color((prefix != null ? prefix : "&7[&aBack&7]&r ") + (raw != null ? raw : "&7" + key));
        }

        String getNoPrefix(Player p, String key) {
            String code = resolveLang(p);
            String raw = lookup(code, key);
            if (raw == null) raw = lookup(defLang, key);
            return color(raw == null ? "&7" + key : raw);
        }

        /**
         * Returns uncoloured text; the caller applies color.
         */
        String getDefault(String key) {
            String raw = lookup(defLang, key);
            return raw == null ? "&7" + key : raw;
        }

        /**
         * With autoDetect on, the client locale is cut to its language part. Because bundle
         * returns a configuration even for a missing file, any non-empty code is accepted, and
         * missing keys then fall back in lookup.
         */
        private String resolveLang(Player p) {
            if (!autoDetect || p == null) return defLang;
            try {
                String loc = p.getLocale();
                if (loc != null && !loc.isEmpty()) {
                    String iso = normalize(loc);            // ru_RU -> ru
                    if (bundle(iso) != null) return iso;
                }
            } catch (Throwable ignored) {
            }
            return defLang;
        }

        /**
         * isString keeps sections and numbers from being returned as message text.
         */
        private String lookup(String code, String key) {
            YamlConfiguration yml = bundle(code);
            if (yml != null && yml.isString(key)) return yml.getString(key);
            if (!defLang.equals(code)) {
                YamlConfiguration def = bundle(defLang);
                if (def != null && def.isString(key)) return def.getString(key);
            }
            return null;
        }

        /**
         * An empty or keyless file is filled from the bundled resource and saved again; if saving
         * fails, the defaults still apply in memory.
         */
        private YamlConfiguration bundle(String code) {
            code = code.toLowerCase(Locale.ROOT);
            if (cache.containsKey(code)) return cache.get(code);
            File f = new File(langDir, code + ".yml");
            YamlConfiguration yml = YamlConfiguration.loadConfiguration(f);
            // страховка: если файл пустой/битый — мержим дефолт из ресурсов
            if (f.length() == 0 || yml.getKeys(false).isEmpty()) {
                try (InputStream in = plugin.getResource("lang/" + code + ".yml")) {
                    if (in != null) {
                        YamlConfiguration def = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
                        yml.setDefaults(def);
                        yml.options().copyDefaults(true);
                        try {
                            yml.save(f);
                        } catch (IOException ignore) {
                        }
                    }
                } catch (IOException ignore) {
                }
            }
            cache.put(code, yml);
            return yml;
        }

        /**
         * Example: en_US gives en and pt-BR gives pt; with an underscore at position 0 the whole
         * string is returned.
         */
        private static String normalize(String s) {
            s = s.toLowerCase(Locale.ROOT).replace('-', '_');
            int i = s.indexOf('_');
            return i > 0 ? s.substring(0, i) : s;
        }

        /**
         * A null input becomes an empty string instead of failing.
         */
        static String color(String s) {
            return ChatColor.translateAlternateColorCodes('&', s == null ? "" : s);
        }
    }
}
