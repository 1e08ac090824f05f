package com.wellerix.server.web.cmf.yarn.components;

import com.wellerix.cmf.model.RelatedWorkLink;
import com.wellerix.cmf.model.RelatedWorkLink.RelatedWorkLinkRule;
import com.wellerix.cmf.tsquery.QueryBuilder;
import com.wellerix.cmon.firehose.YarnApplication;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Generate links for YARN applications.
 */
public class YarnRelatedWorkLinkGenerator {

  /**
   * Common base class for the YARN related work link rules.
   */
  private static abstract class YarnRelatedWorkLinkRule extends RelatedWorkLinkRule<YarnApplication> {
  }

  /**
   * Creates a generator of links to other related work.
   *
   * @param httpsEnabled          True if YARN is deployed with TLS/SSL enabled.
   * @param jobHistoryServerUrl   The URL of the job history server. If set to null,
   *                              the "View in MapReduce JobHistory Server" will not
   *                              be shown.
   */
  public YarnRelatedWorkLinkGenerator(boolean httpsEnabled, String jobHistoryServerUrl,
                                      boolean isYarnUI2Enabled) {
    // Completed-app rules get only the job history link, and only when a job history URL was
    // given; a null URL leaves this list empty.
    ImmutableList.Builder<RelatedWorkLinkRule<YarnApplication>> builder =
        new ImmutableList.Builder<RelatedWorkLinkRule<YarnApplication>>();
    if (jobHistoryServerUrl != null) {
      builder.add(new JobHistoryServerLinkRule(jobHistoryServerUrl));
    }
    serviceSpecificCompletedExternalLinkRules = builder.build();

    // The builder is reused for the running-app list; build() has already copied the completed-app
    // rules, so this does not change them.
    builder = new ImmutableList.Builder<RelatedWorkLinkRule<YarnApplication>>();
    builder.add(new ApplicationMasterServerLinkRule(httpsEnabled));
    builder.add(new ResourceManagerServerLinkRule(isYarnUI2Enabled));
    serviceSpecificRunningExternalLinkRules = builder.build();
  }

  private final List<RelatedWorkLinkRule<YarnApplication>>
      serviceSpecificCompletedExternalLinkRules;
  private final List<RelatedWorkLinkRule<YarnApplication>>
      serviceSpecificRunningExternalLinkRules;

  /**
   * Populate links given a {@code YarnApplication}.
   *
   * @param app The {@code YarnApplication} to compute the links for.
   */
  public void populateLinks(YarnApplication app) {
    Preconditions.checkNotNull(app);

    // Populate the application links.
    app.setAppLinks(RelatedWorkLinkRule.runRules(APP_LINK_RULES, app));

    // Prepare external links.
    populateExternalLinks(app);
  }

  /**
   * Return the appropriate link for the Application Details.
   *
   * @param app                   The {@code YarnApplication} to compute the link
   *                              for.
   * @param mrJobHistoryServerUrl The URL of the MR job history server.
   * @param isYarnUI2Enabled      True if YARN is deployed with Resource Manager UI2 enabled.
   * @return The link that should be available for the app.
   */
  public static RelatedWorkLink getApplicationDetailsLink(YarnApplication app,
      String mrJobHistoryServerUrl, boolean isYarnUI2Enabled) {
    Preconditions.checkNotNull(app);
    // The job history URL is required here even when the resource manager link would be returned,
    // because it is checked before either link is built.
    Preconditions.checkNotNull(mrJobHistoryServerUrl);

    // The resource manager link is preferred over the job history link, which is used only when
    // the app has no RM HTTP address. The job history link is itself null unless the app ID starts
    // with "job_", so this method can return null.
    RelatedWorkLink rmLink = new ResourceManagerServerLinkRule(isYarnUI2Enabled).createLink(app);
    if (rmLink != null) {
      return rmLink;
    }
    return new JobHistoryServerLinkRule(mrJobHistoryServerUrl).
        createLink(app);
  }

  /**
   * Add external links to a YarnApplication based on the following heuristics.
   * 1. If it is a running application, something along the lines of "Track Application" will appear.
   * 2. If it is a completed MR job, a link to the MR job history server will appear.
   *
   * @param app          The app to create external link for.
   */
  private void populateExternalLinks(YarnApplication app) {
    // Populate the external links based on whether the application is completed or not.
    List<RelatedWorkLinkRule<YarnApplication>> externalLinkRules =
      Lists.newArrayList();
    // Completed and running apps get disjoint rule sets: static rules first, then the rules built
    // in the constructor, so link order follows list order.
    if (app.isCompleted()) {
      externalLinkRules.addAll(COMPLETED_EXTERNAL_LINK_RULES);
      externalLinkRules.addAll(serviceSpecificCompletedExternalLinkRules);
    } else { // running application
      externalLinkRules.addAll(RUNNING_EXTERNAL_LINK_RULES);
      externalLinkRules.addAll(serviceSpecificRunningExternalLinkRules);
    }

    app.setExternalLinks(RelatedWorkLinkRule.runRules(externalLinkRules, app));
  }

  // All rules that can be used to deduce related work.
  @VisibleForTesting
  static final List<RelatedWorkLinkRule<YarnApplication>> APP_LINK_RULES =
      ImmutableList.of(
          new SameIdRule("yarn.app_link.hive_query",
              "hive_query_id"),
          new SameIdRule("yarn.app_link.oozie_workflow",
              "oozie_id"),
          new SameIdRule("yarn.app_link.pig_script",
              "pig_id"),
          new SimilarMRJobRule(),
          new SameUserRule());

  @VisibleForTesting
  static final List<RelatedWorkLinkRule<YarnApplication>> RUNNING_EXTERNAL_LINK_RULES =
      ImmutableList.of(new ApplicationMasterTrackingLinkRule());

  @VisibleForTesting
  static final List<RelatedWorkLinkRule<YarnApplication>> COMPLETED_EXTERNAL_LINK_RULES =
      ImmutableList.of();

  /**
   * Return all rules that can be used to deduce related work links. Used for tests only.
   */
  @VisibleForTesting
  List<RelatedWorkLinkRule<YarnApplication>> getAllRules() {
    // The running service-specific rules are not included, so this list never holds the
    // application master or resource manager rules.
    List<RelatedWorkLinkRule<YarnApplication>> rules = Lists.newArrayList();
    rules.addAll(APP_LINK_RULES);
    rules.addAll(COMPLETED_EXTERNAL_LINK_RULES);
    rules.addAll(RUNNING_EXTERNAL_LINK_RULES);
    rules.addAll(serviceSpecificCompletedExternalLinkRules);
    return rules;
  }

  // Separate the rules in different classes
  @VisibleForTesting
  static class SameIdRule extends YarnRelatedWorkLinkRule {
    private final String idAttrName;
    private final String i18nKey;

    /**
     * Creates an "Find X Job(s) which have the same Y as this Job" link.
     *
     * @param i18nKey    the i18n key of the string describing the link.
     * @param idAttrName the name of the ID Attribute. */
    @VisibleForTesting
    SameIdRule(String i18nKey, String idAttrName) {
      Preconditions.checkNotNull(i18nKey);
      Preconditions.checkNotNull(idAttrName);
      this.i18nKey = i18nKey;
      this.idAttrName = idAttrName;
    }

    @Override
    public RelatedWorkLink createLink(YarnApplication app) {
      Preconditions.checkNotNull(app);
      // Only apps that carry the synthetic ID attribute get this link; a missing attribute means
      // no link rather than a query with an empty value.
      String val = app.getSyntheticAttributes().get(idAttrName);
      if (val == null) {
        return null;
      }
      // For example, idAttrName "pig_id" with value abc gives the query pig_id = "abc", with the
      // value escaped for the query language.
      return new RelatedWorkLink(I18n.t(i18nKey), String.format(
          "%s = \"%s\"",
          idAttrName,
          QueryBuilder.escape(val)));
    }

    public String getI18nKey() {
      return i18nKey;
    }
  }

  @VisibleForTesting
  static class SimilarMRJobRule extends YarnRelatedWorkLinkRule {
    private static final String i18nKey = "yarn.app_link.similar_mr2_jobs";

    @Override
    public RelatedWorkLink createLink(YarnApplication app) {
      Preconditions.checkNotNull(app);
      Map<String, String> syntheticAttrs = app.getSyntheticAttributes();
      String user = app.getUser();
      String mapClass = syntheticAttrs.get("mapper_class");
      String reduceClass = syntheticAttrs.get("reducer_class");
      String input = syntheticAttrs.get("input_dir");
      // User and mapper class are the minimum for a "similar job" query; reducer class and input
      // directory only narrow it when present.
      if (user == null || mapClass == null) {
        return null;
      }
      List<String> clauses = Lists.newArrayList();
      clauses.add(String.format("%s = \"%s\"",
          "user",
          QueryBuilder.escape(user)));
      clauses.add(String.format("%s = \"%s\"",
          "mapper_class",
          QueryBuilder.escape(mapClass)));
      if (reduceClass != null) {
        clauses.add(String.format("%s = \"%s\"",
            "reducer_class",
            QueryBuilder.escape(reduceClass)));
      }
      if (null != input) {
        clauses.add(String.format("%s = \"%s\"",
            "input_dir",
            QueryBuilder.escape(input)));
      }

      // All clauses must match, for example user = "u" AND mapper_class = "M".
      return new RelatedWorkLink(I18n.t(i18nKey),
          StringUtils.join(clauses, " AND "));
    }

    public String getI18nKey() {
      return i18nKey;
    }

  }

  @VisibleForTesting
  static class SameUserRule extends YarnRelatedWorkLinkRule {
    private static final String i18nKey = "yarn.app_link.same_user";

    @Override
    public RelatedWorkLink createLink(YarnApplication app) {
      Preconditions.checkNotNull(app);
      // No null check on the user: this rule always yields a link, unlike the other rules.
      return new RelatedWorkLink(I18n.t(i18nKey), String.format(
          "user = \"%s\"",
          QueryBuilder.escape(app.getUser())));
    }

    public String getI18nKey() {
      return i18nKey;
    }

  }

  @VisibleForTesting
  static class SamePoolRule extends YarnRelatedWorkLinkRule {
    private static final String i18nKey = "yarn.app_link.same_pool";

    @Override
    public RelatedWorkLink createLink(YarnApplication app) {
      Preconditions.checkNotNull(app);
      return new RelatedWorkLink(I18n.t(i18nKey), String.format(
          "pool = \"%s\"",
          QueryBuilder.escape(app.getPool())));
    }

    public String getI18nKey() {
      return i18nKey;
    }

  }

  @VisibleForTesting
  static class ApplicationMasterServerLinkRule extends YarnRelatedWorkLinkRule {
    private static final String i18nKey =
        "yarn.external_link.application_master";
    private final boolean httpsEnabled;

    /**
     * Creates a link to the application master
     *
     * @param httpsEnabled if TLS/SSL is enabled for YARN.
     */
    @VisibleForTesting
    ApplicationMasterServerLinkRule(boolean httpsEnabled) {
      this.httpsEnabled = httpsEnabled;
    }

    @Override
    public RelatedWorkLink createLink(YarnApplication app) {
      Preconditions.checkNotNull(app);
      if (app.getAmHostHttpAddress() == null) {
        return null;
      }
      String address = app.getAmHostHttpAddress();
      // An address that already has a scheme is kept as is. Because the "http" prefix test also
      // matches "https", the second test never changes the result. Only bare host:port addresses
      // get the scheme chosen by httpsEnabled.
      if (!StringUtils.startsWithIgnoreCase(address, "http") &&
          !StringUtils.startsWithIgnoreCase(address, "https")) {
        String schema = httpsEnabled ? "https" : "http";
        address = String.format("%s://" + "%s", schema,
            app.getAmHostHttpAddress());
      }
      return new RelatedWorkLink(I18n.t(i18nKey),
          address + "/node/application/" + app.getId());
    }

    public String getI18nKey() {
      return i18nKey;
    }

  }

  @VisibleForTesting
  static class ResourceManagerServerLinkRule extends YarnRelatedWorkLinkRule {
    private static final String i18nKey = "yarn.external_link.resource_manager";
    private static final String UI1_URL_PART = "/cluster/app/";
    private static final String UI2_URL_PART = "/ui2/#/yarn-app/";

    private final boolean useYarnUI2;

    /**
     * Creates a link to the resource manager
     *
     * @param useYarnUI2 if YARN UI2 is supported.
     */
    ResourceManagerServerLinkRule(boolean useYarnUI2) {
      this.useYarnUI2 = useYarnUI2;
    }

    @Override
    public RelatedWorkLink createLink(YarnApplication app) {
      Preconditions.checkNotNull(app);
      // For example, with UI2 the link is <rm>/ui2/#/yarn-app/<id>, and with UI1 it is
      // <rm>/cluster/app/<id>.
      String uiUrlPart = useYarnUI2 ? UI2_URL_PART : UI1_URL_PART;

      if (app.getRmHttpAddress() == null) return null;
      return new RelatedWorkLink(I18n.t(i18nKey),
          app.getRmHttpAddress() + uiUrlPart + app.getId());
    }

    public String getI18nKey() {
      return i18nKey;
    }

  }

  @VisibleForTesting
  static class JobHistoryServerLinkRule extends YarnRelatedWorkLinkRule {
    private static final String i18nKey = "yarn.external_link.jobhistory";
    private final String jobHistoryUrl;
    private final String optionalSlash;

    /**
     * Creates a link to an MR Job History Server web UI
     *
     * @param url  The URL of the job history server. Should point to the root.
     *             A trailing slash is optional.
     */
    @VisibleForTesting
    JobHistoryServerLinkRule(String url) {
      Preconditions.checkNotNull(url);
      this.jobHistoryUrl = url;
      // The slash is decided once here, so a URL with or without a trailing slash gives exactly
      // one slash before "jobhistory/job/".
      if (url.endsWith("/")) {
        this.optionalSlash = "";
      } else {
        this.optionalSlash = "/";
      }
    }

    @Override
    public RelatedWorkLink createLink(YarnApplication app) {
      Preconditions.checkNotNull(app);
      // Only MapReduce job IDs (prefix "job_") have job history pages; any other ID, including
      // null, gives no link.
      if (StringUtils.startsWith(app.getId(), "job_")) {
        return new RelatedWorkLink(I18n.t(i18nKey),
            jobHistoryUrl + optionalSlash +
                "jobhistory/job/" + app.getId());
      }
      return null;
    }

    public String getI18nKey() {
      return i18nKey;
    }

  }

  @VisibleForTesting
  static class ApplicationMasterTrackingLinkRule extends YarnRelatedWorkLinkRule {
    private static final String i18nKey =
        "yarn.external_link.track_application";

    /**
     * Creates a link that tracks an application through the Application tracking URL.
     */
    ApplicationMasterTrackingLinkRule() {
    }

    @Override
    public RelatedWorkLink createLink(YarnApplication app) {
      Preconditions.checkNotNull(app);
      String trackingUrl =
          app.getSyntheticAttributes().get("tracking_url");
      // The tracking URL is used verbatim, with no scheme added.
      if (trackingUrl == null) {
        return null;
      }

      return new RelatedWorkLink(I18n.t(i18nKey), trackingUrl);
    }

    public String getI18nKey() {
      return i18nKey;
    }

  }
}
