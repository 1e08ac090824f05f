package com.wellerix.server.web.cmf;

import com.wellerix.cmf.tsquery.QuerySpec.TsqueryTable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.List;

/**
 * A FromAutoCompleter is an auto completer that suggests table names when we're
 * in 'from' clause of an AQL query and we're in the state of choosing a table.
 * This class also recognises when we're done choosing a table and we're starting
 * to do some filtering in the 'where' clause.
 * When this happens, this class starts suggesting that the user maybe insert a
 * 'where' clause. 'where' is the only string that's allowed here. 
 */
public class FromAutoCompleter extends AutoCompleter {

  private static final ImmutableMap<String, String> tableNameMap;
  private static final ImmutableMap<String, String> whereMap;

  static {
    // Put all the valid AQL table names in tableNameMap
    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
    // Table names come straight from the enum's toString, so renaming a constant changes what is
    // suggested.
    for (TsqueryTable t : TsqueryTable.values()) {
      // IMPALA_QUERY_DETAILS is not offered as a table.
      if (!t.equals(TsqueryTable.IMPALA_QUERY_DETAILS)) {
        builder.put(t.toString(), t.toString());
      }
    }
    tableNameMap = builder.build();
    // The only suggestion once a table token is complete.
    whereMap = ImmutableMap.of("WHERE", "WHERE");
  }

  public FromAutoCompleter() {
    super();
  }

  @Override
  public List<TypeaheadCompletion> getCompletionsInternal(
      String query,
      int nItemsToReturn) {

    // A null query fails fast with a NullPointerException.
    Preconditions.checkNotNull(query);

    TokenInfo tokenInfo = getTokenInfo(query);

    // Once a table token has been completed, only 'where' is suggested.
    boolean allowWhere =
      (tokenInfo.tokens.size() != 0 &&
          tokenInfo.oneBack != null);

    // With no tokens, or no completed previous token, table names are offered.
    if (allowWhere) {
      return getCompletions(tokenInfo.current, whereMap, query);
    } else {
      // Return table names here!
      return getCompletions(tokenInfo.current, tableNameMap, query);
    }
  }
}
