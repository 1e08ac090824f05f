package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The alert settings of one configuration context (such as a service and its role types) for the
 * all-alerts page: which alerts of each type are enabled and which disabled.
 */
public abstract class AlertData {

  private static final Logger LOG = LoggerFactory.getLogger(AlertData.class);

  /**
   * The kinds of alerts, one table each on the all-alerts page.
   */
  public enum AlertItemType {
    HEALTH, LOG, ACTIVITY
  }

  /**
   * One alert row: the resource (e.g. a role type) it is about, its message, how many overrides
   * its setting has and where to edit them.
   */
  public static class AlertItemData {
    private final String resource;
    private final String message;
    private final int numOverrides;
    private final String overridePageUrl;

    public AlertItemData(String resource, String message, int numOverrides,
        String overridePageUrl) {
      this.resource = resource;
      this.message = message;
      this.numOverrides = numOverrides;
      this.overridePageUrl = overridePageUrl;
    }

    public String getResource() {
      return resource;
    }

    public String getMessage() {
      return message;
    }

    public int numOverrides() {
      return numOverrides;
    }

    public String getOverridePageUrl() {
      return overridePageUrl;
    }
  }

  private static final Comparator<AlertItemData> BY_MESSAGE = new Comparator<AlertItemData>() {
    @Override
    public int compare(AlertItemData a, AlertItemData b) {
      return String.valueOf(a.getMessage()).compareTo(String.valueOf(b.getMessage()));
    }
  };

  protected final ListMultimap<AlertItemType, AlertItemData> enabledAlertDescriptions =
      LinkedListMultimap.create();
  protected final ListMultimap<AlertItemType, AlertItemData> disabledAlertDescriptions =
      LinkedListMultimap.create();

  /**
   * The name of the context shown as the heading of its rows.
   */
  public abstract String getContextName();

  /**
   * The URL of the context's configuration page.
   */
  public abstract String getConfigUrl();

  /**
   * An id for the context usable in HTML element ids.
   */
  public String getID() {
    return String.valueOf(getContextName()).replaceAll("[^A-Za-z0-9_\\-]", "_");
  }

  public List<AlertItemData> getSortedEnabledAlertDescriptionsForType(AlertItemType type) {
    return sorted(enabledAlertDescriptions.get(type));
  }

  public List<AlertItemData> getSortedDisabledAlertDescriptionsForType(AlertItemType type) {
    return sorted(disabledAlertDescriptions.get(type));
  }

  private static List<AlertItemData> sorted(List<AlertItemData> items) {
    List<AlertItemData> ret = Lists.newArrayList(items);
    Collections.sort(ret, BY_MESSAGE);
    return ret;
  }

  /**
   * Files the row under enabled or disabled by the value of the boolean parameter in the
   * context. A parameter without a validation in the collection does not apply, and gets no row.
   */
  protected void writeBooleanConfigDescription(ParamSpec<Boolean> ps, ValidationContext context,
      AlertItemData aid, ValidationCollection validations, AlertItemType type) {
    Validation v = validations.getSingleParamValidation(ps, context);
    if (v == null) {
      return;
    }
    Boolean value;
    try {
      value = ps.extract(context.getConfigValueProvider());
    } catch (ParamParseException e) {
      LOG.warn("Could not read {}: {}", ps.getTemplateName(), e.getMessage());
      value = null;
    }
    if (Boolean.TRUE.equals(value)) {
      enabledAlertDescriptions.put(type, aid);
    } else {
      disabledAlertDescriptions.put(type, aid);
    }
  }
}
