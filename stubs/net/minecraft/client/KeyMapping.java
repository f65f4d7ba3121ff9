// Stand-in for Minecraft's KeyMapping: a key or mouse binding that counts its presses as clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();
    private final InputConstants.Type type;
    private final int keyCode;
    private int clickCount;

    /**
     * Name and category are ignored here; Minecraft keeps its mappings by name.
     */
    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.type = type;
        this.keyCode = keyCode;
        ALL.add(this);
    }

    /** Counts a click on every mapping bound to this input. */
    public static void click(InputConstants.Type type, int keyCode) {
        for (KeyMapping mapping : ALL) {
            if (mapping.type == type && mapping.keyCode == keyCode) {
                synchronized (mapping) {
                    mapping.clickCount++;
                }
            }
        }
    }

    public synchronized boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
