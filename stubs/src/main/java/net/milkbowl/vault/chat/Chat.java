// Stand-in for Vault's API: the chat service, keeping each player's prefix and suffix as a chat
// plug-in would, so that the server can show them.
package net.milkbowl.vault.chat;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;

public class Chat {
    private final Map<String, String> prefixes = new HashMap<String, String>();
    private final Map<String, String> suffixes = new HashMap<String, String>();

    public void setPlayerPrefix(Player player, String prefix) {
        prefixes.put(player.getName(), prefix);
    }

    public void setPlayerSuffix(Player player, String suffix) {
        suffixes.put(player.getName(), suffix);
    }

    public String getPlayerPrefix(Player player) {
        return prefixes.getOrDefault(player.getName(), "");
    }

    public String getPlayerSuffix(Player player) {
        return suffixes.getOrDefault(player.getName(), "");
    }
}
