/*
 * Maps a configuration parameter's spec to the kind of UI control used to render it.
 * findControlType takes the ParamSpec from the validation context and tests it against a fixed
 * sequence of spec types and specific spec constants. It returns the first match and falls back to
 * TEXT. Because the first matching test wins, the order of the checks decides the result for any
 * spec that would pass more than one of them.
 */
package com.wellerix.server.web.cmf.config;

import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractRoleParamSpec;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.DateTimeParamSpec;
import com.wellerix.cmf.service.config.DualPercentThresholdParamSpec;
import com.wellerix.cmf.service.config.DualThresholdParamSpec;
import com.wellerix.cmf.service.config.EnvironmentParamSpec;
import com.wellerix.cmf.service.config.ExternalAccountParamSpec;
import com.wellerix.cmf.service.config.FSConfigParamSpec;
import com.wellerix.cmf.service.config.FSRulesParamSpec;
import com.wellerix.cmf.service.config.HdfsWebInterfaceRoleParamSpec;
import com.wellerix.cmf.service.config.LogEventWhitelistParamSpec;
import com.wellerix.cmf.service.config.MetricFilterParamSpec;
import com.wellerix.cmf.service.config.MultipleChoiceParamSpec;
import com.wellerix.cmf.service.config.NMResourceAllocationListParamSpec;
import com.wellerix.cmf.service.config.NavigatorEventFilterParamSpec;
import com.wellerix.cmf.service.config.NavigatorEventTrackerParamSpec;
import com.wellerix.cmf.service.config.ParagraphParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec;
import com.wellerix.cmf.service.config.ResourceTypeListParamSpec;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.UmaskParamSpec;
import com.wellerix.cmf.service.config.XmlParagraphParamSpec;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.server.web.cmf.ConfigWidgetManager;

public enum ParamSpecControlType {

  CHECKBOX,
  RADIO,
  DROPDOWN,
  ENVIRONMENT,
  LIST,
  TEXT,
  TEXTAREA,
  UMASK,
  HADOOP_SAFETY_VALVE,
  PASSWORD,
  DATE,
  DUAL_THRESHOLD,
  LOG_EVENT_WHITELIST,
  NAVIGATOR_EVENT_FILTER,
  NAVIGATOR_EVENT_TRACKER,
  REDACTION_POLICY,
  KERBEROS_TRUSTED_REALMS,
  RESOURCE_TYPES,
  RESOURCE_ALLOCATIONS,
  METRIC_FILTER,
  COLOR;

  /**
   * Logic for finding the control type based on the parameter spec.
   *
   */
  public static ParamSpecControlType findControlType(ConfigWidgetManager configManager,
                                                     ValidationContext vc) {

    ParamSpec<?> paramSpec = vc.getParamSpec();

    // Password specs are tested first, so they get a PASSWORD control before any later type or
    // constant test can apply.
    if (paramSpec instanceof PasswordParamSpec) {
      return PASSWORD;
    }

    if (paramSpec instanceof BooleanParamSpec) {
      return CHECKBOX;
    }

    if (paramSpec instanceof ExternalAccountParamSpec) {
      return DROPDOWN;
    }

    // Choice-like spec types normally render as RADIO. Only the custom header color constant,
    // compared by equality, becomes COLOR, and only when it is one of these four types.
    if (paramSpec instanceof MultipleChoiceParamSpec ||
        paramSpec instanceof ServiceParamSpec ||
        paramSpec instanceof HdfsWebInterfaceRoleParamSpec ||
        paramSpec instanceof AbstractRoleParamSpec) {
      // "COLOR" is the special case here.
      if (paramSpec.equals(ScmParams.CUSTOM_HEADER_COLOR)) {
        return COLOR;
      } else {
        return RADIO;
      }
    }

    if (paramSpec instanceof StringListParamSpec ||
        paramSpec instanceof PrefixedPathListParamSpec) {
      return LIST;
    }

    if (paramSpec instanceof LogEventWhitelistParamSpec) {
      return LOG_EVENT_WHITELIST;
    }

    if (paramSpec instanceof NavigatorEventFilterParamSpec) {
      return NAVIGATOR_EVENT_FILTER;
    }

    if (paramSpec instanceof NavigatorEventTrackerParamSpec) {
      return NAVIGATOR_EVENT_TRACKER;
    }

    // These equality checks against named constants run only after every earlier instanceof test
    // has failed. A listed constant that is also, say, a string list spec would return LIST
    // instead.
    if (paramSpec.equals(SecurityParams.REDACTION_POLICY) ||
        paramSpec.equals(ScmParams.DIAG_BUNDLE_REDACTION_POLICY)) {
      return REDACTION_POLICY;
    }

    if (paramSpec.equals(ScmParams.KERBEROS_TRUSTED_REALMS)) {
      return KERBEROS_TRUSTED_REALMS;
    }

    // XML paragraphs in HADOOP_XML format get the safety-valve editor. The exception is a spec
    // whose template name equals that of the YARN capacity scheduler config, which gets TEXTAREA,
    // as every non-Hadoop XML paragraph does.
    if (paramSpec instanceof XmlParagraphParamSpec) {
      if (paramSpec.getValueFormat() == ParamSpec.ValueFormat.HADOOP_XML) {
        // The comparison is by template name, not by spec identity, so any spec sharing that
        // template name is matched.
        if (YarnParams.RM_CAPACITY_SCHEDULER_CONFIG.getTemplateName().equals(paramSpec.getTemplateName())) {
          return TEXTAREA;
        }
        return HADOOP_SAFETY_VALVE;
      } else {
        return TEXTAREA;
      }
    }

    if (paramSpec instanceof FSConfigParamSpec) {
      return TEXTAREA;
    }

    if (paramSpec instanceof FSRulesParamSpec) {
      return TEXTAREA;
    }

    if (paramSpec instanceof MetricFilterParamSpec) {
      return METRIC_FILTER;
    }

    if (paramSpec instanceof EnvironmentParamSpec) {
      return ENVIRONMENT;
    }

    // Plain paragraph specs are tested after the XML paragraph, FS config and FS rules checks, so
    // those earlier checks decide any spec that would also pass this one.
    if (paramSpec instanceof ParagraphParamSpec) {
      return TEXTAREA;
    }

    if (paramSpec instanceof DateTimeParamSpec) {
      return DATE;
    }

    if (paramSpec instanceof DualPercentThresholdParamSpec || paramSpec instanceof DualThresholdParamSpec) {
      return DUAL_THRESHOLD;
    }

    if (paramSpec instanceof UmaskParamSpec) {
      return UMASK;
    }

    if (paramSpec instanceof ResourceTypeListParamSpec) {
      return RESOURCE_TYPES;
    }

    if (paramSpec instanceof NMResourceAllocationListParamSpec) {
      return RESOURCE_ALLOCATIONS;
    }

    // Any spec not matched by the checks above falls back to a plain TEXT control.
    return TEXT;
  }

}
