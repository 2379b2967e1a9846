/*
 * Holds a whole number beside its default. Only value and defaultValue take part in reset and
 * isDefault. The bounds, milliStep and isInputField are stored, but nothing in this class reads
 * them.
 */
package trc.core.settings;

public class IntSetting extends Setting {

	public int value, defaultValue;
	public int minValue, maxValue;
	public int milliStep;
	public boolean isInputField;

	public IntSetting (String id, String name, int defaultValue, int minValue, int maxValue, int milliStep, boolean isInputField) {
		super(id, name);
		this.value = defaultValue;
		this.defaultValue = defaultValue;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.milliStep = milliStep;
		this.isInputField = isInputField;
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
