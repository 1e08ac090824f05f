package com.wellerix.server.web.cmf.wizard.common.objstore;

import com.wellerix.cmf.model.DbCluster;

/**
 * An interface for various common checks (when adding various object store types) to validate services.
 */
public interface RequirementCheck {
  /**
   * Common prefix of the message keys used by the checks.
   */
  String MSG_PREFIX = "message.wizard.common.objstore.validation.";

  /**
   * Run the check, update the results in the results object.
   */
  void runAndUpdateResults(final DbCluster cluster, final RequirementCheckResults results);
}
