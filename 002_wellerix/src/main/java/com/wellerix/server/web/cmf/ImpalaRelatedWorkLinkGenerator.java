/*
 * Builds the related-work links attached to an Impala query, each pairing a localized label with a
 * filter expression that finds other queries sharing some attribute. The rules run in a fixed
 * order (same user, then same pool) through RelatedWorkLink.RelatedWorkLinkRule.runRules, and
 * populateLinks stores the result on the query itself.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.RelatedWorkLink;
import com.wellerix.cmf.tsquery.QueryBuilder;
import com.wellerix.cmon.firehose.ImpalaQuery;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.drools.core.util.StringUtils;

public class ImpalaRelatedWorkLinkGenerator {
  private static abstract class ImpalaRelatedWorkLinkRule
      extends RelatedWorkLink.RelatedWorkLinkRule<ImpalaQuery> {
  }

  /**
   * The order here decides the order in which the rules run: user first, then pool.
   */
  @VisibleForTesting
  static final List<RelatedWorkLink.RelatedWorkLinkRule<ImpalaQuery>> APP_LINK_RULES =
      ImmutableList.of(new SameUserRule(), new SamePoolRule());

  @VisibleForTesting
  Iterable<RelatedWorkLink.RelatedWorkLinkRule<ImpalaQuery>> getAllRules() {
    return APP_LINK_RULES;
  }

  public void populateLinks(ImpalaQuery query) {
    Preconditions.checkNotNull(query);
    // Overwrites whatever app links the query had with the links from this run.
    query.setAppLinks(RelatedWorkLink.RelatedWorkLinkRule.runRules(APP_LINK_RULES, query));
  }

  @VisibleForTesting
  static class SameUserRule extends ImpalaRelatedWorkLinkRule {
    private final static String i18nKey = "impala.app_link.same_user";

    @Override
    public RelatedWorkLink createLink(ImpalaQuery query) {
      Preconditions.checkNotNull(query);
      // The user is escaped before it is placed inside double quotes; for example, user alice
      // gives the filter: user = "alice".
      return new RelatedWorkLink(I18n.t(i18nKey), String.format("user = \"%s\"",
          QueryBuilder.escape(query.getUser())));
    }

    public String getI18nKey() {
      return i18nKey;
    }
  }

  @VisibleForTesting
  static class SamePoolRule extends ImpalaRelatedWorkLinkRule {
    private final static String i18nKey = "impala.app_link.same_pool";

    @Override
    public RelatedWorkLink createLink(ImpalaQuery query) {
      Preconditions.checkNotNull(query);
      String pool = query.getPool();
      // A null or empty pool produces no link (null) rather than a filter matching an empty pool
      // name.
      if (StringUtils.isEmpty(pool)) {
        return null;
      }
      return new RelatedWorkLink(
          I18n.t(i18nKey),
          String.format("pool = \"%s\"", QueryBuilder.escape(pool)));
    }

    public String getI18nKey() {
      return i18nKey;
    }
  }
}
