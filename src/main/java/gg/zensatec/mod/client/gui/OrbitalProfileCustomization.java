/*
 * Reads, checks and cycles a profile style made of a theme and a banner. The style is stored as
 * one string of the form "v2|theme|banner"; a string without that prefix is read as a banner name
 * alone, with the default theme. Every public method first passes its input through valid, which
 * matches case-insensitively against a fixed list and otherwise uses the default. Because of this,
 * null or unknown values never reach the switch tables. Banner colors are built from the theme's
 * accent, averaged with a fixed tone per banner.
 */
package gg.zensatec.mod.client.gui;

public final class OrbitalProfileCustomization {
    private OrbitalProfileCustomization() {
    }

    public record Style(String theme, String banner) {}

    /**
     * Array order sets the cycle used by next, and index 0 is the same as the default.
     */
    private static final String[] THEMES = {"orbital", "nebula", "midnight", "aurora"};
    private static final String[] BANNERS = {"orbit", "stars", "eclipse", "aurora"};

    public static Style parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return new Style("orbital", "orbit");
        }
        if (raw.startsWith("v2|")) {
            // A limit of -1 keeps trailing empty parts, and missing parts become "". For example,
            // "v2|nebula" gives theme "nebula" and banner "orbit".
            String[] parts = raw.split("\\|", -1);
            return new Style(valid(parts.length > 1 ? parts[1] : "", THEMES, "orbital"),
                    valid(parts.length > 2 ? parts[2] : "", BANNERS, "orbit"));
        }
        // For example, "STARS" gives Style("orbital", "stars").
        return new Style("orbital", valid(raw, BANNERS, "orbit"));
    }

    /**
     * Both parts are normalized, so the result always parses back to the same pair.
     */
    public static String encode(String theme, String banner) {
        return "v2|" + valid(theme, THEMES, "orbital") + "|" + valid(banner, BANNERS, "orbit");
    }

    public static String nextTheme(String value) {
        // An unknown value becomes "orbital" first, so it moves on to "nebula". "aurora" wraps
        // back to "orbital".
        return next(valid(value, THEMES, "orbital"), THEMES);
    }

    public static String nextBanner(String value) {
        return next(valid(value, BANNERS, "orbit"), BANNERS);
    }

    public static String themeLabel(String key) {
        return title(valid(key, THEMES, "orbital"));
    }

    public static String bannerLabel(String key) {
        return title(valid(key, BANNERS, "orbit"));
    }

    /**
     * These backgrounds carry a 0xB0 alpha byte and are translucent, unlike the fully opaque
     * accents.
     */
    public static int background(String theme) {
        return switch (valid(theme, THEMES, "orbital")) {
            case "nebula" -> 0xB0120C1F;
            case "midnight" -> 0xB0080B13;
            case "aurora" -> 0xB00C1718;
            default -> 0xB0000000;
        };
    }

    public static int accent(String theme) {
        return switch (valid(theme, THEMES, "orbital")) {
            case "nebula" -> 0xFF9A62D8;
            case "midnight" -> 0xFF6678B8;
            case "aurora" -> 0xFF5AB7A0;
            default -> 0xFFA855F7;
        };
    }

    public static int bannerColor(String banner, String theme) {
        int base = accent(theme);
        return switch (valid(banner, BANNERS, "orbit")) {
            case "stars" -> mix(base, 0xFF3F285E);
            case "eclipse" -> mix(base, 0xFF17131E);
            case "aurora" -> mix(base, 0xFF24594F);
            default -> mix(base, 0xFF382044);
        };
    }

    /**
     * Each RGB channel is averaged with integer division, which rounds down; both input alphas are
     * ignored and the result is fully opaque. For example, red channels 0xA8 (168) and 0x38 (56)
     * give 112 (0x70).
     */
    private static int mix(int a, int b) {
        int r = (((a >> 16) & 255) + ((b >> 16) & 255)) / 2;
        int g = (((a >> 8) & 255) + ((b >> 8) & 255)) / 2;
        int bl = ((a & 255) + (b & 255)) / 2;
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    /**
     * When current is not in the list, index 0 is returned.
     */
    private static String next(String current, String[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(current)) {
                return values[(i + 1) % values.length];
            }
        }
        return values[0];
    }

    /**
     * The trimmed value is compared, and the list's own spelling is returned, so " Nebula " gives
     * "nebula".
     */
    private static String valid(String value, String[] values, String fallback) {
        if (value != null) {
            for (String item : values) {
                if (item.equalsIgnoreCase(value.trim())) {
                    return item;
                }
            }
        }
        return fallback;
    }

    /**
     * This assumes a non-empty string. Callers only pass results of valid, which are always
     * non-empty list entries.
     */
    private static String title(String value) {
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }
}
