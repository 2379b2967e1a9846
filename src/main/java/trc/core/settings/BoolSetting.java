/*
 * Holds an on/off value beside its default; reset copies the default back and isDefault compares
 * the two.
 */
package trc.core.settings;

public class BoolSetting extends Setting {

	public boolean value, defaultValue;

	public BoolSetting (String id, String name, boolean defaultValue) {
		super(id, name);
		this.value = defaultValue;
		this.defaultValue = defaultValue;
	}

	@Override
	public void reset () {
		this.value = this.defaultValue;
	}

	@Override
	public boolean isDefault () {
		return this.value == this.defaultValue;
	}
}
