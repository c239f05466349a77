// Stand-in for the Bukkit API: an online player. Messages sent to it print on the server's console;
// its permissions are its op status; its potion effects end when their ticks have passed.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player implements CommandSender {
    private final String name;
    private final Server server;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<PotionEffectType, PotionEffect>();
    private final Map<PotionEffectType, Long> ends = new LinkedHashMap<PotionEffectType, Long>();
    private Player killer;

    public Player(String name, Server server) {
        this.name = name;
        this.server = server;
    }

    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.isOp(name);
    }

    public Player getKiller() {
        return killer;
    }

    /** The server's part of a death: the killer is set and, as in the game, the effects end. */
    public void die(Player killer) {
        this.killer = killer;
        effects.clear();
        ends.clear();
    }

    public boolean addPotionEffect(PotionEffect effect, boolean force) {
        getActivePotionEffects(); // drops the effects that have ended
        if (!force && effects.containsKey(effect.getType())) {
            return false;
        }
        effects.put(effect.getType(), effect);
        ends.put(effect.getType(), System.currentTimeMillis() + effect.getDuration() * 50L);
        return true;
    }

    /** The effects that have not ended, each with the ticks it has left as its duration. */
    public List<PotionEffect> getActivePotionEffects() {
        List<PotionEffect> active = new ArrayList<PotionEffect>();
        long now = System.currentTimeMillis();
        for (Iterator<PotionEffect> it = effects.values().iterator(); it.hasNext();) {
            PotionEffect effect = it.next();
            long left = (ends.get(effect.getType()) - now) / 50;
            if (left <= 0) {
                ends.remove(effect.getType());
                it.remove();
            } else {
                active.add(new PotionEffect(effect.getType(), (int) left, effect.getAmplifier()));
            }
        }
        return active;
    }
}
