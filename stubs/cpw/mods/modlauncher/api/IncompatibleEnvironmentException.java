// Stand-in for ModLauncher's exception by which a service refuses the launch environment.
package cpw.mods.modlauncher.api;

public class IncompatibleEnvironmentException extends Exception {
}
