package com.wellerix.server.web.cmf.credentials;

import com.wellerix.cmf.model.DbCredential;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class CredentialsOverviewResponse {
  // [^/]*     matches everything that is not a '/'
  // /         matches a slash
  // ([^/@]*)  matches the instance portion of the principal
  // @         matches the '@' symbol
  // (.*)      matches everything after '@'
  private static final Pattern principalPattern = Pattern.compile("[^/]*/([^/@]*)@(.*)");

  @JsonProperty
  private List<CredentialDetails> credentials = Lists.newArrayList();
  @JsonProperty
  private NavigableSet<String> availableInstances = Sets.newTreeSet();
  @JsonProperty
  private Map<String, String> humanizedValues = Maps.newHashMap();

  /**
   * Every credential is listed, but only those whose principal yields an instance add to
   * availableInstances, a sorted set without duplicates.
   */
  public CredentialsOverviewResponse(List<DbCredential> dbCredentials) {
    // An empty list gives empty credentials and instances, but humanizedValues is still filled.
    for (DbCredential credential : dbCredentials) {
      String instance = extractInstanceFromPrincipal(credential);
      if (instance != null) {
        availableInstances.add(instance);
      }
      credentials.add(new CredentialDetails(credential, instance));
    }
    addHumanizedValues();
  }

  /**
   * Adds translated label values to the response.
   */
  private void addHumanizedValues() {
    humanizedValues.put("clearAll", I18n.t("label.clearAll"));
  }

  /**
   * Processes a principal of the form "a/b@c" extracting b. For example, the principal
   * hdfs/host1.example@EXAMPLE.REALM results in the instance host1.example.
   * Returns null if the principal does not have that form.
   */
  private static String extractInstanceFromPrincipal(DbCredential credential) {
    // The pattern must match the whole principal, so "hdfs@REALM" (no slash) and "a/b/c@R" (two
    // slashes) both yield null.
    Matcher principalMatcher = principalPattern.matcher(credential.getPrincipal());
    if (principalMatcher.matches()) {
      // Group 1 may be empty, as in "hdfs/@REALM", which gives the instance "".
      return principalMatcher.group(1);
    } else {
      return null;
    }
  }
}
