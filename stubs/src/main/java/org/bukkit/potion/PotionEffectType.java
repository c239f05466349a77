// Stand-in for the Bukkit API: the game's potion effect types, looked up by name.
package org.bukkit.potion;

import java.util.HashMap;
import java.util.Map;

public final class PotionEffectType {
    private static final Map<String, PotionEffectType> BY_NAME = new HashMap<String, PotionEffectType>();

    static {
        for (String name : new String[] {"SPEED", "SLOW", "FAST_DIGGING", "SLOW_DIGGING", "INCREASE_DAMAGE",
                "HEAL", "HARM", "JUMP", "CONFUSION", "REGENERATION", "DAMAGE_RESISTANCE", "FIRE_RESISTANCE",
                "WATER_BREATHING", "INVISIBILITY", "BLINDNESS", "NIGHT_VISION", "HUNGER", "WEAKNESS", "POISON",
                "WITHER", "HEALTH_BOOST", "ABSORPTION", "SATURATION"}) {
            BY_NAME.put(name, new PotionEffectType(name));
        }
    }

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    public static PotionEffectType getByName(String name) {
        // A null name throws NullPointerException in this stub, while Bukkit checks it and throws
        // IllegalArgumentException.
        return BY_NAME.get(name.toUpperCase());
    }

    public String getName() {
        return name;
    }
}
