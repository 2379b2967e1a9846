// Stand-in for Minecraft's InputConstants (not the real game): GLFW key codes and named keyboard and mouse keys.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public final class InputConstants {
    public static final int KEY_0 = 48, KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54,
            KEY_7 = 55, KEY_8 = 56, KEY_9 = 57;
    public static final int KEY_A = 65, KEY_B = 66, KEY_C = 67, KEY_D = 68, KEY_E = 69, KEY_F = 70, KEY_G = 71,
            KEY_H = 72, KEY_I = 73, KEY_J = 74, KEY_K = 75, KEY_L = 76, KEY_M = 77, KEY_N = 78, KEY_O = 79, KEY_P = 80,
            KEY_Q = 81, KEY_R = 82, KEY_S = 83, KEY_T = 84, KEY_U = 85, KEY_V = 86, KEY_W = 87, KEY_X = 88, KEY_Y = 89,
            KEY_Z = 90;
    public static final int KEY_SPACE = 32, KEY_ESCAPE = 256, KEY_ENTER = 257, KEY_TAB = 258, KEY_BACKSPACE = 259,
            KEY_DELETE = 261, KEY_RIGHT = 262, KEY_LEFT = 263, KEY_DOWN = 264, KEY_UP = 265, KEY_HOME = 268,
            KEY_END = 269, KEY_NUMPADENTER = 335;
    public static final int MOUSE_BUTTON_LEFT = 0, MOUSE_BUTTON_RIGHT = 1, MOUSE_BUTTON_MIDDLE = 2;

    /** Keyboard code -> {name suffix, display name}; code -1 is the unbound key. */
    private static final Map<Integer, String[]> KEYBOARD = new HashMap<>();
    private static final Map<String, Integer> KEYBOARD_BY_NAME = new HashMap<>();

    static {
        // Only letters, digits and the keys listed below get names in this stub, far fewer than
        // the game's full keyboard table.
        for (char c = 'A'; c <= 'Z'; c++) keyboard(c, String.valueOf(Character.toLowerCase(c)), String.valueOf(c));
        for (char c = '0'; c <= '9'; c++) keyboard(c, String.valueOf(c), String.valueOf(c));
        keyboard(-1, "unknown", "Unknown");
        keyboard(KEY_SPACE, "space", "Space");
        keyboard(KEY_ESCAPE, "escape", "Escape");
        keyboard(KEY_ENTER, "enter", "Enter");
        keyboard(KEY_TAB, "tab", "Tab");
        keyboard(KEY_BACKSPACE, "backspace", "Backspace");
        keyboard(KEY_DELETE, "delete", "Delete");
        keyboard(KEY_RIGHT, "right", "Right Arrow");
        keyboard(KEY_LEFT, "left", "Left Arrow");
        keyboard(KEY_DOWN, "down", "Down Arrow");
        keyboard(KEY_UP, "up", "Up Arrow");
        keyboard(KEY_HOME, "home", "Home");
        keyboard(KEY_END, "end", "End");
        keyboard(KEY_NUMPADENTER, "keypad.enter", "Keypad Enter");
    }

    private static void keyboard(int code, String suffix, String display) {
        KEYBOARD.put(code, new String[] {suffix, display});
        KEYBOARD_BY_NAME.put("key.keyboard." + suffix, code);
    }

    private InputConstants() {
    }

    public static Key getKey(KeyEvent event) {
        return Type.KEYSYM.getOrCreate(event.key());
    }

    /** The key with this name, e.g. {@code key.keyboard.u} or {@code key.mouse.left}; throws for an unknown name. */
    public static Key getKey(String name) {
        Integer code = KEYBOARD_BY_NAME.get(name);
        if (code != null) return Type.KEYSYM.getOrCreate(code);
        if (name.startsWith("key.mouse.")) {
            String rest = name.substring("key.mouse.".length());
            switch (rest) {
                case "left": return Type.MOUSE.getOrCreate(MOUSE_BUTTON_LEFT);
                case "right": return Type.MOUSE.getOrCreate(MOUSE_BUTTON_RIGHT);
                case "middle": return Type.MOUSE.getOrCreate(MOUSE_BUTTON_MIDDLE);
                default:
                    int number = rest.matches("\\d{1,3}") ? Integer.parseInt(rest) : 0;
                    if (number >= 4) return Type.MOUSE.getOrCreate(number - 1);
            }
        }
        throw new IllegalArgumentException("Unknown key name: " + name);
    }

    public enum Type {
        KEYSYM, MOUSE;

        private final Map<Integer, Key> keys = new ConcurrentHashMap<>();

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;
        private final String name;
        private final Component displayName;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
            if (type == Type.KEYSYM) {
                // A keyboard code without a name here counts as the unknown key's name.
                String[] known = KEYBOARD.getOrDefault(value, KEYBOARD.get(-1));
                this.name = "key.keyboard." + known[0];
                this.displayName = Component.literal(known[1]);
            } else {
                String[] known = switch (value) {
                    case MOUSE_BUTTON_LEFT -> new String[] {"left", "Left Button"};
                    case MOUSE_BUTTON_RIGHT -> new String[] {"right", "Right Button"};
                    case MOUSE_BUTTON_MIDDLE -> new String[] {"middle", "Middle Button"};
                    default -> new String[] {String.valueOf(value + 1), "Button " + (value + 1)};
                };
                this.name = "key.mouse." + known[0];
                this.displayName = Component.literal(known[1]);
            }
        }

        public String getName() {
            return name;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public Component getDisplayName() {
            return displayName;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
