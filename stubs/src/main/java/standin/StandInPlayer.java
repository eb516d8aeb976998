// Stand-in for a server's player: its messages go to the server's output.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;

public class StandInPlayer implements Player {
    private final StandInServer server;
    final String name;
    // As on an offline-mode server, so it is the same after a restart.
    private final UUID id;
    final Map<String, Boolean> perms = new HashMap<>();
    String locale;
    Location location;
    boolean online, dead;
    String click;

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location to, TeleportCause cause) {
        if (dead) return false;
        location = to.clone();
        return true;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public String getLocale() {
        return locale;
    }

    @Override
    public void sendMessage(String message) {
        server.say(name, message);
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean set = perms.get(node);
        // Players here are not operators, so only a default of true grants.
        return set != null ? set : "true".equals(server.permissionDefaults.get(node));
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent c) {
                // Instead of sending a chat component, this prints the component's legacy text.
                // When the component has a click action, it also prints the click value and the
                // first hover text in braces, and keeps the click value in click.
                String text = c.toLegacyText();
                if (c.getClickEvent() != null) {
                    click = c.getClickEvent().getValue();
                    HoverEvent h = c.getHoverEvent();
                    Object hover = h == null ? "" : ((Text) h.getContents().get(0)).getValue();
                    if (hover instanceof BaseComponent[]) hover = BaseComponent.toLegacyText((BaseComponent[]) hover);
                    text += " {click: " + click + "} {hover: " + hover + "}";
                }
                server.say(name, text);
            }
        };
    }
}
