/*
 * Starts the plugin on the console-driven Server in a fresh temporary folder and plays the players
 * and the console through run, which returns what its batch of lines printed. Assertions read that
 * text: command replies and the list line showing each player's prefix, name, suffix and active
 * effects. A restart is stop then start on the same folder, which is how saved titles, pending
 * removals and edited config files are checked. Commands are sent as A or Admin after op, because
 * a player's permission checks pass only for ops.
 */
package me.sharp237.pvpdynasty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.bukkit.Server;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the plugin through the stand-in server, loaded from plugin.yml on the class path, as the
 * console does.
 */
public class PvPDynastyTest {
	/**
	 * Each test gets an empty root, so plugins/PvPDynasty holds only what start and write put
	 * there.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Shared by every server a test starts; run clears it first, so each result holds only that
	 * batch's output.
	 */
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private Server server;
	/**
	 * Numbers the assertKill calls so each uses fresh players, K1 and V1, then K2 and V2.
	 */
	private int kills;

	private void start(boolean vault) throws Exception {
		server = new Server(folder.getRoot(), new PrintStream(output, true, "UTF-8"));
		// Resolving "." against plugin.yml's URL gives the folder or jar root that holds it, which
		// load uses as the plugin's class path.
		server.load(new URL(getClass().getClassLoader().getResource("plugin.yml"), "."), vault);
	}

	private String run(String... lines) throws Exception {
		output.reset();
		for (String line : lines) {
			server.handle(line);
		}
		return output.toString("UTF-8");
	}

	private File data(String name) {
		return new File(folder.getRoot(), "plugins" + File.separator + "PvPDynasty" + File.separator + name);
	}

	private void write(String name, String text) throws Exception {
		data(name).getParentFile().mkdirs();
		Files.write(data(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	// The effect tasks run at their own ticks, so the list is polled, for five seconds at most.
	private void assertListed(String expected) throws Exception {
		String list = "";
		for (int i = 0; i < 100 && !list.contains(expected); i++) {
			// Each pass waits one 50 ms tick; the expected text ends before the remaining
			// duration, which changes between polls.
			list = run("list", "wait 1");
		}
		assertTrue(list, list.contains(expected));
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void enableWritesTheDefaultConfigAndWithoutVaultDisables() throws Exception {
		start(true);
		String config = new String(Files.readAllBytes(data("config.yml").toPath()), StandardCharsets.UTF_8);
		assertTrue(config, config.contains("Underdog:") && config.contains("getby: dieing"));
		server.stop();
		// Without the Vault services the plugin is not enabled, so dispatch answers with its
		// disabled message.
		start(false);
		assertTrue(run("op A", "join A", "A /pvpdynasty").contains("PvPDynasty is disabled"));
	}

	@Test
	public void commandsShowHelpTitlesTitledPlayersAndReload() throws Exception {
		start(true);
		run("op A", "join A", "A /pvpdynasty give B Knight");
		assertTrue(run("A /pvpdynasty").contains("/pvpdynasty reload §3Reloads the plugin"));
		assertEquals("[A] §9Available Titles: Champion, Knight, Martyr, Underdog", run("A /pvpdynasty titles").trim());
		assertEquals("[A] §9Titled Players: B", run("A /pvpdynasty titledplayers").trim());
		assertEquals("[A] §9B§9's title: &b[Knight]", run("A /pvpdynasty gettitle B").trim());
		// reload must re-read this file: its two titles replace the four shown before.
		write("config.yml", "pvpdynasty:\n  titles: [Knight, Squire]\n");
		assertEquals("[A] §aReload Complete", run("A /pvpdynasty reload").trim());
		assertEquals("[A] §9Available Titles: Knight, Squire", run("A /pvpdynasty titles").trim());
	}

	@Test
	public void giveToAnOnlinePlayerSetsThePrefixOrSuffixAndEffects() throws Exception {
		start(true);
		assertTrue(run("op A", "join A", "join B", "A /pvpdynasty give B Champion")
				.contains("[A] B §aHas been given the title &6[Champion]"));
		assertListed("&6[Champion] B | INCREASE_DAMAGE 0 ");
		server.stop();
		// The suffix form prints name then title; the double space shows the suffix ends in a
		// space, as the prefix does.
		write("config.yml", "pvpdynasty:\n  type: suffix\n");
		start(true);
		run("op A", "join A", "join C", "A /pvpdynasty give C Martyr");
		assertListed("C&d[Martyr]  | REGENERATION 1 ");
	}

	@Test
	public void giveToAnOfflinePlayerAppliesAtEachJoin() throws Exception {
		start(true);
		// Bo is online and B is not, so the title must be kept for B and applied once B joins.
		assertTrue(run("op A", "join A", "join Bo", "A /pvpdynasty give B Underdog")
				.contains("[A] B §aHas been given the title &a[Underdog]"));
		run("join B");
		assertListed("&a[Underdog] B | JUMP 0 ");
		// join builds a new Player with no effects, so JUMP here was applied again at the rejoin.
		run("quit B", "join B");
		assertListed("&a[Underdog] B | JUMP 0 ");
	}

	@Test
	public void removeResetsTheFormatNowOrAtTheNextJoin() throws Exception {
		start(true);
		run("op A", "join A", "join B", "join C", "join Cy", "A /pvpdynasty give B Knight", "A /pvpdynasty give C Knight", "quit C");
		assertTrue(run("A /pvpdynasty remove B").contains("[A] B's §atitle has been removed"));
		assertTrue(run("A /pvpdynasty remove C").contains("[A] C's §atitle has been removed"));
		run("join C");
		String list = run("list");
		// Whole lines are compared for C, so "&7Cy" cannot pass for "&7C".
		assertTrue(list, list.contains("&7B") && Arrays.asList(list.split("\\R")).contains("&7C"));
	}

	@Test
	public void titlesAndPendingRemovalsSurviveARestart() throws Exception {
		start(true);
		run("op A", "join A", "A /pvpdynasty give B Knight", "A /pvpdynasty give C Martyr", "A /pvpdynasty remove C");
		server.stop();
		start(true);
		assertTrue(run("op A", "join A", "A /pvpdynasty gettitle B").contains("&b[Knight]"));
		// C's pending removal also survived: the reset to &7C happens at its first join after the
		// restart.
		assertTrue(Arrays.asList(run("join C", "list").split("\\R")).contains("&7C"));
		// A corrupt data2.bin loads no removals and leaves the titles alone.
		server.stop();
		write("data2.bin", "corrupt");
		start(true);
		run("join B");
		assertListed("&b[Knight] B | SPEED 0 ");
	}

	private void assertTitle(String name, String title) throws Exception {
		assertTrue(run("list").contains(title == null ? "&7" + name : "[" + title + "] " + name));
		assertTrue(run("Admin /pvpdynasty gettitle " + name)
				.contains(title == null ? "does not have a title" : "[" + title + "]"));
	}

	private void assertKill(String killerTitle, String victimTitle, String killerAfter, String victimAfter) throws Exception {
		kills++;
		run("join K" + kills, "join V" + kills);
		if (killerTitle != null) {
			run("Admin /pvpdynasty give K" + kills + " " + killerTitle);
		}
		if (victimTitle != null) {
			run("Admin /pvpdynasty give V" + kills + " " + victimTitle);
		}
		run("kill K" + kills + " V" + kills);
		assertTitle("K" + kills, killerAfter);
		assertTitle("V" + kills, victimAfter);
	}

	@Test
	public void deathsMoveOrSwapTitlesByTheirRules() throws Exception {
		start(true);
		run("op Admin", "join Admin");
		// Titles before the kill, then after: Knight killing Champion swaps them, Champion killing
		// Knight changes nothing.
		assertKill(null, "Champion", "Champion", null);
		assertListed("&6[Champion] K1 | INCREASE_DAMAGE 0 ");
		assertKill("Martyr", null, null, "Martyr");
		assertKill("Knight", "Champion", "Champion", "Knight");
		assertKill("Martyr", "Underdog", "Underdog", "Martyr");
		assertKill("Martyr", "Knight", "Knight", "Martyr");
		assertKill("Champion", "Knight", "Champion", "Knight");
	}

	@Test
	public void commandRefusesWhatItChecks() throws Exception {
		start(true);
		run("op A", "join A", "join B");
		assertEquals("§4You must be a player!", run("/pvpdynasty titles").trim());
		// B is not an op, so the command prints nothing.
		assertEquals("", run("B /pvpdynasty titles"));
		assertTrue(run("A /pvpdynasty give B Knight now").contains("§4Too many arguments!"));
		assertTrue(run("A /pvpdynasty title").contains("§4Incorrect arguments!"));
		assertTrue(run("A /pvpdynasty get B").contains("§4Incorrect arguments!"));
		assertTrue(run("A /pvpdynasty grant B Knight").contains("§4Incorrect arguments!"));
		assertTrue(run("A /pvpdynasty give B Emperor").contains("§4Emperor has not been configured!"));
		assertTrue(run("A /pvpdynasty remove B").contains("B §4does not have a title"));
		assertTrue(run("A /pvpdynasty gettitle B").contains("B §4does not have a title"));
	}
}
