/*
 * Writes the HTML for a dual-threshold configuration value. A default group shows the inherited
 * default, and an override group either shows the value read-only or offers separate warning and
 * critical editors. The inherited showDefault flag picks which group is visible; the other group
 * gets the hidden class. For editing, the value is parsed into a DualThreshold, falling back to
 * the default and then to zero. Each level becomes a select of any, never or a specific number,
 * plus a number input, and a hidden input named inputName carries the whole value.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.server.web.cmf.ConfigContext;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;

public class ConfigDualThresholdImpl
  extends ConfigInputBaseImpl
  implements ConfigDualThreshold.Intf
{
  /**
   * These fields are copied once from the holder at construction. The proxy replaces its holder
   * after rendering, so these copies keep this render's arguments.
   */
  private final ConfigContext configContext;
  
  private final boolean isDisplayOnly;
  
  private final String inputName;
  
  private final ParamSpec<?> paramSpec;
  
  private final String value;
  
  /**
   * Fills in only the base class's optional-argument defaults, before the base constructor reads
   * the holder.
   */
  protected static ConfigDualThreshold.ImplData __jamon_setOptionalArguments(ConfigDualThreshold.ImplData p_args)
  {
    ConfigInputBaseImpl.__jamon_setOptionalArguments(p_args);
    return p_args;
  }
  
  public ConfigDualThresholdImpl(org.jamon.TemplateManager p_templateManager, ConfigDualThreshold.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    this.configContext = p_implData.getConfigContext();
    this.isDisplayOnly = p_implData.getIsDisplayOnly();
    this.inputName = p_implData.getInputName();
    this.paramSpec = p_implData.getParamSpec();
    this.value = p_implData.getValue();
  }
  
  /**
   * The two groups carry opposite hidden flags from showDefault, and the inputs they emit under
   * inputName get opposite disabled flags. As a result, exactly one of the same-named inputs is
   * flagged enabled, and it is the one in the visible group.
   */
  @Override
  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div class=\"CMFValue\">\n    <div class=\"nowrap defaultGroup");
    if (!this.showDefault) {
      jamonWriter.write(" hidden");
    }
    jamonWriter.write(" ");
    // Both groups get the same inputNameAsClass class, and that class also appears in the override
    // container selector built below.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(this.inputNameAsClass), jamonWriter);
    jamonWriter.write("\">\n\n        ");
    // An editable form whose default is empty gets a placeholder ahead of the empty value span.
    if ((!this.isDisplayOnly) && (this.currentDefault.length() == 0))
    {
      jamonWriter.write("\n            ");
      __jamon_innerUnit__renderEmptyPlaceHolder(jamonWriter, this.configContext);
      jamonWriter.write("\n        ");
    }
    jamonWriter.write("\n\n        ");
    __jamon_innerUnit__renderValue(jamonWriter, this.currentDefault);
    jamonWriter.write("\n\n        ");
    // Disabled exactly when the default group is hidden.
    __jamon_innerUnit__renderHiddenInput(jamonWriter, this.inputName, this.currentDefault, !this.showDefault, __jamon__get_Method_Opt_clazz_default());
    jamonWriter.write("\n\n        ");
    __jamon_innerUnit__defaultConfigLegend(jamonWriter, this.configContext, this.currentDefault);
    jamonWriter.write("\n    </div>\n\n    <div class=\"nowrap overrideGroup");
    if (this.showDefault) {
      jamonWriter.write(" hidden");
    }
    jamonWriter.write(" ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(this.inputNameAsClass), jamonWriter);
    jamonWriter.write("\">\n\n        ");
    if (this.isDisplayOnly)
    {
      jamonWriter.write("\n            ");
      __jamon_innerUnit__renderValue(jamonWriter, this.value);
      jamonWriter.write("\n\n            ");
      // Disabled exactly when the override group is hidden, which mirrors the default group's
      // input.
      __jamon_innerUnit__renderHiddenInput(jamonWriter, this.inputName, this.value, this.showDefault, __jamon__get_Method_Opt_clazz_default());
      jamonWriter.write("\n\n        ");
    }
    else
    {
      jamonWriter.write("\n            ");
      // When showDefault is set, the editors start from the default rather than from the value.
      // The selector, for example ".overrideGroup.foo" for class foo, scopes each level's widgets
      // to this input's override group.
      __jamon_innerUnit__renderEditables(jamonWriter, this.showDefault ? this.currentDefault : this.value, ".overrideGroup." + this.inputNameAsClass);
      jamonWriter.write("\n\n            ");
      // The legend gets the humanized default, with no message and ParamUnits.NONE.
      __jamon_innerUnit__overrideConfigLegend(jamonWriter, this.configContext, Humanize.humanizeParamSpecValue(this.paramSpec, this.currentDefault), null, ParamUnits.NONE, __jamon__get_Method_Opt_isHidden_default());
      jamonWriter.write("\n        ");
    }
    jamonWriter.write("\n    </div>\n</div>\n\n");
  }
  
  /**
   * Parses inputValue with the parameter spec. If that throws ParamParseException, it parses
   * currentDefault instead, and if that also fails, both levels stay 0. A level of 0 then shows
   * the specify option with "0" in the number box.
   */
  private void __jamon_innerUnit__renderEditables(Writer jamonWriter, String inputValue, String containerSelector)
    throws IOException
  {
    double warning = 0.0D;
    double critical = 0.0D;
    
    DualThreshold dt = null;
    try
    {
      dt = (DualThreshold)this.paramSpec.parse(inputValue);
      warning = dt.getWarning();
      critical = dt.getCritical();
    }
    catch (ParamParseException ex)
    {
      try
      {
        dt = (DualThreshold)this.paramSpec.parse(this.currentDefault);
        warning = dt.getWarning();
        critical = dt.getCritical();
      }
      catch (ParamParseException e) {
        // both thresholds stay at 0
      }
    }
    jamonWriter.write("<div class=\"warningThreshold\">\n    <label class=\"control-label input-small\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.warning")), jamonWriter);
    jamonWriter.write(":</label>\n    ");
    
    // The "w" prefix names the warning input w followed by inputName, for example wfoo, while
    // critical uses "c". The two level inputs therefore never share a name with each other or with
    // the hidden full value.
    __jamon_innerUnit__renderThresholdInput(jamonWriter, warning, "w", containerSelector + " .warningThreshold");
    jamonWriter.write("\n</div>\n<div class=\"criticalThreshold\">\n    <label class=\"control-label input-small\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.critical")), jamonWriter);
    jamonWriter.write(":</label>\n    ");
    
    __jamon_innerUnit__renderThresholdInput(jamonWriter, critical, "c", containerSelector + " .criticalThreshold");
    jamonWriter.write("\n</div>\n");
    
    // The full value sits in a hidden input with class dualThreshold, disabled when showDefault is
    // set, in the same way as the other override inputs.
    __jamon_innerUnit__renderInput(jamonWriter, this.inputName, this.showDefault ? this.currentDefault : this.value, "hidden", this.showDefault, "dualThreshold");
    jamonWriter.write("\n");
  }
  
  /**
   * The title uses the rounding variant of the humanized value with strict escaping, because it
   * sits inside a double-quoted attribute. The visible text uses the plain humanized value with
   * ordinary HTML escaping.
   */
  private void __jamon_innerUnit__renderValue(Writer jamonWriter, String inputValue)
    throws IOException
  {
    jamonWriter.write("<span class=\"value\"\n    title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(Humanize.humanizeParamSpecValueWithRounding(this.paramSpec, inputValue)), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(Humanize.humanizeParamSpecValue(this.paramSpec, inputValue)), jamonWriter);
    jamonWriter.write("</span>\n");
  }
  
  /**
   * Maps one level onto the select. A value within 0.001 of -1 selects the any option, and a value
   * within 0.001 of -2 selects never; both leave the number box empty. Any other value selects
   * specify and fills the box, so a nearby value such as -1.0004 still matches any.
   */
  protected void __jamon_innerUnit__renderThresholdInput(Writer jamonWriter, double value, String type, String containerSelector)
    throws IOException
  {
    String selectAny = "";
    String selectNever = "";
    String selectSpecify = "";
    String specificValue = "";
    if (Math.abs(value - -1.0D) < 0.001D)
    {
      selectAny = "selected";
      specificValue = "";
    }
    else if (Math.abs(value - -2.0D) < 0.001D)
    {
      selectNever = "selected";
      specificValue = "";
    }
    else
    {
      selectSpecify = "selected";
      // Pattern "0" gives no grouping, and up to ten fraction digits are kept without trailing
      // zeros, so 80.0 becomes "80" and 0.25 becomes "0.25". The decimal separator follows the
      // default locale.
      DecimalFormat df = new DecimalFormat("0");
      df.setMaximumFractionDigits(10);
      specificValue = df.format(value);
    }
    jamonWriter.write("<select class=\"form-control input-small\">\n        <option ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(selectAny), jamonWriter);
    jamonWriter.write(" value=\"any\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.any")), jamonWriter);
    jamonWriter.write("</option>\n        <option ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(selectNever), jamonWriter);
    jamonWriter.write(" value=\"never\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.never")), jamonWriter);
    jamonWriter.write("</option>\n        <option ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(selectSpecify), jamonWriter);
    jamonWriter.write(" value=\"\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.specify")), jamonWriter);
    jamonWriter.write("</option>\n    </select>\n    <span class=\"inputWithUnitContainer ");
    // The number box and its unit stay hidden unless specify is selected.
    if (!"selected".equals(selectSpecify)) {
      jamonWriter.write("hidden");
    }
    jamonWriter.write("\">\n        ");
    // A unit with more than one related scale goes to InputStringWithUnits, which receives the
    // same prefixed name and the level's container selector. Otherwise a plain text input is
    // followed by the unit's fixed representation.
    if (this.paramSpec.getUnit().getRelatedUnitsWithScales().size() > 1)
    {
      jamonWriter.write("\n            ");
      InputStringWithUnits l_InputStringWithUnits = new InputStringWithUnits(getTemplateManager());
      l_InputStringWithUnits.renderNoFlush(jamonWriter, this.paramSpec, type + this.inputName, specificValue, false, "inputWithUnit", containerSelector);
      jamonWriter.write("\n        ");
    }
    else
    {
      jamonWriter.write("\n            ");
      
      __jamon_innerUnit__renderInput(jamonWriter, type + this.inputName, specificValue, "text", false, "inputWithUnit input-small number alignRight");
      
      jamonWriter.write("\n            ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(this.paramSpec.getUnit().getRepresentation()), jamonWriter);
      jamonWriter.write("\n        ");
    }
    jamonWriter.write("\n    </span>\n");
  }
}
