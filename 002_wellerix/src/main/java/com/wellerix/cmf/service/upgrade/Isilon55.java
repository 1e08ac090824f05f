/*
 * Supplies the confirmation shown when upgrading an ISILON service at 5.5.0. The list always holds
 * one entry, whatever service is passed.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Update handler for Isilon 5.5.0
 */
@RegisteredVersion("5.5.0")
public class Isilon55 extends AbstractUpgradeHandler {
  public Isilon55() {
    super("ISILON");
  }

  @Override
  public List<ConfirmInfo> getConfirmations(DbService service) {
    // The directory path fills the argument of the localized explanation; the second message is
    // the prompt the user confirms.
    return ImmutableList.of(
            new ConfirmInfo(I18n.t("message.command.cluster.upgrade.isilon.mr2Directory.explanation",
                    "/user/yarn/mapreduce/mr-framework/"),
                    I18n.t("message.command.cluster.upgrade.isilon.mr2Directory.confirmation")));
  }
}
