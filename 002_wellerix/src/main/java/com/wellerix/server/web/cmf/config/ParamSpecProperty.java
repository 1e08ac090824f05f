package com.wellerix.server.web.cmf.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.cmf.ConfigWidgetManager;
import com.wellerix.server.web.cmf.ConfigWidgetManager.ConfigWidget;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.SortedSet;

/**
 * One configuration parameter as the config pages show it: its names, description, group and
 * input control, and its values at the places it is set at (see {@link ParamSpecValue}).
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ParamSpecProperty {

  /**
   * Identifies the property of a parameter: parameters with the same template name and display
   * name are shown as one property.
   */
  public static final class Id {
    private final String templateName;
    private final String displayName;

    public Id(ParamSpec<?> paramSpec) {
      this.templateName = paramSpec.getTemplateName();
      this.displayName = paramSpec.getDisplayName();
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof Id)) {
        return false;
      }
      Id other = (Id) o;
      return Objects.equal(templateName, other.templateName)
          && Objects.equal(displayName, other.displayName);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(templateName, displayName);
    }

    @Override
    public String toString() {
      return templateName + "/" + displayName;
    }
  }

  private final ConfigWidgetManager configWidgetManager;
  private final ValidationContext vc;
  private final Release release;
  private final ParamSpec<?> paramSpec;
  @JsonProperty
  private final ParamSpecScope scope;
  @JsonProperty
  private final String serviceType;
  @JsonProperty
  private final SortedSet<ParamSpecValue> paramSpecValues = Sets.newTreeSet();

  public ParamSpecProperty(ConfigWidgetManager configWidgetManager, ValidationContext vc,
      Release release) {
    this.configWidgetManager = configWidgetManager;
    this.vc = vc;
    this.release = release;
    this.paramSpec = vc.getParamSpec();
    this.scope = ParamSpecScope.of(vc);
    DbService service = vc.getService();
    DbRole role = vc.getRole();
    DbRoleConfigGroup group = vc.getRoleConfigGroup();
    if (service == null && role != null) {
      service = role.getService();
    }
    if (service == null && group != null) {
      service = group.getService();
    }
    this.serviceType = service == null ? null : service.getServiceType();
  }

  /**
   * A property for the same parameter holding no values yet.
   */
  public ParamSpecProperty emptyClone() {
    return new ParamSpecProperty(configWidgetManager, vc, release);
  }

  /**
   * The display group of a parameter; a parameter without one is listed under "Main" at
   * service, role group and role level, and under "Other" elsewhere.
   */
  public static String findDisplayGroup(ParamSpec<?> paramSpec, ParamSpecScope scope) {
    String group = paramSpec.getDisplayGroup();
    if (!Strings.isNullOrEmpty(group)) {
      return group;
    }
    switch (scope) {
    case SERVICE:
    case ROLE_CONFIG_GROUP:
    case ROLE:
      return I18n.t("label.main");
    default:
      return I18n.t("label.other");
    }
  }

  /**
   * Adds a value; it replaces a value already held for the same place.
   */
  public void addParamSpecValue(ParamSpecValue value) {
    paramSpecValues.remove(value);
    paramSpecValues.add(value);
  }

  public void removeAllParamSpecValues() {
    paramSpecValues.clear();
  }

  public SortedSet<ParamSpecValue> getParamSpecValues() {
    return paramSpecValues;
  }

  public ParamSpec<?> getParamSpec() {
    return paramSpec;
  }

  public ParamSpecScope getScope() {
    return scope;
  }

  public String getServiceType() {
    return serviceType;
  }

  /** The input control the parameter is edited with. */
  @JsonProperty
  public ParamSpecControlType getType() {
    return ParamSpecControlType.findControlType(configWidgetManager, vc);
  }

  @JsonProperty
  public String getTemplateName() {
    return paramSpec.getTemplateName();
  }

  @JsonProperty
  public String getDisplayName() {
    return paramSpec.getDisplayName();
  }

  @JsonProperty
  public String getDescription() {
    return paramSpec.getDescription();
  }

  @JsonProperty
  public String getDisplayGroup() {
    return findDisplayGroup(paramSpec, scope);
  }

  @JsonProperty
  public String getDisplayGroupKey() {
    return paramSpec.getDisplayGroupKey();
  }

  @JsonProperty
  public ParamUnits getUnit() {
    return paramSpec.getUnit();
  }

  /** The name of the parameter in the configuration file, where the page shows it. */
  @JsonProperty
  public String getPropertyName() {
    if (!paramSpec.displayPropertyName(release) || paramSpec.getPropertyNameMap() == null) {
      return null;
    }
    return paramSpec.getPropertyNameMap().get(release);
  }

  /** The separator of the entries of a list parameter. */
  @JsonProperty
  public String getSeparator() {
    if (paramSpec instanceof StringListParamSpec) {
      return ((StringListParamSpec) paramSpec).getSeparator();
    }
    if (paramSpec instanceof PrefixedPathListParamSpec) {
      return ((PrefixedPathListParamSpec) paramSpec).getSeparator();
    }
    return null;
  }

  @JsonProperty
  public boolean isNumeric() {
    ConfigWidget widget = getWidget();
    return widget != null && widget.isNumeric();
  }

  @JsonProperty("double")
  public boolean isDouble() {
    ConfigWidget widget = getWidget();
    return widget != null && widget.isDouble();
  }

  @JsonProperty
  public Object getMinValue() {
    ConfigWidget widget = getWidget();
    return widget == null ? null : widget.getMinValue();
  }

  @JsonProperty
  public Object getMaxValue() {
    ConfigWidget widget = getWidget();
    return widget == null ? null : widget.getMaxValue();
  }

  @JsonProperty
  public Map<String, String> getValidOptions() {
    ConfigWidget widget = getWidget();
    return widget == null ? null : widget.getValidOptions(vc);
  }

  private ConfigWidget getWidget() {
    return configWidgetManager == null ? null : configWidgetManager.getWidget(paramSpec);
  }

  @Override
  public String toString() {
    return String.valueOf(getTemplateName());
  }
}
