// Stand-in for the game's launcher and NeoForge's mod loading: starts the early service and the mod
// as the game does, and prints where ProxySelector.getDefault() sends each URL while loading and after.
package launcher;

import com.example.nointernet.NoInternet;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.IncompatibleEnvironmentException;
import cpw.mods.modlauncher.api.TypesafeMap;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.ServiceLoader;
import java.util.Set;

import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class Launcher {

    private Launcher() {
    }

    /** Arguments: {@code <gameDir> <launchTarget> <url>...} */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: <gameDir> <launchTarget> <url>...");
            System.exit(2);
        }
        List<String> urls = List.of(args).subList(2, args.length);
        IEventBus modBus = load(Paths.get(args[0]).toAbsolutePath(), args[1]);
        printRoutes("loading", urls);

        modBus.post(new FMLLoadCompleteEvent());
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(new TitleScreen()));
        printRoutes("loaded", urls);
    }

    /** Starts the early services, then constructs the mod on a client target; returns the mod bus. */
    public static IEventBus load(Path gameDir, String launchTarget) throws IncompatibleEnvironmentException {
        FMLPaths.setGameDir(gameDir);
        TypesafeMap properties = new TypesafeMap();
        properties.put(IEnvironment.Keys.GAMEDIR.get(), gameDir);
        properties.put(IEnvironment.Keys.LAUNCHTARGET.get(), launchTarget);
        IEnvironment environment = properties::get;

        List<ITransformationService> services = new ArrayList<>();
        ServiceLoader.load(ITransformationService.class).forEach(services::add);
        Set<String> names = new HashSet<>();
        services.forEach(service -> names.add(service.name()));
        for (ITransformationService service : services) {
            service.onLoad(environment, names);
        }
        for (ITransformationService service : services) {
            service.initialize(environment);
        }

        IEventBus modBus = BusBuilder.builder().build();
        // Constructs the mod whenever the launch target contains client, instead of reading the
        // dist listed in the Mod annotation as NeoForge's loader does.
        if (launchTarget.toLowerCase(Locale.ROOT).contains("client")) {
            new NoInternet(modBus);
        }
        return modBus;
    }

    private static void printRoutes(String stage, List<String> urls) {
        for (String url : urls) {
            List<String> routes = new ArrayList<>();
            for (Proxy proxy : ProxySelector.getDefault().select(URI.create(url))) {
                InetSocketAddress address = (InetSocketAddress) proxy.address();
                routes.add(address == null ? proxy.type().toString()
                        : proxy.type() + " @ " + address.getHostString() + ":" + address.getPort());
            }
            System.out.println("[" + stage + "] " + url + " -> " + String.join(", ", routes));
        }
    }
}
