// Stand-in for the Bukkit API: the base class of a plug-in, with its description, data folder and
// config.yml, whose defaults are the config.yml bundled in the plug-in's jar.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private FileConfiguration config;
    private boolean enabled;

    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
    }

    public Server getServer() {
        return server;
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    /**
     * Bukkit gives a PluginLogger that prefixes messages with the plugin name; this is a plain
     * Logger named after it.
     */
    public Logger getLogger() {
        return Logger.getLogger(description.getName());
    }

    public boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /**
     * A malformed config.yml makes SnakeYAML throw out of here, whereas Bukkit logs it and loads
     * an empty configuration.
     */
    public void reloadConfig() {
        File file = new File(dataFolder, "config.yml");
        try (InputStream defaults = getClass().getClassLoader().getResourceAsStream("config.yml");
                InputStream values = file.exists() ? new FileInputStream(file) : null) {
            config = new FileConfiguration(FileConfiguration.read(values), FileConfiguration.read(defaults));
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Cannot load " + file, e);
        }
    }

    public void saveConfig() {
        File file = new File(dataFolder, "config.yml");
        try {
            dataFolder.mkdirs();
            getConfig().save(file);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save config to " + file, e);
        }
    }
}
