/*
 * Registers a Hue upgrade handler for 6.0.0 whose only addition is naming HuePythonVersionCheck as
 * the command to run before the upgrade.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.collect.ImmutableList;

import java.util.List;

@RegisteredVersion("6.0.0")
public class Hue60 extends AbstractUpgradeHandler {
  public Hue60() {
    super("HUE");
  }

  @Override
  public List<String> getPreUpgradeCheckCommandNames(DbService service) {
    return ImmutableList.of("HuePythonVersionCheck");
  }
}
