/*
 * The enum supplies message keys that take no arguments. getConfirmations translates two of them
 * into a single ConfirmInfo, the same one for any service passed in.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * During 5.13 upgrades, adds a confirmation for the sentry service which
 * warns the user about increasing memory.
 */
@RegisteredVersion("5.13.0")
public class Sentry513 extends AbstractUpgradeHandler {

  public enum I18nKeys implements I18nKey {
    INCREASE_MEMORY,
    INCREASE_MEMORY_CONFIRMATION;

    @Override
    public String getKey() {
      // The key is the fixed prefix plus the lowercased constant name, so INCREASE_MEMORY yields
      // message.command.cluster.upgrade.sentry.cdh513.increase_memory.
      return "message.command.cluster.upgrade.sentry.cdh513." + this.name().toLowerCase();
    }

    @Override
    public int getNumArgs() {
      // Neither message takes arguments.
      return 0;
    }
  }

  public Sentry513() {
    super("SENTRY");
  }

  @Override
  public List<ConfirmInfo> getConfirmations(DbService service) {

    return ImmutableList.of(new ConfirmInfo(
        I18n.t(I18nKeys.INCREASE_MEMORY),
        I18n.t(I18nKeys.INCREASE_MEMORY_CONFIRMATION))
    );
  }
}
