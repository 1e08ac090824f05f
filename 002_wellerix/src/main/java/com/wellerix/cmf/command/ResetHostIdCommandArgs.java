/*
 * Carries the new host id that ResetHostIdCommand hands to its reset script as the sole argument;
 * the string form shows just that id.
 */
package com.wellerix.cmf.command;

import com.google.common.base.MoreObjects;

public class ResetHostIdCommandArgs extends CmdArgs {
  public final String newId;

  public ResetHostIdCommandArgs(String newId) {
    this.newId = newId;
  }

  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    return MoreObjects.toStringHelper(this)
        .add("newId", newId);
  }
}
