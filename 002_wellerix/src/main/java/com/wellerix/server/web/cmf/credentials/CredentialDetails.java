/*
 * Carries the id and principal of one credential, plus an instance supplied by the caller, as a
 * JSON object whose private fields Jackson reads directly.
 */
package com.wellerix.server.web.cmf.credentials;

import com.wellerix.cmf.model.DbCredential;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
class CredentialDetails {

  @JsonProperty
  private Long id;

  @JsonProperty
  private String principal;

  @JsonProperty
  private String instance;

  CredentialDetails(DbCredential credential, String instance) {
    this.id = credential.getId();
    this.principal = credential.getPrincipal();
    // The instance is stored as given and may be null.
    this.instance = instance;
  }
}
