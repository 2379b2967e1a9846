/*
 * Holds one option out of a list, stored as its position, so reset and isDefault compare positions
 * rather than option text.
 */
package trc.core.settings;

import java.util.List;

public class ChoiceSetting extends Setting {

	public List<String> values;
	/**
	 * The constructor does not check this against values; an index outside the list makes
	 * SettingsAudit.valueOf give an empty string.
	 */
	public int index;
	public int defaultIndex;

	public ChoiceSetting (String id, String name, List<String> values, int defaultIndex) {
		super(id, name);
		this.values = values;
		this.index = defaultIndex;
		this.defaultIndex = defaultIndex;
	}

	@Override
	public void reset () {
		this.index = this.defaultIndex;
	}

	@Override
	public boolean isDefault () {
		return this.index == this.defaultIndex;
	}
}
