/*
 * Builds the Hive entries for a status page: two JDBC URLs taken from the generator, each paired
 * with its own help link, followed by the generator's Hive notes.
 */
package com.wellerix.server.web.cmf.conn;

import com.beust.jcommander.internal.Lists;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.ExternalLink;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.LabelDescriptionAndLink;

import java.util.List;

/**
 * This class is an associated data bean that is used to display connection
 * strings (JDBC, Apache-friendly JDBC, etc.) on the hive-service status-page.
 */
public class HiveConnectionStrings {

  public List<LabelDescriptionAndLink> build(ConnectionStringGenerator connStringGenerator) {

    List<LabelDescriptionAndLink> result = Lists.newLinkedList();
    final String learnMore = I18n.t("label.learnMore");

    // Holds the hive2 JDBC URL, whose AuthMech, Kerberos and SSL settings come from the
    // generator's extracted service config.
    LabelDescriptionAndLink impalaJdbc = new LabelDescriptionAndLink(I18n.t("label.hive.jdbc"),
            connStringGenerator.constructHiveJdbcUrl(),
            new ExternalLink(learnMore, CmfPath.Help.getHiveJdbcHelpUrl()));
    LabelDescriptionAndLink apacheHiveJdbc = new LabelDescriptionAndLink(I18n.t("label.hive.jdbc.apache"),
            connStringGenerator.constructApacheHiveJdbcUrl(),
            new ExternalLink(learnMore, CmfPath.Help.getApacheJdbcHelpUrl()));

    // The list keeps insertion order, so the vendor-style URL is listed before the Apache-style
    // one.
    result.add(impalaJdbc);
    result.add(apacheHiveJdbc);

    // Notes go after the URLs; getHiveConnectionStringNotes returns an empty list, so nothing is
    // added.
    result.addAll(connStringGenerator.getHiveConnectionStringNotes());

    return result;
  }
}
