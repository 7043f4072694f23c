package SETT;

import static suite.Phone.*;

import java.lang.reflect.Field;

/** Drives SETT on the headless phone through its canvas's keys, as a player would. */
final class Play {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7,
            STAR = '*', POUND = '#', ZERO = '0';

    /** Starts the game and waits for the title; with skip, the splash screens are let run out at once. */
    static void boot(boolean skip) throws Exception {
        start("SETT");
        waitUntil(() -> {
            if (skip && getInt("currentScreen") == 0 && getInt("stateTick") > 8 && getInt("stateTick") < 270) {
                set("stateTick", 270);
            }
            return screen(5, 3);
        }, 60000);
    }

    /** Boots and opens the main menu. */
    static void toMenu() throws Exception {
        boot(true);
        key(FIRE);
        waitUntil(() -> screen(5, 0), LIMIT);
    }

    static boolean screen(int state, int id) throws Exception {
        return getInt("currentScreen") == state && getInt("menuScreen") == id;
    }

    /** Presses a key and waits until two frames have passed, so the game has handled it. */
    static void key(int code) throws Exception {
        int tick = getInt("tickCount");
        press(code);
        waitUntil(() -> getInt("tickCount") > tick + 2, LIMIT);
    }

    static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /** The command of the menu entry under the cursor. */
    static int entry() throws Exception {
        return ((short[]) get("menuEntries"))[getInt("menuSlot")] & 0x7ff;
    }

    /** Moves to the menu entry with the command and confirms it (the menu's flash delays it 8 frames). */
    static void menu(int command) throws Exception {
        for (int i = 0; i < 30 && entry() != command; i++) {
            key(DOWN);
        }
        key(FIRE);
        waitUntil(() -> getInt("activationDelay") == 0, LIMIT);
    }

    /** From the main menu: New game, the level loaded, and 5 pressed at its prompt. */
    static void newGame() throws Exception {
        menu(21);
        waitUntil(() -> getInt("currentScreen") == 4 && getInt("stateTick") == 12, 60000);
        key(FIRE);
        waitUntil(() -> getInt("currentScreen") == 8 || getInt("currentScreen") == 9, LIMIT);
    }

    /** Plays on past the objectives, the scenes with their pages and the new-building pages, up to free play. */
    static void toFreePlay() throws Exception {
        long[] since = { 0 };
        waitUntil(() -> {
            playOn();
            boolean free = getInt("currentScreen") == 8 && getInt("playMode") == 0 && getInt("pendingScene") == -1
                    && !(Boolean) get("cardsChanged") && !(Boolean) get("newTypesReady");
            since[0] = !free ? 0 : since[0] == 0 ? System.currentTimeMillis() : since[0];
            return free && System.currentTimeMillis() - since[0] > 500; // and stays so
        }, 60000);
    }

    /** One step on: closes the card list and the options it came through, turns a page. */
    static void playOn() throws Exception {
        int state = getInt("currentScreen");
        int id = getInt("menuScreen");
        short[] entries = (short[]) get("menuEntries");
        if (state == 9 && (id == 7 || id == 13) && entries[entries.length - 2] == 2) {
            key(RIGHT_SOFT);
        } else if (state == 9 && (id == 15 || id == 16)) {
            key(FIRE);
        } else if (state == 8 && getInt("playMode") == 1 && getInt("currentMessage") != -1 && getInt("panelOffset") == 0) {
            key(FIRE);
        }
    }

    /** Boots, starts a game and plays on to free play. */
    static void toPlay() throws Exception {
        toMenu();
        newGame();
        toFreePlay();
    }

    /** A static field of another of the game's classes. */
    static Object of(String className, String name) throws Exception {
        Field f = current().getClass().getClassLoader().loadClass("SETT." + className).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** A field of one of the game's objects. */
    static Object field(Object object, String name) throws Exception {
        Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }

    static int intField(Object object, String name) throws Exception {
        return ((Number) field(object, name)).intValue();
    }

    static int[] params(Object object) throws Exception {
        return (int[]) field(object, "params");
    }

    /** The object of the level's object file with the id (units are the sites, buildings, walkers and flags). */
    static Object unit(int id) throws Exception {
        Object[] units = (Object[]) get("units");
        for (Object u : units) {
            if (u != null && intField(u, "id") == id) {
                return u;
            }
        }
        throw new AssertionError("no object " + id);
    }

    static int stock(int i) throws Exception {
        return ((short[]) get("resourceStock"))[i];
    }

    static void setStock(int i, int amount) throws Exception {
        ((short[]) get("resourceStock"))[i] = (short) amount;
    }

    /** Moves the cursor with the arrows to the tile. */
    static void toTile(int x, int y) throws Exception {
        Object cursor = get("mapCursor");
        for (int i = 0; i < 60; i++) {
            int cx = intField(cursor, "tileX") >> 8;
            int cy = intField(cursor, "tileY") >> 8;
            if (cx == x && cy == y) {
                return;
            }
            key(cx < x ? RIGHT : cx > x ? LEFT : cy < y ? DOWN : UP);
            Thread.sleep(100);
        }
        throw new AssertionError("the cursor did not reach " + x + "," + y + " from " + (intField(cursor, "tileX") >> 8) + ","
                + (intField(cursor, "tileY") >> 8) + " in state " + getInt("currentScreen") + "/" + getInt("menuScreen"));
    }

    /** With the cursor on the tile, presses 5 until the object with the id is selected. */
    static void select(int x, int y, int id) throws Exception {
        toTile(x, y);
        for (int i = 0; i < 4 && !isSelected(id); i++) {
            key(FIRE);
        }
        if (!isSelected(id)) {
            throw new AssertionError("object " + id + " not selected");
        }
    }

    static boolean isSelected(int id) throws Exception {
        Object s = of("Sprite2", "selected");
        return s != null && intField(s, "id") == id;
    }
}
