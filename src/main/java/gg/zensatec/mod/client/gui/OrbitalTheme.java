/*
 * Holds the shared colours and size constants that the Orbital screens draw with.
 */
package gg.zensatec.mod.client.gui;

/** Centralised palette and metrics. */
public final class OrbitalTheme {
    /**
     * Colours are ARGB. The veil's alpha of 0xD0 leaves it partly see-through, while the other
     * colours use 0xFF and are opaque.
     */
    public static final int BACKGROUND_VEIL = 0xD00A0612;
    public static final int SURFACE        = 0xFF1B1030;
    public static final int SURFACE_HOVER  = 0xFF2C1A4C;
    public static final int PRIMARY        = 0xFFA855F7;
    public static final int PRIMARY_LIGHT  = 0xFFD8B4FE;
    public static final int PRIMARY_DARK   = 0xFF6B21A8;
    public static final int BORDER         = 0xFF3D2467;
    public static final int TEXT_PRIMARY   = 0xFFF3E8FF;
    public static final int TEXT_SECONDARY = 0xFFC4A6E8;
    public static final int TEXT_MUTED     = 0xFF7C6A94;

    /**
     * Corner radii passed to the rounded drawing helpers, increasing from small controls to cards
     * to panels.
     */
    public static final int RADIUS_SMALL = 3;
    public static final int RADIUS_CARD  = 4;
    public static final int RADIUS_PANEL = 5;

    public static final int SPACE_XS = 4;
    public static final int SPACE_SM = 7;
    public static final int SPACE_MD = 12;
    public static final int SPACE_LG = 18;
    public static final int BUTTON_HEIGHT = 20;
    public static final int CARD_GAP = 7;

    private OrbitalTheme() {
    }
}
