/*
 * Holds a key binding as its translation key beside a default. A missing default stands for an
 * unbound key, and isUnbound tests value against UNBOUND.
 */
package trc.core.settings;

public class KeySetting extends Setting {

	/** The translation key MC's KeyMapping uses for an intentionally unbound key. */
	public static final String UNBOUND = "key.keyboard.unknown";

	public String value, defaultValue;

	public KeySetting (String id, String name, String defaultValue) {
		super(id, name);
		// A null, empty or whitespace-only default such as "  " becomes UNBOUND, so value starts
		// out non-null.
		this.value = defaultValue == null || defaultValue.isBlank() ? UNBOUND : defaultValue;
		// Copied from the normalised value rather than the argument, so a fresh setting is always
		// at its default and reset restores UNBOUND, never null.
		this.defaultValue = this.value;
	}

	public boolean isUnbound () {
		return UNBOUND.equals(this.value);
	}

	@Override
	public void reset () {
		this.value = this.defaultValue;
	}

	@Override
	public boolean isDefault () {
		return this.value.equals(this.defaultValue);
	}
}
