package trc.core.settings;

/**
 * A free-text value with a definition default ({@link #reset}) and a length limit.
 */
public class StringSetting extends Setting {

    /** The highest length limit a string setting can have */
    public static final int MAX_LENGTH = 128;

    public String value;
    public String defaultValue;
    /** This setting's length limit, between 1 and {@link #MAX_LENGTH} */
    public int maxLength;

    /** Whether the value is sensitive; set by {@link #sensitive()} and checked by consumers. */
    public boolean sensitive;

    /** A string of up to {@link #MAX_LENGTH} characters */
    public StringSetting(String id, String name, String initialValue) {
        this(id, name, initialValue, MAX_LENGTH);
    }

    /** A string of up to {@code maxLength} (clamped to the valid range) characters */
    public StringSetting(String id, String name, String initialValue, int maxLength) {
        super(id, name);
        // A null initial value becomes "", so value is non-null at construction and equals() in
        // isDefault cannot fail then.
        this.value = initialValue == null ? "" : initialValue;
        this.defaultValue = this.value;
        // For example, a limit of 0 becomes 1 and 500 becomes 128. The limit is not applied to
        // initialValue here.
        this.maxLength = Math.clamp(maxLength, 1, MAX_LENGTH);
    }

    /** Marks the value as sensitive - see {@link #sensitive} */
    public StringSetting sensitive() {
        // Returns this, so it can be chained onto the constructor call.
        this.sensitive = true;
        return this;
    }

    @Override
    public void reset() {
        value = defaultValue;
    }

    @Override
    public boolean isDefault() {
        return value.equals(defaultValue);
    }
}
