/*
 * A text and its replacement, fixed at construction and given out unchanged by MaskStrings.
 */
package oracle.rat.tfa.type;

/**
 * A name that is masked in what the daemon writes, and the text that replaces it.
 */
public class MaskString {

	private String original;
	private String replacement;

	public MaskString(String original, String replacement) {
		this.original = original;
		this.replacement = replacement;
	}

	public String getOriginal() {
		return original;
	}

	public String getReplacement() {
		return replacement;
	}
}
