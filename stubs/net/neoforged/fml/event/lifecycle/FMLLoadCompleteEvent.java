// Stand-in for NeoForge's event posted on the mod bus once every mod has loaded.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLLoadCompleteEvent extends Event {
}
