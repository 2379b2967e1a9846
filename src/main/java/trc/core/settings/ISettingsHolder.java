package trc.core.settings;

import java.util.List;

/**
 * getSettings is walked on every audit, so it must return the same Setting objects each time for
 * change tracking to work.
 */
public interface ISettingsHolder {

	/**
	 * The stable identity of the mod, used to tell its settings apart from those of other mods.
	 */
	String getModId ();

	/**
	 * The entries, in the order the structure was authored.
	 */
	List<Setting> getSettings ();

	/**
	 * Called after the settings have changed. Does nothing by default.
	 */
	default void onSettingsChanged () {}
}
