package com.wellerix.cmf.event.query;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;

/**
 * A tokenizer whose subclass reads the whole input at once and lists the tokens
 * ({@link #loadTokens()}); the tokens are then handed out in that order. The tokenizer can be
 * reused on a new reader.
 */
public abstract class ReusableTokenizerBase extends Tokenizer {

  /** The tokens of the current input, filled by {@link #loadTokens()}. */
  protected final List<String> tokens = Lists.newArrayList();

  private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
  private final PositionIncrementAttribute posIncAtt =
      addAttribute(PositionIncrementAttribute.class);
  private Iterator<String> iterator = null;

  protected ReusableTokenizerBase(Reader input) {
    super(input);
  }

  /**
   * Reads {@link #input} and adds its tokens to {@link #tokens}.
   */
  protected abstract void loadTokens() throws IOException;

  @Override
  public final boolean incrementToken() throws IOException {
    if (iterator == null) {
      tokens.clear();
      loadTokens();
      iterator = tokens.iterator();
    }
    if (!iterator.hasNext()) {
      return false;
    }
    clearAttributes();
    termAtt.setEmpty().append(iterator.next());
    posIncAtt.setPositionIncrement(1);
    return true;
  }

  @Override
  public void reset(Reader input) throws IOException {
    super.reset(input);
    tokens.clear();
    iterator = null;
  }

  @Override
  public void reset() throws IOException {
    super.reset();
    tokens.clear();
    iterator = null;
  }
}
