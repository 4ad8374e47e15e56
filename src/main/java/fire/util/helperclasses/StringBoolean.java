package fire.util.helperclasses;

/**
 * A text and a flag returned together, such as a validation's reasons and its result.
 */
public class StringBoolean {
	public String str;
	public boolean b;

	public StringBoolean(String str, boolean b) {
		this.str = str;
		this.b = b;
	}
}
