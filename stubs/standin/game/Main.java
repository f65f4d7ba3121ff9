// Stand-in for the game's window: a console that ticks the game 20 times a second and runs one command per line.
package standin.game;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class Main {
    private static final String HELP = """
            commands:
              print | screen                 the open screen, its widgets and the text drawn
              click <label> | click <x> <y>  left click a widget (or drawn text) or a point
              dblclick <label> | <x> <y>     double click
              key <name|code>                press a key (a..z, 0..9, escape, enter, backspace, tab, apostrophe, up, ...)
              mouse <button> [x y]           press and release left/right/middle (or a number)
              down <button> [x y] | up <button>   hold or release a mouse button
              move <x> <y>                   move the mouse (drags while a button is held)
              type <text>                    type text into the focused field
              scroll <x> <y> <amount>        scroll at a point
              tick <n>                       run n ticks now
              join <player...> | leave       join a world with these other players | leave it
              target <player|none>           put the crosshair on a player
              spectator on|off | invisible <player> on|off | tabname <player> [text]
              pos <player> <x> <y> <z>       put a player at a point (the local player stands at 0 64 0)
              world                          render a world frame and print what was submitted
              skin                           print what the last frame submitted into skin previews
              tab                            print the tab list
              drop <file...>                 drop files onto the window
              clipboard [text]               print (or set) the clipboard
              focus on|off                   window focus
              screenshot <file.png>          save the last frame
              quit""";
    private static final Map<String, Integer> KEYS = new HashMap<>();

    static {
        for (char c = 'a'; c <= 'z'; c++) KEYS.put(String.valueOf(c), 65 + c - 'a');
        for (char c = '0'; c <= '9'; c++) KEYS.put(String.valueOf(c), 48 + c - '0');
        for (int i = 1; i <= 12; i++) KEYS.put("f" + i, 289 + i);
        Object[] named = {"space", 32, "apostrophe", 39, "comma", 44, "minus", 45, "period", 46, "slash", 47, "semicolon", 59,
                "equal", 61, "left_bracket", 91, "backslash", 92, "right_bracket", 93, "grave", 96, "escape", 256, "esc", 256,
                "enter", 257, "tab", 258, "backspace", 259, "insert", 260, "delete", 261, "right", 262, "left", 263, "down", 264,
                "up", 265, "page_up", 266, "page_down", 267, "home", 268, "end", 269, "kp_enter", 335, "left_shift", 340,
                "left_control", 341, "left_alt", 342};
        for (int i = 0; i < named.length; i += 2) KEYS.put((String) named[i], (Integer) named[i + 1]);
    }

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        String backend = System.getProperty("standin.backend", "");
        if (!backend.isBlank()) pointAtBackend(backend);
        ScheduledExecutorService gameThread = Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "Game thread"));
        gameThread.submit(Game::start).get();
        // Ticks run here on a timer of their own on one thread, which also runs each console
        // command between ticks; the real client instead drives its 20 ticks a second from its
        // render loop on the render thread.
        gameThread.scheduleAtFixedRate(() -> {
            try {
                Game.tick(1);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }, 50, 50, TimeUnit.MILLISECONDS);
        System.out.println("ready");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            String command = line.strip();
            if (command.isEmpty()) continue;
            if (command.equals("quit")) break;
            try {
                String output = gameThread.submit(() -> run(command)).get();
                if (!output.isEmpty()) System.out.println(output);
            } catch (ExecutionException e) {
                System.out.println("error: " + e.getCause());
            }
            System.out.flush();
        }
        gameThread.shutdownNow();
        System.exit(0);
    }

    /**
     * Points the mod's own network settings (config/orbital/social-network.json) at the backend replacement, a plain
     * TCP server on this machine; the other keys the mod wrote are kept.
     */
    private static void pointAtBackend(String hostAndPort) throws IOException {
        Path file = Path.of(System.getProperty("standin.gameDir", "run"), "config", "orbital", "social-network.json");
        JsonObject config = Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : new JsonObject();
        int colon = hostAndPort.lastIndexOf(':');
        config.addProperty("host", hostAndPort.substring(0, colon));
        config.addProperty("port", Integer.parseInt(hostAndPort.substring(colon + 1)));
        config.addProperty("tls", false);
        Files.createDirectories(file.getParent());
        Files.writeString(file, config.toString());
    }

    private static String run(String line) {
        String[] words = line.split("\\s+");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).strip() : "";
        List<String> args = Arrays.asList(words).subList(1, words.length);
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "help" -> { return HELP; }
            case "print", "screen" -> {
                Game.renderFrame();
                return Game.screenText();
            }
            case "click" -> {
                if (isPoint(args)) Game.click(number(args.get(0)), number(args.get(1)));
                else Game.click(rest);
            }
            case "dblclick" -> {
                if (isPoint(args)) Game.doubleClick(number(args.get(0)), number(args.get(1)));
                else Game.doubleClick(rest);
            }
            case "key" -> Game.press(key(rest));
            case "mouse", "down" -> {
                if (args.size() >= 3) Game.move(number(args.get(1)), number(args.get(2)));
                Game.mouseDown(button(args.get(0)));
                if (words[0].equalsIgnoreCase("mouse")) Game.mouseUp(button(args.get(0)));
            }
            case "up" -> Game.mouseUp(button(args.get(0)));
            case "move" -> Game.move(number(args.get(0)), number(args.get(1)));
            case "type" -> Game.type(rest);
            case "scroll" -> Game.scroll(number(args.get(0)), number(args.get(1)), number(args.get(2)));
            case "tick" -> Game.tick(Integer.parseInt(args.get(0)));
            case "join" -> Game.joinWorld(args.toArray(String[]::new));
            case "leave" -> Game.leaveWorld();
            case "target" -> Game.target(rest.equals("none") ? null : rest);
            case "spectator" -> Game.spectator(on(args.get(0)));
            case "invisible" -> Game.invisible(args.get(0), on(args.get(1)));
            case "pos" -> Game.movePlayer(args.get(0), number(args.get(1)), number(args.get(2)), number(args.get(3)));
            case "tabname" -> Game.tabDisplayName(args.get(0), args.size() > 1 ? rest.substring(args.get(0).length()).strip() : null);
            case "world" -> { return lines(Game.renderWorld()); }
            case "skin" -> { return lines(Game.skinSubmissions()); }
            case "tab" -> { return String.join("\n", Game.tabList()); }
            case "drop" -> Game.drop(args.stream().map(Path::of).toList());
            case "clipboard" -> {
                if (rest.isEmpty()) return Game.clipboard();
                Game.setClipboard(rest);
            }
            case "focus" -> Game.focus(on(args.get(0)));
            case "screenshot" -> Game.screenshot(Path.of(rest));
            default -> { return "unknown command (try help)"; }
        }
        return "ok";
    }

    private static String lines(List<?> items) {
        List<String> out = new ArrayList<>();
        for (Object item : items) out.add(item.toString());
        return out.isEmpty() ? "(nothing)" : String.join("\n", out);
    }

    private static boolean isPoint(List<String> args) {
        return args.size() == 2 && args.get(0).matches("-?\\d+(\\.\\d+)?") && args.get(1).matches("-?\\d+(\\.\\d+)?");
    }

    private static double number(String text) {
        return Double.parseDouble(text);
    }

    private static boolean on(String text) {
        return text.equalsIgnoreCase("on");
    }

    private static int key(String name) {
        if (name.matches("\\d{2,}")) return Integer.parseInt(name);
        Integer code = KEYS.get(name.toLowerCase(Locale.ROOT));
        if (code == null) throw new IllegalArgumentException("Unknown key " + name);
        return code;
    }

    private static int button(String name) {
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "left" -> 0;
            case "right" -> 1;
            case "middle" -> 2;
            default -> Integer.parseInt(name);
        };
    }
}
