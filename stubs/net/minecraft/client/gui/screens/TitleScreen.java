// Stand-in for the game's title screen, shown once loading has ended.
package net.minecraft.client.gui.screens;

public class TitleScreen extends Screen {
}
