// Stand-in for ModLauncher's class transformer type; the launcher stand-in applies none.
package cpw.mods.modlauncher.api;

public interface ITransformer<T> {
}
