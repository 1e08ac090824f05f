package com.wellerix.server.web.cmf.config;

/**
 * Filter out all config properties which do not match the query. The check
 * is a case-insensitive match with the display name, template name, or description.
 */
public class SearchConfigFilterStrategy implements ConfigFilterStrategy {

  private final String query;

  public SearchConfigFilterStrategy(String query) {
    // The query is lowercased once, and each field is lowercased at match time, which makes the
    // substring match case-insensitive.
    this.query = query.toLowerCase();
  }

  private boolean contains(String field) {
    if (field != null) {
      // An empty query is a substring of every non-null field, so it matches any property that has
      // at least one non-null field.
      return field.toLowerCase().indexOf(query) != -1;
    }
    return false;
  }

  @Override
  public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
    // Null fields never match, so a property with all three fields null is always filtered out.
    if (contains(paramSpecProperty.getTemplateName())) {
      return true;
    }
    if (contains(paramSpecProperty.getDisplayName())) {
      return true;
    }
    if (contains(paramSpecProperty.getDescription())) {
      return true;
    }
    return false;
  }

  @Override
  public boolean filterMatchesValue(ParamSpecValue paramSpecValue) {
    return true;
  }

  @Override
  public boolean isPostCreationFilter() {
    return false;
  }
}
