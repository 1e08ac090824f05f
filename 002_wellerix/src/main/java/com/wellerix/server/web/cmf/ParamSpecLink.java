/*
 * Value holder that pairs a parameter spec with a value string and a ready-made edit link to the
 * generic configuration dialog for that spec on a given entity. The display name, description and
 * property names are read from the spec.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.common.AjaxLink;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.google.common.collect.ImmutableSet;

import org.apache.commons.lang.StringUtils;

/**
 * A parameter spec and its value, with an edit link to the generic
 * config dialog for that parameter.
 */
public class ParamSpecLink {
  public final ParamSpec<?> paramSpec;
  public final String value;
  public final Link link;

  public ParamSpecLink(DbBase entity, ParamSpec<?> paramSpec, String value) {
    this.paramSpec = paramSpec;
    this.value = value;
    String url = CmfPath.GenericConfig.buildUrlForDialogWithParamSpec(entity, paramSpec);
    this.link = new AjaxLink(I18n.t("label.edit"), url);
  }

  public String getDisplayName() {
    return this.paramSpec.getDisplayName();
  }

  public String getDescription() {
    return this.paramSpec.getDescription();
  }

  /**
   * Takes the property names mapped over all ranges, drops duplicates while keeping first-seen
   * order, and joins them with commas, so the values a, a, b give "a, b".
   */
  public String getPropertyNames() {
    return StringUtils.join(ImmutableSet.copyOf(this.paramSpec.getPropertyNameMap().asMapOfRanges().values()), ", ");
  }
}
