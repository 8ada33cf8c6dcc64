/*
 * Keeps one-way friend lists for players in a YAML file, ranks each friendship from 1 to 10, and
 * offers friend-only private messaging plus join notices. Commands arrive in onCommand, which
 * routes them to handler methods that read and change the shared friendData tree and write it to
 * disk after each change. The tree is keyed by player UUID, with a friends list, a levels map and
 * a names map under each UUID. Reply targets live only in memory in msgReplies. onEnable must load
 * the config and the data file before the listener and commands can use them.
 */
package com.yourname.friendz;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * FriendZ - A plugin for managing friend relationships between players
 * 
 * This plugin allows players to:
 * - Add/remove friends
 * - Set friendship levels (1-10)
 * - Send private messages to friends
 * - Be notified when friends join the server
 * 
 * All player data is stored in frienddata.yml
 */
public class FriendZ extends JavaPlugin implements Listener {

    /**
     * Backing file for friendData; set by loadFriendData and reused by every save.
     */
    private File friendDataFile;
    /**
     * In-memory YAML tree keyed by the owner's UUID string: "<uuid>.friends" is a list of friend
     * UUID strings, "<uuid>.levels.<friend>" an int level and "<uuid>.names.<friend>" the friend's
     * name as seen when they were added.
     */
    private FileConfiguration friendData;
    /**
     * Message prefix with '&' color codes already turned into section-sign codes, so it can be
     * concatenated straight into chat text.
     */
    private String prefix;
    /**
     * Maps a message recipient to the UUIDs of everyone who sent them a /msf, in send order; the
     * last entry is the reply target. It is never written to disk, so it starts empty on each
     * enable.
     */
    private Map<UUID, List<UUID>> msgReplies = new HashMap<>();
    /**
     * Read from "notify-friend-join" (default true); when false, onPlayerJoin returns at once.
     */
    private boolean notifyFriendJoin;
    /**
     * Cap on a player's friends list size from "max-friends" (default 100); friendz.bypasslimit
     * skips it.
     */
    private int maxFriends;

    /**
     * saveDefaultConfig runs before loadConfig so getConfig reads a file that exists.
     * loadFriendData runs before the listener and executors are registered, so friendData is
     * non-null by the time any event or command reaches this class.
     */
    @Override
    public void onEnable() {
        // Create config if it doesn't exist
        saveDefaultConfig();
        // Fills prefix, notifyFriendJoin and maxFriends from the config.
        loadConfig();
        // Must precede registration; every handler dereferences friendData.
        loadFriendData();
        
        // Register event listener
        getServer().getPluginManager().registerEvents(this, this);
        
        // Register commands
        getCommand("friend").setExecutor(this);
        // All three commands share this class as executor; onCommand tells them apart by
        // command.getName().
        getCommand("msf").setExecutor(this);
        getCommand("friendz").setExecutor(this);
        
        // Printed only once every earlier step has run.
        getLogger().info("FriendZ has been enabled!");
    }

    /**
     * Writes any unsaved in-memory data on shutdown or reload of the plugin.
     */
    @Override
    public void onDisable() {
        // Save data when plugin is disabled
        saveFriendData();
        // Logged whether or not the save succeeded; saveFriendData reports failures itself.
        getLogger().info("FriendZ has been disabled!");
    }

    /**
     * Load and process the configuration file
     */
    private void loadConfig() {
        // getConfig returns the cached config, so after reloadConfig this re-reads the fresh
        // values.
        FileConfiguration config = getConfig();
        // Turns '&' codes into chat color codes, e.g. "&b[FriendZ] &r" becomes aqua text followed
        // by a reset.
        prefix = ChatColor.translateAlternateColorCodes('&', 
            config.getString("prefix", "&b[FriendZ] &r"));
        // Both defaults apply when the key is missing from config.yml.
        notifyFriendJoin = config.getBoolean("notify-friend-join", true);
        // A missing key falls back to 100 friends.
        maxFriends = config.getInt("max-friends", 100);
    }

    /**
     * Load friend data from frienddata.yml
     */
    private void loadFriendData() {
        // Points at frienddata.yml in the plugin's data folder.
        friendDataFile = new File(getDataFolder(), "frienddata.yml");
        
        // Only on first run is the bundled template copied; an existing file is never replaced.
        if (!friendDataFile.exists()) {
            // Creates the data folder so the copy has a place to land.
            friendDataFile.getParentFile().mkdirs();
            // The false flag tells Bukkit not to overwrite a file that is already there.
            saveResource("frienddata.yml", false);
        }
        
        // Replaces the whole in-memory tree, so anything not saved before this call is lost.
        friendData = YamlConfiguration.loadConfiguration(friendDataFile);
    }
    
    /**
     * Save friend data to frienddata.yml
     */
    private void saveFriendData() {
        // Writes the full tree each time; callers save right after each change.
        try {
            friendData.save(friendDataFile);
        } catch (IOException e) {
            // The error is logged and swallowed, so callers go on and the in-memory data stays as
            // it was.
            getLogger().severe("Could not save friend data!");
            // Stack trace goes to standard error for diagnosis.
            e.printStackTrace();
        }
    }
    
    /**
     * Handle player join events to notify friends
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Global switch from config; no notices at all when off.
        if (!notifyFriendJoin) {
            return;
        }
        
        // The joining player is already in the online list when this event fires, hence the skip
        // below.
        Player joiningPlayer = event.getPlayer();
        // UUID is the key into friendData, not the name.
        UUID joiningPlayerUUID = joiningPlayer.getUniqueId();
        
        // Notify all online players who have this player as a friend
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            // Skips the joining player so no one is told about their own login.
            if (onlinePlayer.equals(joiningPlayer)) {
                // Moves on to the next online player.
                continue;
            }
            
            // Key for the online player's own friends list.
            UUID onlineUUID = onlinePlayer.getUniqueId();
            // Only the online player's list is checked, so a notice goes out when they listed the
            // joiner, whatever the joiner's own list says.
            if (areFriends(onlineUUID, joiningPlayerUUID)) {
                // Level comes from the online player's side, e.g. level 8 gives LIGHT_PURPLE.
                int level = getFriendshipLevel(onlineUUID, joiningPlayerUUID);
                // The same color is used in both messages below.
                ChatColor levelColor = getFriendshipLevelColor(level);
                
                // Tells the player who listed the joiner.
                onlinePlayer.sendMessage(prefix + ChatColor.GREEN + "Your friend " + 
                    levelColor + joiningPlayer.getName() + ChatColor.GREEN + " just logged in!");
                
                // Also notify the joining player about their online friends
                joiningPlayer.sendMessage(prefix + ChatColor.GREEN + "Your friend " + 
                    levelColor + onlinePlayer.getName() + ChatColor.GREEN + " is currently online!");
            }
        }
    }
    
    /**
     * Check if two players are friends
     */
    private boolean areFriends(UUID player1, UUID player2) {
        // getStringList yields an empty list for an unknown player, so strangers are simply not
        // friends.
        List<String> player1Friends = friendData.getStringList(player1.toString() + ".friends");
        // Matches on the UUID's string form, the same form handleAddFriend stores.
        return player1Friends.contains(player2.toString());
    }
    
    /**
     * Get the friendship level between two players (1-10)
     */
    private int getFriendshipLevel(UUID player1, UUID player2) {
        // Reads player1's level for player2, falling back to 1 when no level is stored.
        return friendData.getInt(player1.toString() + ".levels." + player2.toString(), 1);
    }
    
    /**
     * Get chat color based on friendship level
     */
    private ChatColor getFriendshipLevelColor(int level) {
        // Checked from the highest band down so each level hits its first matching band.
        if (level >= 10) {
            // Top band, level 10 or higher.
            return ChatColor.GOLD;
        } else if (level >= 7) {
            // Levels 7 to 9.
            return ChatColor.LIGHT_PURPLE;
        } else if (level >= 4) {
            // Levels 4 to 6.
            return ChatColor.AQUA;
        } else {
            // Levels 3 and below.
            return ChatColor.GREEN;
        }
    }
    
    /**
     * Handle all commands for the plugin
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks are refused since every handler needs a Player UUID.
        if (!(sender instanceof Player)) {
            // Reports the refusal to the sender.
            sender.sendMessage(prefix + ChatColor.RED + "This command can only be used by players.");
            // True so Bukkit does not print the usage text as well.
            return true;
        }
        
        // Safe after the instanceof check above.
        Player player = (Player) sender;
        
        // Handle /friend command
        if (command.getName().equalsIgnoreCase("friend")) {
            // Bare /friend shows help.
            if (args.length == 0) {
                // Lists every subcommand.
                sendHelpMessage(player);
                // Help counts as handled.
                return true;
            }
            
            // Lower-cased so "ADD" and "add" reach the same case.
            String subCommand = args[0].toLowerCase();
            
            switch (subCommand) {
                // Needs a target name as the second argument.
                case "add":
                    // Less than two arguments means no target was given.
                    if (args.length < 2) {
                        // Shows the expected syntax.
                        player.sendMessage(prefix + ChatColor.RED + "Usage: /friend add <player>");
                        // Handled, so no plugin.yml usage.
                        return true;
                    }
                    // Only args[1] is used; more words are ignored.
                    return handleAddFriend(player, args[1]);
                    
                // Needs a target name.
                case "remove":
                    // Missing target name.
                    if (args.length < 2) {
                        // Shows the expected syntax.
                        player.sendMessage(prefix + ChatColor.RED + "Usage: /friend remove <player>");
                        // Handled.
                        return true;
                    }
                    // Extra arguments are ignored.
                    return handleRemoveFriend(player, args[1]);
                    
                // Page argument is optional.
                case "list":
                    // Default page "1"; a non-numeric page is handled inside handleListFriends.
                    return handleListFriends(player, args.length > 1 ? args[1] : "1");
                    
                // Needs both a name and a level.
                case "rank":
                    // Fewer than three arguments means the name or level is missing.
                    if (args.length < 3) {
                        // Shows the expected syntax.
                        player.sendMessage(prefix + ChatColor.RED + "Usage: /friend rank <player> <level>");
                        // Handled.
                        return true;
                    }
                    // Passed as raw strings; parsing and clamping happen in the handler.
                    return handleRankFriend(player, args[1], args[2]);
                    
                // Any unknown subcommand.
                default:
                    // Falls back to the help list.
                    sendHelpMessage(player);
                    // Handled.
                    return true;
            }
        }
        
        // Handle /msf command
        if (command.getName().equalsIgnoreCase("msf")) {
            // Needs a target and at least one word of message.
            if (args.length < 2) {
                // Shows the expected syntax.
                player.sendMessage(prefix + ChatColor.RED + "Usage: /msf <player> <message>");
                // Handled.
                return true;
            }
            
            // A target of "r" switches handleMessageFriend to reply mode.
            String targetName = args[0];
            // Rebuilds the message from the words after the target.
            StringBuilder message = new StringBuilder();
            // Starts at 1 to skip the target name.
            for (int i = 1; i < args.length; i++) {
                // For [Steve, hi, there] this builds "hi there " and trim removes the trailing
                // space.
                message.append(args[i]).append(" ");
            }
            
            // The handler decides who gets the message.
            return handleMessageFriend(player, targetName, message.toString().trim());
        }
        
        // Handle /friendz command
        if (command.getName().equalsIgnoreCase("friendz")) {
            // Bare /friendz prints plugin info instead of running a subcommand.
            if (args.length == 0) {
                // Info header.
                player.sendMessage(ChatColor.AQUA + "===== FriendZ Plugin =====");
                // Version comes from the plugin description.
                player.sendMessage(ChatColor.GREEN + "Version: " + getDescription().getVersion());
                // Lists the player commands.
                player.sendMessage(ChatColor.GREEN + "Commands: /friend, /msf");
                // Points to the help list.
                player.sendMessage(ChatColor.GREEN + "Type '/friend' for command help");
                // Handled.
                return true;
            }
            
            // Without friendz.admin or with another argument this falls through to return false,
            // and Bukkit then shows the command's usage text.
            if (args[0].equalsIgnoreCase("reload") && player.hasPermission("friendz.admin")) {
                // Re-reads config.yml from disk before loadConfig copies its values into the
                // fields.
                reloadConfig();
                // Copies the new values into prefix, notifyFriendJoin and maxFriends.
                loadConfig();
                // Saving before reloading writes in-memory changes to disk first, so
                // loadFriendData does not discard them.
                saveFriendData();
                // Reads the data file back into friendData.
                loadFriendData();
                // Confirms the reload to the admin.
                player.sendMessage(prefix + ChatColor.GREEN + "FriendZ configuration reloaded!");
                // Handled.
                return true;
            }
        }
        
        // Reached only by an unhandled /friendz argument.
        return false;
    }
    
    /**
     * Handle adding a new friend
     */
    private boolean handleAddFriend(Player player, String targetName) {
        // Key for the sender's section of the data.
        UUID playerUUID = player.getUniqueId();
        
        // Get current friends list
        List<String> currentFriends = friendData.getStringList(playerUUID.toString() + ".friends");
        
        // Check if player has reached max friends limit
        if (currentFriends.size() >= maxFriends && !player.hasPermission("friendz.bypasslimit")) {
            // Tells the player the configured cap.
            player.sendMessage(prefix + ChatColor.RED + "You've reached the maximum number of friends (" 
                + maxFriends + ").");
            // Handled.
            return true;
        }
        
        // Find the target player
        UUID targetUUID = null;
        // Holds the name as Bukkit reports it, used in messages and the names map.
        String exactName = null;
        
        // First, try online players
        Player targetPlayer = Bukkit.getPlayer(targetName);
        // Online players are tried before the slower scan of every known offline player.
        if (targetPlayer != null) {
            // UUID of the online match.
            targetUUID = targetPlayer.getUniqueId();
            // Exact name of the online match.
            exactName = targetPlayer.getName();
        } else {
            // Try offline players
            for (OfflinePlayer offPlayer : Bukkit.getOfflinePlayers()) {
                // Offline entries may have a null name, so that is checked before the
                // case-insensitive compare.
                if (offPlayer.getName() != null && offPlayer.getName().equalsIgnoreCase(targetName)) {
                    // First match wins.
                    targetUUID = offPlayer.getUniqueId();
                    // Name as Bukkit reports it.
                    exactName = offPlayer.getName();
                    // Stops the scan at the first match.
                    break;
                }
            }
        }
        
        // No online or offline player matched the name.
        if (targetUUID == null) {
            // Reports the failed lookup.
            player.sendMessage(prefix + ChatColor.RED + "Player not found.");
            // Handled.
            return true;
        }
        
        // Don't allow adding self as friend
        if (targetUUID.equals(playerUUID)) {
            // Refuses adding yourself.
            player.sendMessage(prefix + ChatColor.RED + "You cannot add yourself as a friend.");
            // Handled.
            return true;
        }
        
        // Check if already friends
        if (currentFriends.contains(targetUUID.toString())) {
            // A repeat add is refused, so the list holds no duplicates.
            player.sendMessage(prefix + ChatColor.YELLOW + "You are already friends with " + exactName + ".");
            // Handled.
            return true;
        }
        
        // Add to friends list
        currentFriends.add(targetUUID.toString());
        // getStringList returns a list detached from the tree, so it must be set back for the
        // change to stick.
        friendData.set(playerUUID.toString() + ".friends", currentFriends);
        
        // Set default friendship level
        friendData.set(playerUUID.toString() + ".levels." + targetUUID.toString(), 1);
        
        // Store the name for later reference
        if (friendData.getString(playerUUID.toString() + ".names." + targetUUID.toString()) == null) {
            // Written only if no name is stored yet, so a name kept from an earlier add stays as
            // it was.
            friendData.set(playerUUID.toString() + ".names." + targetUUID.toString(), exactName);
        }
        
        // Persisted at once so a crash does not lose the add.
        saveFriendData();
        // Confirms the add to the sender.
        player.sendMessage(prefix + ChatColor.GREEN + "You are now friends with " + 
            ChatColor.AQUA + exactName + ChatColor.GREEN + "!");
        
        // Notify the target if they're online
        if (targetPlayer != null && targetPlayer.isOnline()) {
            // Only an online target gets the notice; targetPlayer is null on the offline path.
            targetPlayer.sendMessage(prefix + ChatColor.AQUA + player.getName() + 
                ChatColor.GREEN + " has added you as a friend!");
        }
        
        // Handled.
        return true;
    }
    
    /**
     * Handle removing a friend
     */
    private boolean handleRemoveFriend(Player player, String targetName) {
        // Key for the sender's section.
        UUID playerUUID = player.getUniqueId();
        
        // Get current friends list
        List<String> currentFriends = friendData.getStringList(playerUUID.toString() + ".friends");
        
        // Find the friend by name
        UUID targetUUID = null;
        // Name used in the confirmation message.
        String exactName = null;
        
        // First check stored names (case insensitive)
        for (String friendUUID : currentFriends) {
            // Stored names let a player remove a friend even after that friend changed their name.
            String storedName = friendData.getString(playerUUID.toString() + ".names." + friendUUID);
            // Case-insensitive match on the stored name.
            if (storedName != null && storedName.equalsIgnoreCase(targetName)) {
                // Stored keys are UUID strings, so this parses them back.
                targetUUID = UUID.fromString(friendUUID);
                // Uses the stored name for messages.
                exactName = storedName;
                // First match wins.
                break;
            }
        }
        
        // If not found by name, check if it's an online player
        if (targetUUID == null) {
            // Online lookup runs only when no stored name matched.
            Player targetPlayer = Bukkit.getPlayer(targetName);
            // Found online.
            if (targetPlayer != null) {
                // UUID of the online match.
                targetUUID = targetPlayer.getUniqueId();
                // Name of the online match.
                exactName = targetPlayer.getName();
            } else {
                // Try offline players
                for (OfflinePlayer offPlayer : Bukkit.getOfflinePlayers()) {
                    // Null names on offline entries are skipped.
                    if (offPlayer.getName() != null && offPlayer.getName().equalsIgnoreCase(targetName)) {
                        // First offline match wins.
                        targetUUID = offPlayer.getUniqueId();
                        // Name as Bukkit reports it.
                        exactName = offPlayer.getName();
                        // Stops the scan.
                        break;
                    }
                }
            }
        }
        
        // Name matched nobody at all.
        if (targetUUID == null) {
            // Reports the failed lookup.
            player.sendMessage(prefix + ChatColor.RED + "Friend not found.");
            // Handled.
            return true;
        }
        
        // A known player who is not in the sender's list is refused here.
        if (!currentFriends.contains(targetUUID.toString())) {
            // Uses the name as typed.
            player.sendMessage(prefix + ChatColor.RED + "You are not friends with " + targetName + ".");
            // Handled.
            return true;
        }
        
        // Remove friend
        currentFriends.remove(targetUUID.toString());
        // Written back because the list from getStringList is a separate copy.
        friendData.set(playerUUID.toString() + ".friends", currentFriends);
        
        // Remove level data
        friendData.set(playerUUID.toString() + ".levels." + targetUUID.toString(), null);
        
        // Persisted before any message is sent.
        saveFriendData();
        // Confirms the removal.
        player.sendMessage(prefix + ChatColor.YELLOW + "You are no longer friends with " + 
            ChatColor.AQUA + exactName + ChatColor.YELLOW + ".");
        
        // Notify target if online
        Player targetPlayer = Bukkit.getPlayer(targetUUID);
        // Looked up by UUID, since the name path may have found the target offline.
        if (targetPlayer != null && targetPlayer.isOnline()) {
            // Only an online target is told.
            targetPlayer.sendMessage(prefix + ChatColor.AQUA + player.getName() + 
                ChatColor.YELLOW + " has removed you from their friends list.");
        }
        
        // Handled.
        return true;
    }
    
    /**
     * Handle listing friends with pagination and online status
     */
    private boolean handleListFriends(Player player, String pageStr) {
        // Key for the sender's section.
        UUID playerUUID = player.getUniqueId();
        
        // Get current friends list
        List<String> currentFriends = friendData.getStringList(playerUUID.toString() + ".friends");
        
        // Returns early so the page math never divides into zero pages.
        if (currentFriends.isEmpty()) {
            // Tells the player the list is empty.
            player.sendMessage(prefix + ChatColor.YELLOW + "You don't have any friends added yet.");
            // Handled.
            return true;
        }
        
        // Parse page number
        int page;
        try {
            // Non-numeric input falls back to page 1 in the catch below.
            page = Integer.parseInt(pageStr);
            // Zero and negative pages become page 1.
            if (page < 1) page = 1;
        } catch (NumberFormatException e) {
            // Bad input shows the first page.
            page = 1;
        }
        
        // Pagination settings
        int friendsPerPage = 8;
        // For 19 friends: ceil(19 / 8.0) = 3 pages.
        int totalPages = (int) Math.ceil((double) currentFriends.size() / friendsPerPage);
        
        // Too high a page shows the last one, e.g. page 5 of 3 becomes 3.
        if (page > totalPages) {
            // Clamped to the last page.
            page = totalPages;
        }
        
        // For page 3: start (3 - 1) * 8 = 16.
        int startIndex = (page - 1) * friendsPerPage;
        // For page 3 of 19 friends: end min(24, 19) = 19, so entries 16 to 18 show.
        int endIndex = Math.min(startIndex + friendsPerPage, currentFriends.size());
        
        // Header uses the clamped page number.
        player.sendMessage(ChatColor.AQUA + "===== Your Friends (Page " + page + "/" + totalPages + ") =====");
        
        // Sort friends by friendship level (highest first)
        // Create a temporary map to hold level data for sorting
        Map<String, Integer> friendLevels = new HashMap<>();
        // Reads each level once so the comparator does not hit the tree on every compare.
        for (String friendUUID : currentFriends) {
            // Missing levels count as 1.
            int level = friendData.getInt(playerUUID.toString() + ".levels." + friendUUID, 1);
            // Key is the friend's UUID string.
            friendLevels.put(friendUUID, level);
        }
        
        // Create a sortable list and sort it
        List<String> sortedFriends = currentFriends.stream()
            .sorted(Comparator.comparing(friendLevels::get).reversed())
            .collect(Collectors.toList());
        
        // Display friends for current page
        for (int i = startIndex; i < endIndex; i++) {
            // Index into the sorted list, not the stored one.
            String friendUUID = sortedFriends.get(i);
            // Get the level from our map instead of from file again
            int level = friendLevels.get(friendUUID);
            // Falls back to "Unknown" when no name was stored for this friend.
            String name = friendData.getString(playerUUID.toString() + ".names." + friendUUID, "Unknown");
            
            // Check if friend is online
            boolean isOnline = Bukkit.getPlayer(UUID.fromString(friendUUID)) != null;
            // Green for online, red for offline.
            ChatColor statusColor = isOnline ? ChatColor.GREEN : ChatColor.RED;
            // Status word that goes with the color.
            String status = isOnline ? "Online" : "Offline";
            
            // Build stars based on level
            String levelStars = "";
            // Filled stars, capped at 10; level 7 gives 7.
            for (int j = 0; j < Math.min(level, 10); j++) {
                // One filled star per level.
                levelStars += "★";
            }
            // Hollow stars pad to 10 in all; level 7 adds 3, level 1 adds 9.
            for (int j = level; j < 10; j++) {
                // One hollow star per missing level.
                levelStars += "☆";
            }
            
            // Name and stars share the level color.
            player.sendMessage(ChatColor.GRAY + "• " + 
                getFriendshipLevelColor(level) + name + 
                ChatColor.GRAY + " [" + statusColor + status + ChatColor.GRAY + "] " +
                getFriendshipLevelColor(level) + levelStars +
                ChatColor.GRAY + " (Level " + level + ")");
        }
        
        // The hint is shown only when there is more than one page.
        if (totalPages > 1) {
            // Tells how to see other pages.
            player.sendMessage(ChatColor.YELLOW + "Use '/friend list <page>' to see more friends.");
        }
        
        // Handled.
        return true;
    }
    
    /**
     * Handle setting a friendship level
     */
    private boolean handleRankFriend(Player player, String targetName, String levelStr) {
        // Key for the sender's section.
        UUID playerUUID = player.getUniqueId();
        
        // Get current friends list
        List<String> currentFriends = friendData.getStringList(playerUUID.toString() + ".friends");
        
        // Find the friend by name
        UUID targetUUID = null;
        // Name used in the confirmation message.
        String exactName = null;
        
        // First check stored names (case insensitive)
        for (String friendUUID : currentFriends) {
            // Stored names are tried first, as in removal.
            String storedName = friendData.getString(playerUUID.toString() + ".names." + friendUUID);
            // Case-insensitive stored-name match.
            if (storedName != null && storedName.equalsIgnoreCase(targetName)) {
                // Parses the stored UUID string.
                targetUUID = UUID.fromString(friendUUID);
                // Stored name for messages.
                exactName = storedName;
                // First match wins.
                break;
            }
        }
        
        // If not found, try online players
        if (targetUUID == null) {
            // Online lookup runs only when no stored name matched.
            Player targetPlayer = Bukkit.getPlayer(targetName);
            // Unlike removal, a non-friend match is dropped here, so it ends as "Friend not
            // found".
            if (targetPlayer != null && currentFriends.contains(targetPlayer.getUniqueId().toString())) {
                // UUID of the online friend.
                targetUUID = targetPlayer.getUniqueId();
                // Name of the online friend.
                exactName = targetPlayer.getName();
            } else {
                // Try offline players
                for (OfflinePlayer offPlayer : Bukkit.getOfflinePlayers()) {
                    // Offline match must also be a friend.
                    if (offPlayer.getName() != null && offPlayer.getName().equalsIgnoreCase(targetName) && 
                        currentFriends.contains(offPlayer.getUniqueId().toString())) {
                        // UUID of the offline friend.
                        targetUUID = offPlayer.getUniqueId();
                        // Name as Bukkit reports it.
                        exactName = offPlayer.getName();
                        // Stops the scan.
                        break;
                    }
                }
            }
        }
        
        // No friend matched the name.
        if (targetUUID == null) {
            // Reports the failed lookup.
            player.sendMessage(prefix + ChatColor.RED + "Friend not found.");
            // Handled.
            return true;
        }
        
        // Parse level
        int level;
        // The friend is found before the level is parsed, so a bad level with an unknown name
        // reports "Friend not found".
        try {
            // Parses the requested level.
            level = Integer.parseInt(levelStr);
            // Clamps low: "0" becomes 1.
            if (level < 1) level = 1;
            // Clamps high: "15" becomes 10.
            if (level > 10) level = 10;
        } catch (NumberFormatException e) {
            // Only non-numeric input is refused; out-of-range numbers were clamped above.
            player.sendMessage(prefix + ChatColor.RED + "Level must be a number between 1-10.");
            // Handled.
            return true;
        }
        
        // Set level
        friendData.set(playerUUID.toString() + ".levels." + targetUUID.toString(), level);
        // Persisted at once.
        saveFriendData();
        
        // Color from the new level.
        ChatColor levelColor = getFriendshipLevelColor(level);
        // Confirms the new level.
        player.sendMessage(prefix + ChatColor.GREEN + "You've set your friendship level with " + 
            levelColor + exactName + ChatColor.GREEN + " to " + levelColor + level + 
            ChatColor.GREEN + ".");
        
        // Handled.
        return true;
    }
    
    /**
     * Handle sending a private message to a friend
     */
    private boolean handleMessageFriend(Player player, String targetName, String message) {
        // Key for the sender's section.
        UUID playerUUID = player.getUniqueId();
        
        // Get current friends list
        List<String> currentFriends = friendData.getStringList(playerUUID.toString() + ".friends");
        
        // Handle /msf r for replying
        Player targetPlayer = null;
        // "r" selects reply mode instead of a name lookup.
        if (targetName.equalsIgnoreCase("r")) {
            // List of senders who messaged this player.
            List<UUID> replyTargets = msgReplies.get(playerUUID);
            // Nothing to reply to yet in this session.
            if (replyTargets == null || replyTargets.isEmpty()) {
                // Reports there is no one to reply to.
                player.sendMessage(prefix + ChatColor.RED + "You have no one to reply to.");
                // Handled.
                return true;
            }
            
            // Get the last person who messaged them
            UUID lastMessageUUID = replyTargets.get(replyTargets.size() - 1);
            // Most recent sender, resolved to an online player.
            targetPlayer = Bukkit.getPlayer(lastMessageUUID);
            
            // The reply target has to be online.
            if (targetPlayer == null || !targetPlayer.isOnline()) {
                // Reports that the reply target is offline.
                player.sendMessage(prefix + ChatColor.RED + "The player you last messaged is no longer online.");
                // Handled.
                return true;
            }
        } else {
            // Find online player by name
            targetPlayer = Bukkit.getPlayer(targetName);
            
            // If not found directly, check friends by stored name
            if (targetPlayer == null) {
                // Stored names let a friend be messaged by the name kept when they were added.
                for (String friendUUID : currentFriends) {
                    // Name kept for this friend.
                    String storedName = friendData.getString(playerUUID.toString() + ".names." + friendUUID);
                    // Case-insensitive stored-name match.
                    if (storedName != null && storedName.equalsIgnoreCase(targetName)) {
                        // The stored UUID is resolved to an online player.
                        Player possibleTarget = Bukkit.getPlayer(UUID.fromString(friendUUID));
                        // Only an online match is used.
                        if (possibleTarget != null && possibleTarget.isOnline()) {
                            // Online friend found.
                            targetPlayer = possibleTarget;
                            // First online match wins.
                            break;
                        }
                    }
                }
            }
        }
        
        // Neither lookup found an online player.
        if (targetPlayer == null) {
            // Reports the failed lookup.
            player.sendMessage(prefix + ChatColor.RED + "Player not found or not online.");
            // Handled.
            return true;
        }
        
        // UUID of the resolved recipient.
        UUID targetUUID = targetPlayer.getUniqueId();
        
        // Check if they're friends
        if (!currentFriends.contains(targetUUID.toString())) {
            // Applies in reply mode too, so replying to a non-friend is refused.
            player.sendMessage(prefix + ChatColor.RED + "You can only message your friends. Add them first with '/friend add " + targetPlayer.getName() + "'");
            // Handled.
            return true;
        }
        
        // Get level for coloring messages
        int level = getFriendshipLevel(playerUUID, targetUUID);
        // Same color in both messages.
        ChatColor levelColor = getFriendshipLevelColor(level);
        
        // Send messages
        player.sendMessage(ChatColor.GRAY + "[" + ChatColor.AQUA + "You" + ChatColor.GRAY + " → " + 
            levelColor + targetPlayer.getName() + ChatColor.GRAY + "] " + ChatColor.WHITE + message);
            
        // The recipient sees the sender's name in the sender's level color.
        targetPlayer.sendMessage(ChatColor.GRAY + "[" + levelColor + player.getName() + 
            ChatColor.GRAY + " → " + ChatColor.AQUA + "You" + ChatColor.GRAY + "] " + ChatColor.WHITE + message);
        
        // Store the sender for potential replies
        List<UUID> playerReplies = msgReplies.computeIfAbsent(targetUUID, k -> new ArrayList<>());
        // Appended, so the newest sender is always last.
        playerReplies.add(playerUUID);
        
        // Handled.
        return true;
    }
    
    /**
     * Send help message for friend commands
     */
    private void sendHelpMessage(Player player) {
        // Help header.
        player.sendMessage(ChatColor.AQUA + "===== FriendZ Commands =====");
        // Add command.
        player.sendMessage(ChatColor.GREEN + "/friend add <player>" + ChatColor.GRAY + " - Add a friend");
        // Remove command.
        player.sendMessage(ChatColor.GREEN + "/friend remove <player>" + ChatColor.GRAY + " - Remove a friend");
        // List command.
        player.sendMessage(ChatColor.GREEN + "/friend list [page]" + ChatColor.GRAY + " - List your friends");
        // Rank command.
        player.sendMessage(ChatColor.GREEN + "/friend rank <player> <1-10>" + ChatColor.GRAY + " - Set friendship level");
        // Message command.
        player.sendMessage(ChatColor.GREEN + "/msf <player> <message>" + ChatColor.GRAY + " - Message a friend");
        // Reply command.
        player.sendMessage(ChatColor.GREEN + "/msf r <message>" + ChatColor.GRAY + " - Reply to last message");
        
        // Same permission onCommand requires for reload.
        if (player.hasPermission("friendz.admin")) {
            // Shown only to admins.
            player.sendMessage(ChatColor.GREEN + "/friendz reload" + ChatColor.GRAY + " - Reload the plugin");
        }
    }
}
