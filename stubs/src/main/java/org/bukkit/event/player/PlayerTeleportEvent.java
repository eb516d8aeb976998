// Stand-in for the Bukkit API: only the members that are used.
package org.bukkit.event.player;

public class PlayerTeleportEvent {
    public enum TeleportCause {
        COMMAND
    }
}
