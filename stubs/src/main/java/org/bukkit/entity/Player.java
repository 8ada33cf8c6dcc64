// Stand-in for the Bukkit API: a player on the stand-in server; what they receive is printed as "[NAME] message".
package org.bukkit.entity;

import java.io.PrintStream;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class Player extends OfflinePlayer implements CommandSender {

    /** Set by the stand-in server on join, quit and op. */
    public boolean online;
    public boolean op;
    private final PrintStream out;

    public Player(String name, PrintStream out) {
        super(name);
        this.out = out;
    }

    @Override
    public void sendMessage(String message) {
        out.println("[" + getName() + "] " + message);
    }

    /** FriendZ's permissions are for ops only. */
    public boolean hasPermission(String permission) {
        // Ignores the permission; Bukkit weighs defaults and grants too.
        return op;
    }

    public boolean isOnline() {
        return online;
    }
}
