package trc.core.settings;

import java.util.Locale;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public abstract class Setting {

	/**
	 * matches() requires the whole id to fit, so one space or dot inside it fails validation.
	 */
	private static final Pattern VALID_ID = Pattern.compile("[a-z0-9_-]+");

	public String name;

	/**
	 * The setting's stable key, so it must survive renames: the {@link #name} is the value shown in the UI and it may change or be translated at any time,
	 * the id may not.
	 * Lowercase a-z, 0-9, underscore and hyphen only; it is trimmed and lowercased before it is checked.
	 */
	public String id;

	/**
	 * The id is normalised before it is stored, so " My_Id " and "my_id" name the same setting.
	 */
	public Setting (String id, String name) {
		this.name = name;
		this.id = validateId(id, name);
	}

	public abstract void reset ();

	public abstract boolean isDefault ();

	@NotNull
	private static String validateId (String id, String name) {
		if (id == null || id.isBlank()) {
			throw new IllegalArgumentException("Setting '" + name + "' has no id. Every setting needs one: lowercase a-z, 0-9, underscore or hyphen.");
		}
		// Locale.ROOT keeps lowercasing the same in every locale; a locale such as Turkish would
		// turn "I" into a dotless i that the pattern then rejects.
		String normalised = id.trim().toLowerCase(Locale.ROOT);
		if (!VALID_ID.matcher(normalised).matches()) {
			throw new IllegalArgumentException("Setting '" + name + "' has the invalid id '" + id + "'. Ids may only contain a-z, 0-9, underscore and hyphen.");
		}
		return normalised;
	}
}
