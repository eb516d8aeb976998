// Stand-in for the Bukkit API: only the members that are used.
package org.bukkit.entity;

import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;

public interface Player extends Entity, CommandSender {
    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location, TeleportCause cause);

    boolean isOnline();

    String getLocale();

    Spigot spigot();

    class Spigot {
        public void sendMessage(BaseComponent component) {
            throw new UnsupportedOperationException();
        }
    }
}
