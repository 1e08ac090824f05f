/*
 * Mutable bean that pairs one QueryTerm with mandatory and readonly flags, both false until set.
 */
package com.wellerix.server.web.headlamp.hdfs;

import com.wellerix.headlamp.api.QueryTerm;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

public class CannedQueryTermSpec
{
  private QueryTerm term;
  private boolean mandatory = false;
  private boolean readonly = false;

  /**
   * The term goes through ThriftToJacksonSerializer, not default bean serialization. These
   * annotations are from com.fasterxml Jackson, unlike the org.codehaus ones in CannedQuery.
   */
  @JsonProperty
  @JsonSerialize(using=ThriftToJacksonSerializer.class)
  public QueryTerm getTerm() {
    return this.term;
  }

  public void setTerm(QueryTerm term) {
    this.term = term;
  }

  @JsonProperty
  public boolean isMandatory() {
    return this.mandatory;
  }

  public void setMandatory(boolean mandatory) {
    this.mandatory = mandatory;
  }

  @JsonProperty
  public boolean isReadonly() {
    return this.readonly;
  }

  public void setReadonly(boolean readonly) {
    this.readonly = readonly;
  }
}
