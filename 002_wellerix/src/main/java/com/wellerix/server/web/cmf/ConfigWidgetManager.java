/*
 * Picks and builds the form input used to show or edit one configuration parameter, and renders it
 * as HTML through a Jamon template object. getWidget tests the parameter spec against a fixed
 * series of instanceof checks and returns a new widget for the first one that matches, so the
 * order of those checks decides which widget a spec gets. Every widget extends ConfigWidgetBase,
 * whose renderTo fills in a default input name and treats a disabled spec as display-only before
 * handing off to the subclass's renderToInternal. Choice widgets build an insertion-ordered map
 * from stored value to display label in getValidOptions and pass it to the enum renderer. The
 * service, role and web-interface widgets are inner classes, so they can read the manager's entity
 * manager and handler registry when they look up their choices.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractRoleParamSpec;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.BoundedParamSpec;
import com.wellerix.cmf.service.config.DateTimeParamSpec;
import com.wellerix.cmf.service.config.DoubleParamSpec;
import com.wellerix.cmf.service.config.DualPercentThresholdParamSpec;
import com.wellerix.cmf.service.config.DualThresholdParamSpec;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.EnvironmentParamSpec;
import com.wellerix.cmf.service.config.FSConfigParamSpec;
import com.wellerix.cmf.service.config.FSRulesParamSpec;
import com.wellerix.cmf.service.config.HdfsWebInterfaceRoleParamSpec;
import com.wellerix.cmf.service.config.LogEventWhitelistParamSpec;
import com.wellerix.cmf.service.config.MetricFilterParamSpec;
import com.wellerix.cmf.service.config.MultipleChoiceParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParagraphParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecUtils;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.hdfs.DfsWebInterface;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.cmf.include.ConfigDualThreshold;
import com.wellerix.server.web.cmf.include.ConfigInputBoolean;
import com.wellerix.server.web.cmf.include.ConfigInputDateTime;
import com.wellerix.server.web.cmf.include.ConfigInputParagraph;
import com.wellerix.server.web.cmf.include.ConfigInputString;
import com.wellerix.server.web.cmf.include.ConfigInputStringEnum;
import com.wellerix.server.web.cmf.include.ConfigInputStringList;
import com.wellerix.server.web.cmf.include.ConfigInputStringWithUnits;
import com.wellerix.server.web.common.Humanize;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ConfigWidgetManager {
  /**
   * Read only by the inner (non-static) widget classes, which look up services and roles and fetch
   * candidate lists through it.
   */
  private final CmfEntityManager cmfEntityManager;
  /**
   * Passed to the service and web-interface specs when they compute their valid values.
   */
  private final ServiceHandlerRegistry shr;

  /**
   * Holds the spec the widget was built for and the form input name; the name stays null until
   * setCustomInputName or the first renderTo sets it.
   */
  public abstract static class ConfigWidgetBase implements ConfigWidget {
    /**
     * Once set, the name is kept across renders, so rendering the same widget for a second
     * resource reuses the first resource's name.
     */
    protected String inputName;
    protected ParamSpec<?> ps;

    protected ConfigWidgetBase(ParamSpec<?> ps) {
      this.ps = ps;
    }

    /**
     * Default for widgets without a fixed choice list; callers get an empty, immutable map rather
     * than null.
     */
    public Map<String, String> getValidOptions(ValidationContext context) {
      return ImmutableMap.of();
    }

    /**
     * Decided only by the spec's type, not by which widget subclass this is, so a bounded spec
     * that gets the units widget still reports numeric.
     */
    public boolean isNumeric() {
      return this.ps instanceof BoundedParamSpec;
    }

    public boolean isDouble() {
      return this.ps instanceof DoubleParamSpec;
    }

    public boolean isBoolean() {
      return false;
    }

    /**
     * Null for any spec that is not bounded, so callers must handle a missing limit.
     */
    public Comparable<?> getMinValue() {
      if (this.ps instanceof BoundedParamSpec<?>) {
        BoundedParamSpec<?> bps = (BoundedParamSpec<?>) this.ps;
        return bps.getMin();
      }
      return null;
    }

    public Comparable<?> getMaxValue() {
      if (this.ps instanceof BoundedParamSpec<?>) {
        BoundedParamSpec<?> bps = (BoundedParamSpec<?>) this.ps;
        return bps.getMax();
      }
      return null;
    }

    /**
     * Takes effect only when called before the first renderTo, because the default name is filled
     * in only while the field is null.
     */
    public void setCustomInputName(String inputName) {
      this.inputName = inputName;
    }

    /**
     * Uses the spec passed to renderTo, not the field. Example: resource string "svc1" and
     * template name "port" give "config.svc1.port".
     */
    protected void populateDefaultInputNameIfNull(ConfigContext cc, ParamSpec<?> ps) {
      if (this.inputName == null)
        this.inputName = "config." + cc.getResourceString() + "." + ps.getTemplateName();
    }

    /**
     * Ors the caller's display-only flag with the spec's disabled flag, so a disabled spec renders
     * read-only even when the caller asks for an editable field.
     */
    public void renderTo(Writer jamonWriter, ValidationContext context, ParamSpec<?> paramSpec, InheritedValueInfo inheritedValueInfo, String value, Validation.ValidationState state, boolean isOverride, ConfigContext configContext, boolean isDisplayOnly) throws IOException {
      populateDefaultInputNameIfNull(configContext, paramSpec);
      renderToInternal(jamonWriter, context, paramSpec, inheritedValueInfo, value, state, isOverride, configContext, (isDisplayOnly || paramSpec.isDisabled()));
    }

    /**
     * Subclasses choose the Jamon template; inputName is already set by the time this runs.
     */
    protected abstract void renderToInternal(Writer jamonWriter, ValidationContext context, ParamSpec<?> paramSpec, InheritedValueInfo inheritedValueInfo, String value, Validation.ValidationState state, boolean isOverride, ConfigContext configContext, boolean isDisplayOnly) throws IOException;
  }

  /**
   * Only widget that reports isBoolean as true; renders through the boolean template.
   */
  public static class BooleanConfigWidget extends ConfigWidgetBase {
    private BooleanConfigWidget(ParamSpec<?> ps) {
      super(ps);
    }

    public boolean isBoolean() {
      return true;
    }

    protected void renderToInternal(Writer jamonWriter, ValidationContext context, ParamSpec<?> paramSpec, InheritedValueInfo inheritedValueInfo, String value, Validation.ValidationState state, boolean isOverride, ConfigContext configContext, boolean isDisplayOnly) throws IOException {
      (new ConfigInputBoolean())
          .makeRenderer(paramSpec, inheritedValueInfo, value, state, isOverride, configContext, isDisplayOnly, this.inputName)
          .renderTo(jamonWriter);
    }
  }

  public static class StringConfigWidget extends ConfigWidgetBase {
    private StringConfigWidget(ParamSpec<?> ps) {
      super(ps);
    }

    protected void renderToInternal(Writer jamonWriter, ValidationContext context, ParamSpec<?> paramSpec, InheritedValueInfo inheritedValueInfo, String value, Validation.ValidationState state, boolean isOverride, ConfigContext configContext, boolean isDisplayOnly) throws IOException {
      (new ConfigInputString())
          .makeRenderer(paramSpec, inheritedValueInfo, value, state, isOverride, configContext, isDisplayOnly, this.inputName)
          .renderTo(jamonWriter);
    }
  }

  /**
   * Renders as a plain string input, but with both the current and the inherited value masked.
   */
  public static class PasswordConfigWidget extends ConfigWidgetBase {
    private PasswordConfigWidget(ParamSpec<?> ps) {
      super(ps);
    }

    /**
     * Null and blank values (empty or whitespace only) come back unchanged, so an unset value
     * still looks unset; any other value becomes the same six asterisks, whatever its length.
     */
    public static String mask(String value) {
      if (value == null || StringUtils.isBlank(value))
        return value;
      return "******";
    }

    protected void renderToInternal(Writer jamonWriter, ValidationContext context, ParamSpec<?> paramSpec, InheritedValueInfo inheritedValueInfo, String value, Validation.ValidationState state, boolean isOverride, ConfigContext configContext, boolean isDisplayOnly) throws IOException {
      // The inherited info is swapped for its masked copy, in step with masking the current value
      // below.
      InheritedValueInfo maskedInfo = InheritedValueInfo.createMaskedCopy(inheritedValueInfo);
      (new ConfigInputString())
          .makeRenderer(paramSpec, maskedInfo, mask(value), state, isOverride, configContext, isDisplayOnly, this.inputName)
          .renderTo(jamonWriter);
    }
  }

  /**
   * Same string template as StringConfigWidget, with the numeric flag turned on.
   */
  public static class NumericConfigWidget extends ConfigWidgetBase {
    private NumericConfigWidget(ParamSpec<?> ps) {
      super(ps);
    }

    protected void renderToInternal(Writer jamonWriter, ValidationContext context, ParamSpec<?> paramSpec, InheritedValueInfo inheritedValueInfo, String value, Validation.ValidationState state, boolean isOverride, ConfigContext configContext, boolean isDisplayOnly) throws IOException {
      ConfigInputString widget = new ConfigInputString();
      // The flag is set on the template object before makeRenderer, so the renderer it returns is
      // built with it.
      widget.setIsNumeric(true);
      widget.makeRenderer(paramSpec, inheritedValueInfo, value, state, isOverride, configContext, isDisplayOnly, this.inputName)
          .renderTo(jamonWriter);
    }
  }

  public static class ParagraphConfigWidget extends ConfigWidgetBase {
    private ParagraphConfigWidget(ParamSpec<?> ps) {
      super(ps);
    }

    protected void renderToInternal(Writer jamonWriter, ValidationContext context, ParamSpec<?> paramSpec, InheritedValueInfo inheritedValueInfo, String value, Validation.ValidationState state, boolean isOverride, ConfigContext configContext, boolean isDisplayOnly) throws IOException {
      // The value is turned into its human-readable form before rendering; the styled subclass
      // overrides this method and skips this step.
      value = Humanize.humanizeParamSpecValue(paramSpec, value);
      (new ConfigInputParagraph())
          .makeRenderer(paramSpec, inheritedValueInfo, value, state, isOverride, configContext, isDisplayOnly, this.inputName)
          .renderTo(jamonWriter);
    }
  }

  /**
   * Adds CSS class names for the read-only span and the writable text area; its renderToInternal
   * does not call the parent's, so its value is passed through without humanizing.
   */
  public static class StyledParagraphConfigWidget extends ParagraphConfigWidget {
    private final String wrClassName;
    private final String roClassName;

    /**
     * Both class names are required; Preconditions throws NullPointerException if either is null.
     */
    private StyledParagraphConfigWidget(ParamSpec<?> ps, String readOnlySpanClassName, String writeableTextAreaClassName) {
      super(ps);
      Preconditions.checkNotNull(readOnlySpanClassName);
      Preconditions.checkNotNull(writeableTextAreaClassName);
      this.roClassName = readOnlySpanClassName;
      this.wrClassName = writeableTextAreaClassName;
    }

    protected void renderToInternal(Writer jamonWriter, ValidationContext context, ParamSpec<?> paramSpec, InheritedValueInfo inheritedValueInfo, String value, Validation.ValidationState state, boolean isOverride, ConfigContext configContext, boolean isDisplayOnly) throws IOException {
      (new ConfigInputParagraph())
          .setReadOnlySpanClassName(this.roClassName)
          .setWritableTextAreaClassName(this.wrClassName)
          .makeRenderer(paramSpec, inheritedValueInfo, value, state, isOverride, configContext, isDisplayOnly, this.inputName)
          .renderTo(jamonWriter);
    }
  }

  public static class StringListConfigWidget extends ConfigWidgetBase {
    private StringListConfigWidget(ParamSpec<?> ps) {
      super(ps);
    }

    protected void renderToInternal(Writer jamonWriter, ValidationContext context, ParamSpec<?> paramSpec, InheritedValueInfo inheritedValueInfo, String value, Validation.ValidationState state, boolean isOverride, ConfigContext configContext, boolean isDisplayOnly) throws IOException {
      (new ConfigInputStringList())
          .makeRenderer(paramSpec, inheritedValueInfo, value, state, isOverride, configContext, isDisplayOnly, this.inputName)
          .renderTo(jamonWriter);
    }
  }

  public static class StringWithUnitConfigWidget extends ConfigWidgetBase {
    private StringWithUnitConfigWidget(ParamSpec<?> ps) {
      super(ps);
    }

    protected void renderToInternal(Writer jamonWriter, ValidationContext context, ParamSpec<?> paramSpec, InheritedValueInfo inheritedValueInfo, String value, Validation.ValidationState state, boolean isOverride, ConfigContext configContext, boolean isDisplayOnly) throws IOException {
      (new ConfigInputStringWithUnits())
          .makeRenderer(paramSpec, inheritedValueInfo, value, state, isOverride, configContext, isDisplayOnly, this.inputName)
          .renderTo(jamonWriter);
    }
  }

  /**
   * Choice list depends on the release of the service in the validation context, so one spec can
   * offer different options per version.
   */
  private abstract static class AbstractVersionedEnumConfigWidget<T> extends ConfigWidgetBase {
    /**
     * The same object as ps, kept with its generic type so getValidValues needs no cast.
     */
    final MultipleChoiceParamSpec<T> versionedParamSpec;

    private AbstractVersionedEnumConfigWidget(MultipleChoiceParamSpec<T> ps) {
      super(ps);
      this.versionedParamSpec = ps;
    }

    protected void renderToInternal(Writer jamonWriter, ValidationContext context, ParamSpec<?> paramSpec, InheritedValueInfo inheritedValueInfo, String value, Validation.ValidationState state, boolean isOverride, ConfigContext configContext, boolean isDisplayOnly) throws IOException {
      (new ConfigInputStringEnum())
          .makeRenderer(paramSpec, inheritedValueInfo, value, state, isOverride, configContext, isDisplayOnly, this.inputName, getValidOptions(context))
          .renderTo(jamonWriter);
    }

    /**
     * The context must be non-null. With no service, Release.NULL is asked for the values; if the
     * spec returns null, an empty mutable map is returned and the renderer shows no choices.
     */
    public Map<String, String> getValidOptions(ValidationContext context) {
      Collection<T> validValues;
      if (context.getService() != null) {
        validValues = this.versionedParamSpec.getValidValues(context.getService().getServiceVersion());
      } else {
        validValues = this.versionedParamSpec.getValidValues(Release.NULL);
      }
      if (null == validValues) {
        return Maps.newHashMap();
      }
      return getValidOptionsInternal(validValues);
    }

    /**
     * Implementations turn each valid value into a value-to-label entry, keeping the collection's
     * order through a linked map.
     */
    protected abstract Map<String, String> getValidOptionsInternal(Collection<T> validValues);
  }

  public static class StringEnumConfigWidget extends AbstractVersionedEnumConfigWidget<String> {
    private StringEnumConfigWidget(ParamSpec<?> ps) {
      // Throws ClassCastException for any other spec type; getWidget builds this widget only after
      // a StringEnumParamSpec check.
      super((StringEnumParamSpec) ps);
    }

    /**
     * Each value is its own key; a repeated value keeps its first position, but its label is
     * overwritten by the later put.
     */
    protected Map<String, String> getValidOptionsInternal(Collection<String> col) {
      StringEnumParamSpec sps = (StringEnumParamSpec) this.ps;
      Map<String, String> names2DisplayNames = Maps.newLinkedHashMap();
      for (String key : col) {
        names2DisplayNames.put(key, sps.getLabelForValue(key));
      }
      return names2DisplayNames;
    }
  }

  public static class EnumConfigWidget extends AbstractVersionedEnumConfigWidget<Enum<?>> {
    private EnumConfigWidget(ParamSpec<?> ps) {
      // Raw unchecked cast; it fails at run time only if the spec is not a
      // MultipleChoiceParamSpec.
      super((MultipleChoiceParamSpec) ps);
    }

    protected Map<String, String> getValidOptionsInternal(Collection<Enum<?>> col) {
      Map<String, String> names2DisplayNames = Maps.newLinkedHashMap();
      for (Enum<?> e : col) {
        // The key is the enum constant's config-file string, which is what gets submitted; the
        // label is its description.
        names2DisplayNames.put(EnumParamSpec.getEnumConfigFileString(e), EnumParamSpec.getEnumDescription(e));
      }
      return names2DisplayNames;
    }
  }

  /**
   * Inner class so it can reach the manager's registry and entity manager; it can only be created
   * through a ConfigWidgetManager instance.
   */
  public class ServiceConfigWidget extends ConfigWidgetBase {
    private ServiceConfigWidget(ParamSpec<?> ps) {
      super(ps);
    }

    protected void renderToInternal(Writer jamonWriter, ValidationContext context, ParamSpec<?> paramSpec, InheritedValueInfo inheritedValueInfo, String value, Validation.ValidationState state, boolean isOverride, ConfigContext configContext, boolean isDisplayOnly) throws IOException {
      // Options are recomputed on each render, so they reflect services as they are when the page
      // is drawn.
      Map<String, String> name2DisplayName = getValidOptions(context);

      (new ConfigInputStringEnum())
          .makeRenderer(paramSpec, inheritedValueInfo, value, state, isOverride, configContext, isDisplayOnly, this.inputName, name2DisplayName)
          .renderTo(jamonWriter);
    }

    /**
     * Each candidate name is looked up; a name with no matching service becomes a "none" entry,
     * and several such names collapse into one. Example: ["svcA", "gone"] where svcA displays as
     * "Svc A" gives {svcA: Svc A, none: none}.
     */
    public Map<String, String> getValidOptions(ValidationContext context) {
      ServiceParamSpec spec = (ServiceParamSpec) this.ps;
      List<String> serviceList = spec.getValidValues(context.getService(), ConfigWidgetManager.this.shr, ConfigWidgetManager.this.cmfEntityManager);

      Map<String, String> name2DisplayName = Maps.newLinkedHashMap();

      for (String s : serviceList) {
        DbService svc = ConfigWidgetManager.this.cmfEntityManager.findServiceByName(s);
        if (svc == null) {
          name2DisplayName.put("none", "none");
        } else {
          name2DisplayName.put(s, svc.getDisplayName());
        }
      }
      return name2DisplayName;
    }
  }

  /**
   * Inner class for the same reason as ServiceConfigWidget; its choices come from the spec's list
   * of web interfaces.
   */
  public class HdfsWebInterfaceConfigWidget extends ConfigWidgetBase {
    private HdfsWebInterfaceConfigWidget(ParamSpec<?> ps) {
      super(ps);
    }

    protected void renderToInternal(Writer jamonWriter, ValidationContext context, ParamSpec<?> paramSpec, InheritedValueInfo inheritedValueInfo, String value, Validation.ValidationState state, boolean isOverride, ConfigContext configContext, boolean isDisplayOnly) throws IOException {
      Map<String, String> name2DisplayName = getValidOptions(context);

      (new ConfigInputStringEnum())
          .makeRenderer(paramSpec, inheritedValueInfo, value, state, isOverride, configContext, isDisplayOnly, this.inputName, name2DisplayName)
          .renderTo(jamonWriter);
    }

    /**
     * Maps each web interface's name to its display name in the order the spec returns them; a
     * repeated name keeps its first position and the later display name.
     */
    public Map<String, String> getValidOptions(ValidationContext context) {
      HdfsWebInterfaceRoleParamSpec spec = (HdfsWebInterfaceRoleParamSpec) this.ps;

      Map<String, String> name2DisplayName = Maps.newLinkedHashMap();

      for (DfsWebInterface r : spec.getWebInterfaces(ConfigWidgetManager.this.shr, ConfigWidgetManager.this.cmfEntityManager, context.getService())) {
        name2DisplayName.put(r.getName(), r.getDisplayName());
      }
      return name2DisplayName;
    }
  }

  /**
   * Inner class that offers roles chosen by the spec, using the manager's entity manager.
   */
  public class RoleConfigWidget extends ConfigWidgetBase {
    private RoleConfigWidget(ParamSpec<?> ps) {
      super(ps);
    }

    protected void renderToInternal(Writer jamonWriter, ValidationContext context, ParamSpec<?> paramSpec, InheritedValueInfo inheritedValueInfo, String value, Validation.ValidationState state, boolean isOverride, ConfigContext configContext, boolean isDisplayOnly) throws IOException {
      Map<String, String> name2DisplayName = getValidOptions(context);

      (new ConfigInputStringEnum())
          .makeRenderer(paramSpec, inheritedValueInfo, value, state, isOverride, configContext, isDisplayOnly, this.inputName, name2DisplayName)
          .renderTo(jamonWriter);
    }

    /**
     * A null element in the spec's role list becomes a "none" entry, so the list can offer an
     * empty choice; every other role maps name to display name.
     */
    public Map<String, String> getValidOptions(ValidationContext context) {
      AbstractRoleParamSpec spec = (AbstractRoleParamSpec) this.ps;
      Collection<DbRole> roleList = spec.getValidValues(ConfigWidgetManager.this.cmfEntityManager, context.getService());

      Map<String, String> name2DisplayName = Maps.newLinkedHashMap();

      for (DbRole r : roleList) {
        if (r == null) {
          name2DisplayName.put("none", "none");
        } else {
          name2DisplayName.put(r.getName(), r.getDisplayName());
        }
      }
      return name2DisplayName;
    }
  }

  /**
   * getWidget uses this for both the percent and the plain dual-threshold spec types.
   */
  public static class DualThresholdConfigWidget extends ConfigWidgetBase {
    private DualThresholdConfigWidget(ParamSpec<?> ps) {
      super(ps);
    }

    protected void renderToInternal(Writer jamonWriter, ValidationContext context, ParamSpec<?> paramSpec, InheritedValueInfo inheritedValueInfo, String value, Validation.ValidationState state, boolean isOverride, ConfigContext configContext, boolean isDisplayOnly) throws IOException {
      (new ConfigDualThreshold())
          .makeRenderer(paramSpec, inheritedValueInfo, value, state, isOverride, configContext, isDisplayOnly, this.inputName)
          .renderTo(jamonWriter);
    }
  }

  /**
   * Renders through the date-time template; getWidget picks it only for specs that match none of
   * the earlier checks.
   */
  public static class DateTimeConfigWidget extends ConfigWidgetBase {
    private DateTimeConfigWidget(ParamSpec<?> ps) {
      super(ps);
    }

    protected void renderToInternal(Writer jamonWriter, ValidationContext context, ParamSpec<?> paramSpec, InheritedValueInfo inheritedValueInfo, String value, Validation.ValidationState state, boolean isOverride, ConfigContext configContext, boolean isDisplayOnly) throws IOException {
      (new ConfigInputDateTime())
          .makeRenderer(paramSpec, inheritedValueInfo, value, state, isOverride, configContext, isDisplayOnly, this.inputName)
          .renderTo(jamonWriter);
    }
  }

  /**
   * Both dependencies are stored for use by the inner widget classes; nothing here checks them for
   * null.
   */
  public ConfigWidgetManager(CmfEntityManager cmfEntityManager, ServiceHandlerRegistry shr) {
    this.cmfEntityManager = cmfEntityManager;
    this.shr = shr;
  }

  /**
   * Returns a new widget on each call. The first test that matches wins, so a spec matching
   * several types gets the earliest widget; a spec matching none gets a plain string widget.
   */
  public ConfigWidget getWidget(ParamSpec<?> paramSpec) {
    if (paramSpec instanceof BooleanParamSpec) {
      return new BooleanConfigWidget(paramSpec);
    }

    if (paramSpec instanceof StringEnumParamSpec) {
      return new StringEnumConfigWidget(paramSpec);
    }

    if (paramSpec instanceof EnumParamSpec) {
      return new EnumConfigWidget(paramSpec);
    }

    if (paramSpec instanceof ServiceParamSpec) {
      return new ServiceConfigWidget(paramSpec);
    }

    if (paramSpec instanceof AbstractRoleParamSpec) {
      return new RoleConfigWidget(paramSpec);
    }

    if (paramSpec instanceof HdfsWebInterfaceRoleParamSpec) {
      return new HdfsWebInterfaceConfigWidget(paramSpec);
    }

    // Several free-text spec types share the paragraph widget, which humanizes the value before
    // showing it.
    if (paramSpec instanceof LogEventWhitelistParamSpec) {
      return new ParagraphConfigWidget(paramSpec);
    }

    if (paramSpec instanceof MetricFilterParamSpec) {
      return new ParagraphConfigWidget(paramSpec);
    }

    if (paramSpec instanceof ParagraphParamSpec) {
      return new ParagraphConfigWidget(paramSpec);
    }

    if (paramSpec instanceof FSConfigParamSpec) {
      return new ParagraphConfigWidget(paramSpec);
    }

    if (paramSpec instanceof FSRulesParamSpec) {
      return new ParagraphConfigWidget(paramSpec);
    }

    if (paramSpec instanceof EnvironmentParamSpec) {
      return new ParagraphConfigWidget(paramSpec);
    }

    // Both list-style spec types use the same string-list widget.
    if (paramSpec instanceof StringListParamSpec || paramSpec instanceof PrefixedPathListParamSpec) {
      return new StringListConfigWidget(paramSpec);
    }

    if (paramSpec instanceof DualPercentThresholdParamSpec) {
      return new DualThresholdConfigWidget(paramSpec);
    }

    if (paramSpec instanceof DualThresholdParamSpec) {
      return new DualThresholdConfigWidget(paramSpec);
    }

    // Checked before the numeric test, so a numeric spec whose unit has related scales gets the
    // units widget instead of a plain number field.
    if (showParamWithUnitOptions(paramSpec)) {
      return new StringWithUnitConfigWidget(paramSpec);
    }

    if (paramSpec instanceof NumericParamSpec) {
      return new NumericConfigWidget(paramSpec);
    }

    // Checked after the unit and numeric tests, so those specs are never masked; redacted
    // safety-valve specs are also left unmasked and fall through to the later checks.
    if (ParamSpecUtils.paramSpecRedactedInUI(paramSpec) && !paramSpec.isSafetyValve()) {
      return new PasswordConfigWidget(paramSpec);
    }

    if (paramSpec instanceof DateTimeParamSpec) {
      return new DateTimeConfigWidget(paramSpec);
    }

    // Double specs reach the numeric widget only when none of the checks above matched.
    if (paramSpec instanceof DoubleParamSpec) {
      return new NumericConfigWidget(paramSpec);
    }

    return new StringConfigWidget(paramSpec);
  }

  /**
   * True only when the unit's related-units list has more than one entry; a list of size 1 gives 1
   * > 1, which is false, and such a spec moves on to the numeric and later checks.
   */
  private boolean showParamWithUnitOptions(ParamSpec<?> paramSpec) {
    return (paramSpec.getUnit().getRelatedUnitsWithScales().size() > 1);
  }

  /**
   * Contract callers use for every widget. setCustomInputName must come before renderTo to change
   * the input name, and getValidOptions is empty for widgets without choices.
   */
  public static interface ConfigWidget {
    void setCustomInputName(String inputName);

    Comparable<?> getMinValue();

    Comparable<?> getMaxValue();

    boolean isNumeric();

    boolean isDouble();

    boolean isBoolean();

    Map<String, String> getValidOptions(ValidationContext context);

    /**
     * Writes the HTML for one parameter to the writer; the spec passed here, not the one the
     * widget was built with, drives the input name and the disabled check.
     */
    void renderTo(Writer jamonWriter, ValidationContext context, ParamSpec<?> paramSpec, InheritedValueInfo inheritedValueInfo, String value, Validation.ValidationState state, boolean isOverride, ConfigContext configContext, boolean isDisplayOnly) throws IOException;
  }
}
