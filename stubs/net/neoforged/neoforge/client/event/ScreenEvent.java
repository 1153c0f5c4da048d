// Stand-in for NeoForge's screen events, posted on NeoForge.EVENT_BUS.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;

public abstract class ScreenEvent extends Event {

    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    /** Posted around a screen's initialisation. */
    public abstract static class Init extends ScreenEvent {

        protected Init(Screen screen) {
            super(screen);
        }

        /** Posted after the screen has been initialised. */
        public static class Post extends Init {

            public Post(Screen screen) {
                super(screen);
            }
        }
    }
}
