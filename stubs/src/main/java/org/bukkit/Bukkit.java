// Stand-in for the Bukkit API: the static view of the running stand-in server's players.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;

public final class Bukkit {

    static Server server;

    private Bukkit() {
    }

    /** An online player by name, ignoring case, or null. */
    public static Player getPlayer(String name) {
        // Exact name only here; Bukkit also accepts a name prefix.
        Player player = server.players.get(name.toLowerCase());
        return player != null && player.isOnline() ? player : null;
    }

    /** An online player by UUID, or null. */
    public static Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.players.values().stream().filter(Player::isOnline).collect(Collectors.toList());
    }

    /** Every player who has joined since the server started. */
    public static OfflinePlayer[] getOfflinePlayers() {
        return server.players.values().toArray(new OfflinePlayer[0]);
    }
}
