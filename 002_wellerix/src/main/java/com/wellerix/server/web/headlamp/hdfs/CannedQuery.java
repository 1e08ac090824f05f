/*
 * Holds one predefined HDFS file search as an immutable value: its id, a label key, the query
 * terms as a JSON string, the search URL, sort settings and two display flags. The @JsonProperty
 * getters let it serialize to JSON, and BrowseController copies most of them onto the report page.
 */
package com.wellerix.server.web.headlamp.hdfs;

import com.wellerix.headlamp.api.FileSearchType;
import com.wellerix.server.web.common.I18n;

import org.codehaus.jackson.annotate.JsonProperty;

public class CannedQuery
{
  private final String id;
  private final String labelId;
  private final String queryTermsJson;
  private final String searchUrl;
  private final FileSearchType sortBy;
  private final boolean sortReverse;
  private final boolean filterable;
  private final boolean searchOnLoad;

  public CannedQuery(FileSearchModel.QueryId qid, String labelId, String queryTermsJson, String searchUrl, FileSearchType sortBy, boolean sortReverse, boolean filterable, boolean searchOnLoad)
  {
    // Only the enum constant's name is kept, so qid must not be null.
    this.id = qid.name();
    this.labelId = labelId;
    this.queryTermsJson = queryTermsJson;
    this.searchUrl = searchUrl;
    this.sortBy = sortBy;
    this.sortReverse = sortReverse;
    this.filterable = filterable;
    this.searchOnLoad = searchOnLoad;
  }

  @JsonProperty
  public String getId() {
    return this.id;
  }

  @JsonProperty
  public String getLabel() {
    // The label is resolved through I18n.t on every call; only the key is stored.
    return I18n.t(this.labelId);
  }

  @JsonProperty
  public String getQueryTermsJson() {
    return this.queryTermsJson;
  }

  @JsonProperty
  public String getSearchUrl() {
    return this.searchUrl;
  }

  @JsonProperty
  public String getSortBy() {
    // Serialized as the FileSearchType constant's name, so sortBy must be non-null or this throws.
    return this.sortBy.name();
  }

  @JsonProperty
  public boolean getSortReverse() {
    return this.sortReverse;
  }

  @JsonProperty
  public boolean getSearchOnLoad() {
    return this.searchOnLoad;
  }

  @JsonProperty
  public boolean getFilterable() {
    return this.filterable;
  }
}
