// Stand-in for the game's screen type, which ScreenEvent carries.
package net.minecraft.client.gui.screens;

public class Screen {
}
