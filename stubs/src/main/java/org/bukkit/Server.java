// Stand-in for the Bukkit server, not the real one: it loads one plug-in the way a server does
// (plugin.yml, its main class, its data folder plugins/<name>/), registers Vault's Permission and
// Chat services, and lets a person play the players' and the console's part from console lines.
// Start: java -jar bukkit-vault-stand-in-1.0.jar PLUGIN.jar [--no-vault]
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private static final String LINES = "Console lines: join NAME | quit NAME | op NAME | NAME /COMMAND ARGS..."
            + " | /COMMAND ARGS... | kill KILLER VICTIM | list | wait TICKS | stop";

    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, Player> players = new LinkedHashMap<String, Player>();
    private final Set<String> ops = new HashSet<String>();
    private final File folder;
    private final PrintStream out;
    private final Chat chat = new Chat();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private JavaPlugin plugin;

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: java -jar bukkit-vault-stand-in-1.0.jar PLUGIN.jar [--no-vault]");
            System.exit(2);
        }
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        Server server = new Server(new File("."), new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        server.load(new File(args[0]).toURI().toURL(), !Arrays.asList(args).contains("--no-vault"));
        server.print(LINES);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.handle(line);
        }
        server.stop();
    }

    /**
     * Loads the plug-in whose plugin.yml stands at the top of the jar or folder at path, through a
     * class loader of its own, and enables it.
     */
    public void load(URL path, boolean vault) throws Exception {
        if (vault) {
            servicesManager.register(Permission.class, new Permission());
            servicesManager.register(Chat.class, chat);
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {path}, Server.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    try {
                        return loaded != null ? loaded : findClass(name);
                    } catch (ClassNotFoundException e) {
                        return super.loadClass(name, resolve);
                    }
                }
            }
        };
        PluginDescriptionFile description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(in);
        }
        plugin = (JavaPlugin) loader.loadClass(description.getMain()).newInstance();
        plugin.init(this, description, new File(new File(folder, "plugins"), description.getName()));
        print("Loading " + description.getName() + " " + description.getVersion());
        scheduler.runOnServerThread(() -> pluginManager.enablePlugin(plugin));
    }

    /** Carries out one console line other than stop, on the server thread, as a server does. */
    public void handle(String line) {
        scheduler.runOnServerThread(() -> carryOut(line));
    }

    private void carryOut(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (words[0].startsWith("/")) {
                dispatch(console, words, 0);
            } else if (words.length > 1 && words[1].startsWith("/")) {
                Player player = online(words[0]);
                if (player != null) {
                    dispatch(player, words, 1);
                }
            } else if (words[0].equals("join")) {
                Player player = new Player(words[1], this);
                // A second join under an online name replaces the old Player here, firing no quit
                // and dropping its effects; a real server first disconnects the earlier session.
                players.put(words[1].toLowerCase(), player);
                print(words[1] + " joined the game");
                pluginManager.callEvent(new PlayerJoinEvent(player));
            } else if (words[0].equals("quit")) {
                Player player = online(words[1]);
                if (player != null) {
                    pluginManager.callEvent(new PlayerQuitEvent(player));
                    players.remove(words[1].toLowerCase());
                    print(player.getName() + " left the game");
                }
            } else if (words[0].equals("op")) {
                ops.add(words[1].toLowerCase());
                print("Made " + words[1] + " a server operator");
            } else if (words[0].equals("kill")) {
                Player killer = online(words[1]);
                Player victim = online(words[2]);
                if (killer != null && victim != null) {
                    victim.die(killer);
                    print(victim.getName() + " was slain by " + killer.getName());
                    pluginManager.callEvent(new PlayerDeathEvent(victim));
                }
            } else if (words[0].equals("list")) {
                for (Player player : players.values()) {
                    StringBuilder shown = new StringBuilder(chat.getPlayerPrefix(player) + player.getName()
                            + chat.getPlayerSuffix(player));
                    for (PotionEffect effect : player.getActivePotionEffects()) {
                        shown.append(" | ").append(effect.getType().getName()).append(' ')
                                .append(effect.getAmplifier()).append(' ').append(effect.getDuration());
                    }
                    print(shown.toString());
                }
            } else if (words[0].equals("wait")) {
                Thread.sleep(Long.parseLong(words[1]) * 50);
            } else if (!words[0].isEmpty()) {
                print(LINES);
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            print(LINES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Disables the plug-in on the server thread, as a server does when it stops, and ends its tasks. */
    public void stop() {
        scheduler.runOnServerThread(() -> pluginManager.disablePlugin(plugin));
        scheduler.shutdown();
    }

    private void dispatch(CommandSender sender, String[] words, int at) {
        String label = words[at].substring(1);
        String[] args = Arrays.copyOfRange(words, at + 1, words.length);
        // Only command names under commands in plugin.yml match; Bukkit also registers each
        // command's aliases, which are ignored here.
        for (String name : plugin.getDescription().getCommands().keySet()) {
            if (name.equalsIgnoreCase(label)) {
                if (!plugin.isEnabled()) {
                    sender.sendMessage("Cannot execute command '" + label + "': " + plugin.getDescription().getName()
                            + " is disabled.");
                    return;
                }
                // Bukkit tests the permission a command declares in plugin.yml before running it;
                // here onCommand runs for any sender.
                try {
                    // The returned boolean is ignored, whereas Bukkit sends the command's usage
                    // text from plugin.yml on false.
                    plugin.onCommand(sender, new Command(name), label, args);
                } catch (RuntimeException e) {
                    plugin.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label + "'", e);
                    sender.sendMessage("An internal error occurred while attempting to perform this command");
                }
                return;
            }
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
    }

    private Player online(String name) {
        Player player = getPlayerExact(name);
        if (player == null) {
            print(name + " is not online");
        }
        return player;
    }

    public void print(String line) {
        out.println(line);
    }

    public boolean isOp(String name) {
        return ops.contains(name.toLowerCase());
    }

    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase());
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }
}
