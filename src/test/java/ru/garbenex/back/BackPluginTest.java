package ru.garbenex.back;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Runs the plugin in the stand-in server, loaded from plugin.yml, driven by console lines. */
class BackPluginTest {
    /**
     * A fresh folder for each test, used as the server's root, so no plugin files carry over
     * between tests.
     */
    @TempDir
    File dir;
    /**
     * Shared by every server a test builds, since restart never clears it; only run resets it.
     */
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private StandInServer server;

    /** Writes config.yml with the given key/value pairs over the jar's, then starts. */
    private void start(Object... settings) throws Exception {
        YamlConfiguration c = YamlConfiguration.loadConfiguration(new InputStreamReader(
                getClass().getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
        // Settings come in path and value pairs: start("warmupSeconds", 1, "combatBlockSeconds",
        // 0) sets two keys at i = 0 and i = 2, a dotted path such as lang.autoDetect lands in its
        // nested section, and an odd count throws on settings[i + 1].
        for (int i = 0; i < settings.length; i += 2) c.set((String) settings[i], settings[i + 1]);
        c.save(file("config.yml"));
        restart();
    }

    private void restart() throws Exception {
        // Stopping first lets the old plugin finish shutting down before a new one reads the same
        // folder, and because start also comes through here, each start drops everything the
        // plugin held in memory.
        if (server != null) server.run("stop");
        server = new StandInServer(dir, new PrintStream(buf, true, StandardCharsets.UTF_8));
        server.load(getClass().getClassLoader());
    }

    /** Runs console lines; returns what they printed. */
    private String run(String... lines) throws Exception {
        // Clearing first keeps earlier output, startup lines included, out of the result.
        buf.reset();
        for (String line : lines) server.run(line);
        return buf.toString(StandardCharsets.UTF_8);
    }

    private File file(String name) {
        return new File(dir, "plugins/BackOnDeath/" + name);
    }

    private static void has(String out, String... parts) {
        for (String p : parts) assertTrue(out.contains(p), "expected '" + p + "' in:\n" + out);
    }

    /** Steve dies at x y z and respawns at the spawn. */
    private void death(String xyz) throws Exception {
        run("join Steve", "move Steve " + xyz, "die Steve", "respawn Steve");
    }

    @Test
    void startAndStop() throws Exception {
        start();
        // Read straight from the buffer, because run would clear the startup line first.
        has(buf.toString(StandardCharsets.UTF_8), "[BackOnDeath] BackOnDeath enabled");
        assertTrue(file("lang/ru.yml").exists() && file("lang/en.yml").exists());
        has(run("join Steve", "cmd Steve back"), "You have no death point.");
        run("move Steve 5 64 5", "die Steve", "respawn Steve");
        // Deleting the file first shows that stop writes data.yml again, not only the death.
        file("data.yml").delete();
        run("stop");
        assertTrue(file("data.yml").exists());
    }

    @Test
    void deathPointSavedAtOnce() throws Exception {
        start();
        run("join Steve", "move Steve 5 64 7", "die Steve");
        has(Files.readString(file("data.yml").toPath()), "world: world", "x: 5.0", "z: 7.0", "ts: ");
    }

    @Test
    void respawnAnnounce() throws Exception {
        start();
        death("5 64 5");
        has(run("wait 0.5"), "You died.", "{click: /back} {hover: §f§aTeleport to the place of death}");
        run("click Steve");
        has(run("where Steve"), "Steve world 5.0 64.0 5.0");
        start("announceClickable", false);
        death("5 64 5");
        String out = run("wait 0.5");
        has(out, "You died.");
        assertFalse(out.contains("{click"), out);
        start("announceOnDeath", false);
        death("5 64 5");
        assertFalse(run("wait 0.5").contains("You died."));
    }

    @Test
    void backTeleportsAndUsesUpThePoint() throws Exception {
        start();
        death("5 64 5");
        has(run("cmd Steve back", "where Steve"), "You are back at your death point.", "Steve world 5.0 64.0 5.0");
        has(run("cmd Steve back"), "You have no death point.");
    }

    @Test
    void backRefusals() throws Exception {
        start("allowCrossWorld", false);
        run("world mining", "join Steve", "move Steve 5 64 5", "die Steve");
        has(run("cmd Steve back"), "Teleport failed.");
        run("respawn Steve", "move Steve 0 64 0 mining");
        has(run("cmd Steve back"), "You cannot return to another world.");
        run("perm Steve back.use false");
        has(run("cmd Steve back"), "You do not have permission.");
    }

    @Test
    void warmup() throws Exception {
        start("warmupSeconds", 1);
        death("5 64 5");
        has(run("cmd Steve back", "cmd Steve back"), "Teleporting in §61§e s.", "Teleport already in progress.");
        // This move goes to 0.5 64 0.5 with yaw 90 and pitch 30 and must not cancel the warmup,
        // while warmupCancels shows that a move to 0.7 64 0.5 does.
        run("move Steve 0.5 64 0.5 world 90 30", "wait 1.1");
        has(run("where Steve"), "Steve world 5.0 64.0 5.0");
    }

    @Test
    void warmupCancels() throws Exception {
        // With the combat block off, the damage below only cancels the warmup, and the later /back
        // is not refused as combat.
        start("warmupSeconds", 1, "combatBlockSeconds", 0);
        death("5 64 5");
        has(run("cmd Steve back", "move Steve 0.7 64 0.5"), "Teleport cancelled: you moved.");
        has(run("cmd Steve back", "damage Steve"), "Teleport cancelled: you took damage.");
        // Quitting during the warmup and letting the time run out must leave the point in place,
        // since the bypass request below still finds it.
        run("cmd Steve back", "quit Steve", "wait 1.1");
        run("join Steve", "perm Steve back.bypass.warmup true");
        has(run("cmd Steve back"), "You are back at your death point.");
    }

    @Test
    void combatBlock() throws Exception {
        start();
        death("5 64 5");
        // After 0.1 s the remaining combat time still prints as 10.
        has(run("damage Steve", "wait 0.1", "cmd Steve back"), "You are in combat. Wait §610§c s.");
        start("combatBlockSeconds", 1);
        death("5 64 5");
        has(run("damage mob Steve", "cmd Steve back"), "You are in combat.");
    }

    @Test
    void cooldown() throws Exception {
        start("cooldownSeconds", 5);
        death("5 64 5");
        run("cmd Steve back");
        death("5 64 5");
        has(run("wait 0.1", "cmd Steve back"), "/back is on cooldown. Wait §65§c s.");
        run("perm Steve back.bypass.cooldown true");
        has(run("cmd Steve back"), "You are back at your death point.");
    }

    @Test
    void reload() throws Exception {
        start();
        // The console is not a player, so /back is refused, and the reply comes in Russian.
        has(run("console back"), "[to console] Только игрок.");
        has(run("join Steve", "cmd Steve back reload"), "You do not have permission.");
        Files.writeString(file("config.yml").toPath(), "warmupSeconds: 1\n");
        has(run("console back reload"), "[to console] §aКонфигурация перезагружена.");
        death("5 64 5");
        has(run("cmd Steve back"), "Teleporting in");
    }

    @Test
    void tabCompletion() throws Exception {
        start();
        has(run("join Steve", "tab Steve back"), "[]");
        has(run("perm Steve back.admin true", "tab Steve back"), "[reload]");
    }

    @Test
    void languages() throws Exception {
        start();
        has(run("join Ivan ru_ru", "cmd Ivan back"), "[to Ivan] §7[§aBack§7]§r §cНет точки смерти.");
        has(run("join Steve", "cmd Steve back"), "[to Steve] §7[§aBack§7]§r §cYou have no death point.");
        start("lang.autoDetect", false);
        has(run("join Steve", "cmd Steve back"), "Нет точки смерти.");
    }

    @Test
    void restartKeepsDeathPoints() throws Exception {
        start();
        death("5 64 5");
        // The new instance holds nothing in memory, so only data.yml can carry the point across.
        restart();
        has(run("join Steve", "cmd Steve back", "where Steve"), "Steve world 5.0 64.0 5.0");
    }

    @Test
    void restartKeepsPointOfWorldNotLoadedAtStart() throws Exception {
        start("allowCrossWorld", false);
        // After the restart mining exists only once the world line runs. Alex's death before that
        // saves data while the point's world is unknown, and Steve's point must survive it.
        run("world mining", "join Steve", "move Steve 5 64 5 mining", "die Steve");
        restart();
        run("join Alex", "die Alex", "world mining", "join Steve", "move Steve 0 64 0 mining");
        has(run("cmd Steve back", "where Steve"), "Steve mining 5.0 64.0 5.0");
    }

    @Test
    void persistenceOff() throws Exception {
        start("persistBetweenRestarts", false);
        death("5 64 5");
        restart();
        has(run("join Steve", "cmd Steve back"), "You have no death point.");
        assertFalse(file("data.yml").exists());
    }

    @Test
    void safeSpot() throws Exception {
        start();
        death("5.3 64 5.7");
        has(run("cmd Steve back", "where Steve"), "Steve world 5.3 64.0 5.7");
        // Inside stone: the nearest column wins, and in it the lowest safe height.
        run("setblock world 4 60 4 AIR", "setblock world 4 61 4 AIR");
        death("5 60 5");
        has(run("cmd Steve back", "where Steve"), "Steve world 4.5 60.0 4.5");
        death("5 70 5");
        has(run("cmd Steve back", "where Steve"), "Steve world 4.5 64.0 4.5");
        // Without the floor rule, the mid-air point at y 70 is used as it is.
        start("search.floorRequired", false);
        death("5 70 5");
        has(run("cmd Steve back", "where Steve"), "Steve world 5.0 70.0 5.0");
    }

    @Test
    void expiry() throws Exception {
        start("deathTtlSeconds", 1);
        run("join Steve", "die Steve", "wait 1.1");
        has(run("respawn Steve"), "Your death point has expired.");
        death("5 64 5");
        has(run("wait 1.1", "cmd Steve back"), "Your death point has expired.");
    }

    @Test
    void refusalOrder() throws Exception {
        // The first /back completes after the warmup and starts the five-second cooldown, so the
        // next request meets both blocks. Combat is reported first, and the cooldown is reported
        // only once combat has lapsed.
        start("combatBlockSeconds", 1, "cooldownSeconds", 5, "warmupSeconds", 1);
        death("5 64 5");
        run("cmd Steve back", "wait 1.1");
        death("5 64 5");
        has(run("damage Steve", "cmd Steve back"), "You are in combat.");
        has(run("wait 1.1", "cmd Steve back"), "/back is on cooldown.");
    }

    @Test
    void languageFallback() throws Exception {
        start();
        // Both files are overwritten after start with no reload, yet the next messages already use
        // them: the prefix comes from en.yml, the text from ru.yml, and a key in neither prints as
        // its own name.
        Files.writeString(file("lang/en.yml").toPath(), "prefix: '> '\n");
        Files.writeString(file("lang/ru.yml").toPath(), "no_death: Нет точки\n");
        has(run("join Steve", "cmd Steve back"), "[to Steve] > Нет точки");
        has(run("perm Steve back.use false", "cmd Steve back"), "[to Steve] > §7no_permission");
    }

    @Test
    void editedLangFileKeepsEditAndGetsMissingKeys() throws Exception {
        // The file exists before the first start, so the plugin must keep the edited line, add the
        // keys it lacks and turn &a into the § colour code.
        file("lang").mkdirs();
        Files.writeString(file("lang/en.yml").toPath(), "teleported: '&aHome!'\n");
        start();
        has(Files.readString(file("lang/en.yml").toPath()), "teleported: '&aHome!'", "no_death:");
        death("5 64 5");
        has(run("cmd Steve back"), "§aHome!");
    }
}
