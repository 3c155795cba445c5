/*
 * Builds the analysis chain Lucene uses for every field: a whitespace tokenizer that feeds a
 * lower-case filter.
 */
package oracle.rat.tfa.receiver;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;

/**
 * Splits text at whitespace and lower-cases each token; the index is written and queried with it,
 * so a lookup by value does not depend on case.
 */
public class CaseInsensitiveWhitespaceAnalyzer extends Analyzer {

	@Override
	protected TokenStreamComponents createComponents(String fieldName) {
		Tokenizer source = new WhitespaceTokenizer();
		// The filter wraps the tokenizer, so the tokenizer stays the source that takes each new
		// reader. "Disk FULL" gives the tokens "disk" and "full".
		return new TokenStreamComponents(source, new LowerCaseFilter(source));
	}
}
