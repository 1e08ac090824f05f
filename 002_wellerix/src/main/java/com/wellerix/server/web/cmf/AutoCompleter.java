package com.wellerix.server.web.cmf;

import com.wellerix.cmf.tsquery.TimeSeriesQueryLexer;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Token;

/**
 * Suggests how to go on with a query that is being typed. The text before the cursor is split
 * into tsquery tokens; a subclass decides from the last tokens which words fit next, and this
 * class turns those words into completions that replace the word being typed.
 */
public abstract class AutoCompleter {

  /** Completions whose label starts with the typed text come before those that only hold it. */
  private static final int PREFIX_MATCH = 0;
  private static final int INNER_MATCH = 1;

  /**
   * The tokens of a query, as seen from its end.
   */
  protected static class TokenInfo {
    /** Every token of the query, in order, ending with the word being typed if there is one. */
    public final List<Token> tokens;
    /**
     * The word being typed, which a completion replaces; null when the query is empty or ends
     * in whitespace or an opening parenthesis, where a new word starts.
     */
    public final Token current;
    /** The last complete token before the current word, parentheses skipped; may be null. */
    public final Token oneBack;
    /** The complete token before oneBack, parentheses skipped; may be null. */
    public final Token twoBack;

    TokenInfo(List<Token> tokens, Token current, Token oneBack, Token twoBack) {
      this.tokens = tokens;
      this.current = current;
      this.oneBack = oneBack;
      this.twoBack = twoBack;
    }
  }

  protected AutoCompleter() {
  }

  /**
   * @param query the text of the query before the cursor
   * @param limit the most completions the caller shows
   * @return the completions, each holding the whole query text before the cursor
   */
  public abstract List<TypeaheadCompletion> getCompletionsInternal(String query, int limit);

  /**
   * Completes the word at the cursor. The text after the cursor is kept behind each completion.
   *
   * @param query the whole query text
   * @param cursor the position of the cursor in query
   * @param limit the most completions to return
   * @return at most limit completions, best first
   */
  public List<TypeaheadCompletion> getCompletions(String query, int cursor, int limit) {
    Preconditions.checkNotNull(query);
    Preconditions.checkArgument(cursor >= 0 && cursor <= query.length());
    String before = query.substring(0, cursor);
    String after = query.substring(cursor);

    List<TypeaheadCompletion> completions =
        Lists.newArrayList(getCompletionsInternal(before, limit));
    Collections.sort(completions);
    if (completions.size() > limit) {
      completions = Lists.newArrayList(completions.subList(0, Math.max(limit, 0)));
    }
    for (TypeaheadCompletion completion : completions) {
      completion.getValue().appendString(after);
    }
    return completions;
  }

  /**
   * Splits the query into tokens. A tail that is no token, such as a quote that is not closed
   * yet, becomes the current word, which then matches nothing.
   */
  protected TokenInfo getTokenInfo(String query) {
    Preconditions.checkNotNull(query);
    List<Token> tokens = Lists.newArrayList();
    TimeSeriesQueryLexer lexer = new TimeSeriesQueryLexer(new ANTLRStringStream(query));
    for (Token token = lexer.nextToken(); token.getType() != Token.EOF;
        token = lexer.nextToken()) {
      if (token.getChannel() == Token.DEFAULT_CHANNEL) {
        tokens.add(token);
      }
    }

    Token last = tokens.isEmpty() ? null : tokens.get(tokens.size() - 1);
    int end = query.length() - 1;
    Token current = null;
    if (query.isEmpty() || Character.isWhitespace(query.charAt(end))) {
      current = null;
    } else if (last != null && ((CommonToken) last).getStopIndex() == end) {
      current = isOpenParen(last) ? null : last;
    } else {
      // The lexer dropped what it could not read at the end.
      int start = last == null ? 0 : ((CommonToken) last).getStopIndex() + 1;
      while (Character.isWhitespace(query.charAt(start))) {
        start++;
      }
      CommonToken tail = new CommonToken(Token.INVALID_TOKEN_TYPE, query.substring(start));
      tail.setStartIndex(start);
      tail.setStopIndex(end);
      tail.setCharPositionInLine(start);
      tokens.add(tail);
      current = tail;
    }

    Token oneBack = null;
    Token twoBack = null;
    int upTo = current == null ? tokens.size() : tokens.size() - 1;
    for (int i = upTo - 1; i >= 0 && twoBack == null; i--) {
      Token token = tokens.get(i);
      if (isOpenParen(token) || isCloseParen(token)) {
        continue;
      }
      if (oneBack == null) {
        oneBack = token;
      } else {
        twoBack = token;
      }
    }
    return new TokenInfo(ImmutableList.copyOf(tokens), current, oneBack, twoBack);
  }

  /**
   * Every entry of the map, added at the end of the query.
   *
   * @param validValues completion labels to the text each one puts in the query
   */
  protected List<TypeaheadCompletion> getFullCompletions(String query,
      Map<String, String> validValues) {
    return getCompletions(null, validValues, query);
  }

  /**
   * The entries whose label holds the word typed so far; same as
   * {@link #getCompletions(Token, Map, String)}.
   */
  protected List<TypeaheadCompletion> getPartialCompletions(Token currentToken,
      Map<String, String> validValues, String query) {
    return getCompletions(currentToken, validValues, query);
  }

  /**
   * The entries whose label holds the word being typed, ignoring case, with each completion
   * putting its text in place of that word. Labels that start with the word come first. With no
   * word being typed every entry fits and is added at the end of the query.
   *
   * @param currentToken the word being typed, or null
   * @param validValues completion labels to the text each one puts in the query
   */
  protected List<TypeaheadCompletion> getCompletions(Token currentToken,
      Map<String, String> validValues, String query) {
    String typed = currentToken == null ? "" : currentToken.getText();
    String head = currentToken == null ? query
        : query.substring(0, ((CommonToken) currentToken).getStartIndex());
    String typedUpper = typed.toUpperCase();

    List<TypeaheadCompletion> completions = Lists.newArrayList();
    for (Map.Entry<String, String> entry : validValues.entrySet()) {
      String labelUpper = entry.getKey().toUpperCase();
      int index;
      if (labelUpper.startsWith(typedUpper)) {
        index = PREFIX_MATCH;
      } else if (labelUpper.contains(typedUpper)) {
        index = INNER_MATCH;
      } else {
        continue;
      }
      String tsquery = head + entry.getValue();
      completions.add(new TypeaheadCompletion(entry.getKey(), tsquery, tsquery.length(), null,
          typed, index));
    }
    return completions;
  }

  private static boolean isOpenParen(Token token) {
    return token.getType() == TimeSeriesQueryLexer.LP;
  }

  private static boolean isCloseParen(Token token) {
    return token.getType() == TimeSeriesQueryLexer.RP;
  }
}
