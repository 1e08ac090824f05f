package com.wellerix.server.web.cmf.conn;

import com.beust.jcommander.internal.Lists;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.ExternalLink;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.LabelDescriptionAndLink;

import java.util.List;

/**
 * This class is an associated data bean that is used to display connection
 * strings (Impala shell command) on the impala-service status-page.
 */
public class ImpalaConnectionStrings {

  public List<LabelDescriptionAndLink> build(ConnectionStringGenerator connStringGenerator) {

    List<LabelDescriptionAndLink> result = Lists.newLinkedList();
    final String learnMore = I18n.t("label.learnMore");

    // Only the shell command is shown; Impala JDBC URLs and notes are not included in this list.
    LabelDescriptionAndLink shellCommand = new LabelDescriptionAndLink(I18n.t("label.impala.shellCommand"),
            connStringGenerator.constructImpalaShellCommand(),
            new ExternalLink(learnMore, CmfPath.Help.getImpalaShellHelpUrl()));

    result.add(shellCommand);

    return result;
  }
}
