/*
 * Drives FriendZ end to end: each test may write a config.yml into a temporary plugins folder,
 * starts a Server that loads and enables the plugin from target/classes, feeds it typed lines, and
 * checks the text that players and the console received. All output goes into one shared buffer,
 * which is emptied whenever a server starts, so a test that plays twice checks only the latest
 * run. Files in the plugins folder stay for the whole test method, which lets a test restart the
 * server and see what was saved.
 */
package com.yourname.friendz;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test types lines into the stand-in server, which loads FriendZ from target/classes by its plugin.yml. */
class FriendZTest {

    /**
     * JUnit makes a fresh folder for each test and serves it as the server's plugins folder, so
     * FriendZ keeps its files in FriendZ under it.
     */
    @TempDir
    File plugins;

    /**
     * Every message is printed here as "[Name] message" or "[Console] message", by whichever
     * server the test started last.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** Starts the server, which enables FriendZ. */
    private Server start() throws Exception {
        // Emptied here rather than in type, so a server started earlier in the same test cannot
        // leave lines that satisfy a later check.
        out.reset();
        return new Server(plugins, new PrintStream(out, true, UTF_8), new File("target/classes"));
    }

    /** Types the lines, stops the server, and gives what the players and the console received. */
    private String type(Server server, String... lines) throws Exception {
        // Server.run reads until the input ends, then calls onDisable on each plug-in, so each
        // call ends that server and another run needs a new start.
        server.run(new BufferedReader(new StringReader(String.join("\n", lines))));
        return out.toString(UTF_8);
    }

    private String play(String... lines) throws Exception {
        return type(start(), lines);
    }

    /**
     * saveDefaultConfig keeps a config.yml that already exists, so the file written here wins over
     * the defaults when it is in place before the plug-in reads it.
     */
    private void config(String yaml) throws Exception {
        Path file = plugins.toPath().resolve("FriendZ/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, yaml);
    }

    private static void assertSays(String out, String... messages) {
        for (String message : messages) {
            assertTrue(out.contains(message), () -> "expected \"" + message + "\" in:\n" + out);
        }
    }

    @Test
    void enableWritesDefaultFilesAndFriendsSurviveRestart() throws Exception {
        play();
        Path data = plugins.toPath().resolve("FriendZ");
        // Nothing was configured, so these values come from the config.yml copied out of
        // target/classes on the first enable.
        assertSays(Files.readString(data.resolve("config.yml")), "prefix: '&b[FriendZ] &r'", "max-friends: 100");
        assertTrue(Files.exists(data.resolve("frienddata.yml")));

        play("join Alice", "join Bob", "Alice /friend add Bob", "Alice /friend rank Bob 5");
        // Bob does not join this second run, so he shows as offline, and the level set in the
        // earlier run must have survived the restart.
        assertSays(play("join Alice", "Alice /friend list"), "Bob§7 [§cOffline§7]", "(Level 5)");
    }

    @Test
    void helpShowsReloadOnlyToAdmins() throws Exception {
        String out = play("join Alice", "Alice /friend", "op Alice", "Alice /friend what");
        assertSays(out, "/friend add <player>", "/msf r <message>");
        // Splitting with limit -1 gives one more piece than there are matches, so this asserts the
        // reload line appeared once, after Alice became op.
        assertEquals(1, out.split("/friendz reload", -1).length - 1);
    }

    @Test
    void addTellsBothAndKeepsItsChecks() throws Exception {
        String out = play("join Alice", "join Bob", "Alice /friend add bob");
        assertSays(out, "[Alice] §b[FriendZ] §r§aYou are now friends with §bBob§a!", "[Bob] §b[FriendZ] §r§bAlice§a has added you as a friend!");

        out = play("join Alice", "join Carol", "quit Carol", "Alice /friend add Carol", "Alice /friend add",
            "Alice /friend add Nobody", "Alice /friend add Alice");
        assertSays(out, "You are now friends with §bCarol", "Usage: /friend add <player>", "Player not found.",
            "You cannot add yourself as a friend.");
        // Carol quit before the add, so no line addressed to her may appear.
        assertFalse(out.contains("[Carol]"));
        assertSays(play("join Alice", "join Bob", "Alice /friend add Bob"), "You are already friends with Bob.");
    }

    @Test
    void maxFriendsHoldsUnlessBypassed() throws Exception {
        config("max-friends: 1\n");
        // The second add is refused at the limit of 1; after op, hasPermission returns true and
        // the same add goes through.
        String out = play("join Alice", "join Bob", "join Carol", "Alice /friend add Bob", "Alice /friend add Carol",
            "op Alice", "Alice /friend add Carol");
        assertSays(out, "You've reached the maximum number of friends (1).", "You are now friends with §bCarol");
    }

    @Test
    void removeTellsTheTargetAndKeepsItsChecks() throws Exception {
        String out = play("join Alice", "join Bob", "join Carol", "Alice /friend add Bob", "Alice /friend remove bob",
            "Alice /friend remove", "Alice /friend remove Nobody", "Alice /friend remove Carol", "Alice /friend list");
        assertSays(out, "You are no longer friends with §bBob", "[Bob] §b[FriendZ] §r§bAlice§e has removed you from their friends list.",
            "Usage: /friend remove <player>", "Friend not found.", "You are not friends with Carol.",
            "You don't have any friends added yet.");
    }

    @Test
    void listSortsByLevelAndPages() throws Exception {
        // One join for Alice, a join and an add for each of P1 to P9 (i = 1 fills slots 1 and 2, i
        // = 9 fills 17 and 18), then a rank and two list commands: 22 lines.
        String[] lines = new String[22];
        lines[0] = "join Alice";
        for (int i = 1; i <= 9; i++) {
            lines[2 * i - 1] = "join P" + i;
            lines[2 * i] = "Alice /friend add P" + i;
        }
        lines[19] = "Alice /friend rank P9 4";
        lines[20] = "Alice /friend list x";
        lines[21] = "Alice /friend list 5";
        String out = play(lines);
        String first = out.substring(out.indexOf("(Page 1/2)"), out.indexOf("(Page 2/2)"));
        // P9 has level 4 and every other friend keeps its starting level, so P9 heads page 1.
        assertTrue(first.startsWith("(Page 1/2) =====\n[Alice] §7• §bP9§7 [§aOnline§7] §b★★★★☆☆☆☆☆☆§7 (Level 4)"), first);
        // Pieces are bullets plus one, so page 1 holds 8 entries and the last page 1, for all 9
        // friends; the test expects "list x" to show page 1 and "list 5" the last page.
        assertEquals(9, first.split("• ", -1).length);
        String last = out.substring(out.indexOf("(Page 2/2)"));
        assertEquals(2, last.split("• ", -1).length);
        assertSays(last, "Use '/friend list <page>' to see more friends.");
    }

    @Test
    void rankIsClampedColouredAndChecked() throws Exception {
        String out = play("join Alice", "join Bob", "join Carol", "Alice /friend add Bob", "Alice /friend rank bob 7",
            "Alice /friend rank Bob 0", "Alice /friend rank Bob 99", "Alice /friend rank Bob", "Alice /friend rank Carol 3",
            "Alice /friend rank Bob high");
        // A level of 0 is shown as 1 and 99 as 10, and each level has its own colour.
        assertSays(out, "level with §dBob§a to §d7", "level with §aBob§a to §a1", "level with §6Bob§a to §610",
            "Usage: /friend rank <player> <level>", "Friend not found.", "Level must be a number between 1-10.");
    }

    @Test
    void messagesReachOnlineFriendsOnly() throws Exception {
        // Server splits typed lines on runs of whitespace, so the double space in "hi  there"
        // arrives as one.
        String out = play("join Alice", "join Bob", "join Carol", "Alice /friend add Bob", "Alice /msf bob hi  there",
            "Alice /msf Bob", "Alice /msf Dave hi", "Alice /msf Carol hi");
        assertSays(out, "[Alice] §7[§bYou§7 → §aBob§7] §fhi there", "[Bob] §7[§aAlice§7 → §bYou§7] §fhi there",
            "Usage: /msf <player> <message>", "Player not found or not online.",
            "You can only message your friends. Add them first with '/friend add Carol'");
    }

    @Test
    void replyGoesToTheLastSender() throws Exception {
        // Bob replies first with no one to reply to; Carol messages him after Alice, so "back"
        // goes to Carol; after Carol quits, his reply is refused.
        String out = play("join Alice", "join Bob", "join Carol", "Alice /friend add Bob", "Carol /friend add Bob",
            "Bob /friend add Alice", "Bob /friend add Carol", "Bob /msf r hi", "Alice /msf Bob one", "Carol /msf Bob two",
            "Bob /msf r back", "quit Carol", "Bob /msf r again");
        assertSays(out, "You have no one to reply to.", "[Carol] §7[§aBob§7 → §bYou§7] §fback",
            "The player you last messaged is no longer online.");
        assertFalse(out.contains("[Alice] §7[§aBob"));
    }

    @Test
    void friendzShowsVersionAndReloadNeedsAdmin() throws Exception {
        Server server = start();
        // The prefix is changed after start, so it shows only after the reload; the final list
        // reply checks that the new prefix is in use.
        config("prefix: '&6[Pals] &r'\n");
        String out = type(server, "join Alice", "Alice /friendz", "Alice /friendz reload", "op Alice",
            "Alice /friendz reload", "Alice /friend list");
        assertSays(out, "[Alice] §aVersion: 1.0", "[Alice] /friendz [reload]",
            "[Alice] §6[Pals] §r§aFriendZ configuration reloaded!", "[Alice] §6[Pals] §r§eYou don't have");
    }

    @Test
    void joinNoticeTellsFriendsUnlessTurnedOff() throws Exception {
        // Bob rejoins after quitting, so Alice hears he logged in and Bob hears that Alice is
        // online.
        String out = play("join Alice", "join Bob", "Alice /friend add Bob", "Alice /friend rank Bob 4", "quit Bob", "join Bob");
        assertSays(out, "[Alice] §b[FriendZ] §r§aYour friend §bBob§a just logged in!",
            "[Bob] §b[FriendZ] §r§aYour friend §bAlice§a is currently online!");

        config("notify-friend-join: false\n");
        assertFalse(play("join Alice", "join Bob").contains("Your friend"));
    }

    @Test
    void consoleIsRefused() throws Exception {
        // Lines that begin with "/" are typed by the console.
        assertSays(play("/friend add Bob", "/msf Bob hi", "/friendz"), "[Console] §b[FriendZ] §r§cThis command can only be used by players.");
    }
}
