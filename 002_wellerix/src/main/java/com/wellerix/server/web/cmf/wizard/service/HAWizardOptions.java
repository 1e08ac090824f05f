package com.wellerix.server.web.cmf.wizard.service;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A data structure that encapsulates the kwargs to be passed into HA wizard.
 */
public class HAWizardOptions {

  /**
   * These values are relative step paths that get joined to the prefix
   * services/{serviceId}/{wizardType}/ in GenericAddRoleWizardController. They must match its
   * mappings exactly, e.g. "review" maps to services/{id}/enableHA/review.
   */
  @JsonProperty
  final String roleAssignmentsUrl = "roleAssignments";
  @JsonProperty
  final String reviewUrl = "review";
  @JsonProperty
  final String reviewConfigUrl = "reviewConfig";
  @JsonProperty
  final String updateUrl = "update";
  @JsonProperty
  final String commandUrl = "command";
  @JsonProperty
  final String cleanUpUrl = "cleanUp";
}
