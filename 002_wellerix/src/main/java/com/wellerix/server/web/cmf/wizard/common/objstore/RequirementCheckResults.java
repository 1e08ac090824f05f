package com.wellerix.server.web.cmf.wizard.common.objstore;

import com.wellerix.server.web.common.MessageAndLink;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * This is a bundle of results, from various RequirementCheck's to present to the user.
 */
public class RequirementCheckResults {
  public List<String> validationSuccesses = Lists.newArrayList();
  /**
   * Errors that apply in every mode, unlike the mode-specific sets below.
   */
  public List<MessageAndLink> validationErrors = Lists.newArrayList();

  /**
   * Messages for the unsecured and the secured setup are kept separately so the page can show the
   * set that applies.
   */
  public RequirementCheckMessageSet unsecureMode = new RequirementCheckMessageSet();
  public RequirementCheckMessageSet secureMode = new RequirementCheckMessageSet();
}
