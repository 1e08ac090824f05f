package com.wellerix.server.filter;

import com.wellerix.filter.CompareType;

import java.net.URI;
import java.util.List;

/**
 * A type of {@link FilterDefinition} which is based on a REST endpoint that
 * supports auto completion.
 */
public class AutoCompleteFilterDefinition extends FilterDefinitionImpl {
  /**
   * The URI that will generate a list of the values for completion.
   */
  private URI valueUri;

  /**
   * @return the valueUri
   */
  public URI getValueUri() {
    return valueUri;
  }

  /**
   * @param valueUri the valueUri to set
   */
  public void setValueUri(URI valueUri) {
    this.valueUri = valueUri;
  }

  /**
   * Passes the definition fields to the base class and keeps valueUri separately; the URI is
   * stored as given, so a null URI is accepted and is what getValueUri returns.
   */
  public AutoCompleteFilterDefinition(String displayName, String propertyName,
      List<CompareType> supportedCompareTypes, URI valueUri) {
    super(displayName, propertyName, supportedCompareTypes);
    this.valueUri = valueUri;
  }
}
