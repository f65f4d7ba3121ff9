// Stand-in for Minecraft's MutableComponent: text resolved through the mods' en_us.json files, plus a bold flag.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?s|%%");
    private static Map<String, String> language;
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private boolean bold;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    /**
     * Only BOLD is kept here; colours, italics and every other ChatFormatting are ignored, unlike
     * Minecraft, which applies each of them to the component's style.
     */
    public MutableComponent withStyle(ChatFormatting format) {
        if (format == ChatFormatting.BOLD) bold = true;
        return this;
    }

    /** Colours are not kept: text is painted in the colour the caller draws it with. */
    public MutableComponent withColor(int rgb) {
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public boolean isBold() {
        return bold;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(contents());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    private String contents() {
        if (key == null) return text;
        String pattern = language().getOrDefault(key, key);
        Matcher matcher = ARGUMENT.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (matcher.find()) {
            String replacement = "%";
            if (!matcher.group().equals("%%")) {
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                Object arg = index < args.length ? args[index] : "";
                replacement = arg instanceof Component component ? component.getString() : String.valueOf(arg);
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        return matcher.appendTail(out).toString();
    }

    @Override
    public String toString() {
        return getString();
    }

    /** Reads assets/<mod id>/lang/en_us.json of every fabric.mod.json on the class path, once. */
    private static synchronized Map<String, String> language() {
        if (language != null) return language;
        Map<String, String> entries = new HashMap<>();
        try {
            ClassLoader loader = MutableComponent.class.getClassLoader();
            Enumeration<URL> mods = loader.getResources("fabric.mod.json");
            while (mods.hasMoreElements()) {
                String id;
                try (InputStream in = mods.nextElement().openStream()) {
                    id = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().get("id").getAsString();
                }
                try (InputStream in = loader.getResourceAsStream("assets/" + id + "/lang/en_us.json")) {
                    if (in == null) continue;
                    for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet())
                        entries.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not read the language files", e);
        }
        language = entries;
        return language;
    }
}
