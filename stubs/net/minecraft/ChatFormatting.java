// Stand-in for Minecraft's ChatFormatting: the one text style the code uses.
package net.minecraft;

public enum ChatFormatting {
    BOLD
}
