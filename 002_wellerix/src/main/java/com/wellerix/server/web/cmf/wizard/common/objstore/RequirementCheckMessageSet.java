package com.wellerix.server.web.cmf.wizard.common.objstore;

import com.wellerix.server.web.common.MessageAndLink;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * This is a bundle of messages to be reported back to the user.
 */
public class RequirementCheckMessageSet {
  /**
   * Lists start empty and are filled in place by the checks.
   */
  public List<String> caveats = Lists.newArrayList();
  public List<MessageAndLink> errors = Lists.newArrayList();
  public List<String> alerts = Lists.newArrayList();
}
