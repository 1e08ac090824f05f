/*
 * Implements the shared part of a configuration input. The constructor defaults the optional
 * isNumeric and copies every argument from ImplData into final fields. renderNoFlush then derives
 * three protected values (a CSS-safe class name from the input name, whether the default legend
 * should show, and the inherited value) before handing output to the subclass through
 * child_render_1. The remaining protected methods are building blocks a subclass can call from
 * there: plain and hidden inputs, legends for default and overridden values, the erase link, and
 * the empty placeholder.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.server.web.cmf.ConfigContext;
import com.wellerix.server.web.cmf.InheritedValueInfo;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.FirefoxPasswordFormFix;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang.StringUtils;
import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

abstract public class ConfigInputBaseImpl
  extends AbstractTemplateImpl
  implements ConfigInputBase.Intf
{
  
  /**
   * Picks the reset text. A null or empty default gives the empty-default message, because
   * StringUtils.length returns 0 for null. Otherwise a ROLE context gets the inherited-value
   * message and any other context gets the default-value message, both filled with the default and
   * the unit's representation.
   */
  String getResetMessage(ConfigContext configContext, String defaultValue, ParamUnits unit) {
    String resetMessage = "";
    if (StringUtils.length(defaultValue) == 0) {
      resetMessage = I18n.t("message.resetToEmptyDefaultValue");
    } else {
      if (configContext.getType() == ConfigContext.Type.ROLE) {
        resetMessage = I18n.t("message.resetToInheritedValue",
            defaultValue,
            unit.getRepresentation());
      } else {
        resetMessage = I18n.t("message.resetToDefaultValue",
            defaultValue,
            unit.getRepresentation());
      }
    }
    
    return resetMessage;
  }
  
  /**
   * Applies false for isNumeric only when the caller never set it, so an explicit value, true or
   * false, is kept.
   */
  protected static ConfigInputBase.ImplData __jamon_setOptionalArguments(ConfigInputBase.ImplData p_implData)
  {
    if(!p_implData.getIsNumeric__IsNotDefault())
    {
      p_implData.setIsNumeric(false);
    }
    return p_implData;
  }

  public ConfigInputBaseImpl(TemplateManager p_templateManager, ConfigInputBase.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    paramSpec = p_implData.getParamSpec();
    inheritedValueInfo = p_implData.getInheritedValueInfo();
    value = p_implData.getValue();
    validationState = p_implData.getValidationState();
    isOverride = p_implData.getIsOverride();
    configContext = p_implData.getConfigContext();
    isDisplayOnly = p_implData.getIsDisplayOnly();
    inputName = p_implData.getInputName();
    isNumeric = p_implData.getIsNumeric();
  }
  
  private final ParamSpec<?> paramSpec;
  private final InheritedValueInfo inheritedValueInfo;
  private final String value;
  private final Validation.ValidationState validationState;
  private final boolean isOverride;
  private final ConfigContext configContext;
  private final boolean isDisplayOnly;
  private final String inputName;
  private final boolean isNumeric;

  /**
   * These three protected fields are recomputed at the start of every renderNoFlush, so they hold
   * meaningful values only once child_render_1 is running.
   */
  protected String inputNameAsClass;
  protected boolean showDefault;
  protected String currentDefault;
  @Override public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    // Turn the input name into a CSS class name: dots and any other
    // non-alphanumeric characters become underscores.
    inputNameAsClass = inputName.replaceAll("\\.", "_");
    // For example, "mail.smtp-host" becomes "mail_smtp_host": the first pass replaces the dot and
    // this pass replaces the hyphen.
    inputNameAsClass = inputNameAsClass.replaceAll("[^_a-zA-Z0-9]", "_");
    
    // The default legend shows only for a non-overridden value that is not in ERROR state; either
    // an override or a validation error hides it.
    showDefault = !isOverride && (validationState != Validation.ValidationState.ERROR);

    // inheritedValueInfo must be non-null here, since its inherited value is read unconditionally.
    currentDefault = inheritedValueInfo.getInheritedValue();

    // Subclass output is produced only after the three values above are set, and two newlines then
    // close the block.
    child_render_1(jamonWriter);
    jamonWriter.write("\n\n");
  }
  
  protected abstract void child_render_1(Writer jamonWriter)
    throws IOException;
  
  
  protected void __jamon_innerUnit__renderInput(final Writer jamonWriter, final String inputName, final String inputValue, final String inputType, final boolean disabled, final String clazz)
    throws IOException
  {
    // Password inputs are preceded by the output of FirefoxPasswordFormFix, rendered with this
    // template's manager.
    if ("password".equals(inputType)) {
      FirefoxPasswordFormFix firefoxPasswordFix = new FirefoxPasswordFormFix(
          getTemplateManager());
      firefoxPasswordFix.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n<input type=\"");
    Escaping.STRICT_HTML.write(
      StandardEmitter.valueOf(inputType),
      jamonWriter);
    jamonWriter.write("\"\n    name=\"");
    Escaping.STRICT_HTML.write(
      StandardEmitter.valueOf(inputName),
      jamonWriter);
    jamonWriter.write("\"\n    ");
    // A null value or clazz omits that attribute entirely rather than writing an empty one, and
    // the disabled attribute is added only when disabled is true.
    if (inputValue != null) {
      jamonWriter.write(" value=\"");
      Escaping.STRICT_HTML.write(
        StandardEmitter.valueOf(inputValue),
        jamonWriter);
      jamonWriter.write("\"");
    }
    jamonWriter.write("\n    ");
    if (clazz != null) {
      jamonWriter.write(" class=\"");
      Escaping.STRICT_HTML.write(
        StandardEmitter.valueOf(clazz),
        jamonWriter);
      jamonWriter.write("\"");
    }
    jamonWriter.write("\n    ");
    if (disabled) {
      jamonWriter.write(" disabled=\"disabled\"");
    }
    jamonWriter.write("/>\n");
  }
  
  
  protected void __jamon_innerUnit__renderHiddenInput(final Writer jamonWriter, final String inputName, final String inputValue, final boolean disabled, final String clazz)
    throws IOException
  {
    // A hidden input is a plain input with type hidden, so the same null handling and escaping
    // apply.
    __jamon_innerUnit__renderInput(jamonWriter, inputName, inputValue, "hidden", disabled, clazz);
    jamonWriter.write("\n");
  }
  
  
  protected String __jamon__get_Method_Opt_clazz_default()
  {
  return null;
  }
  
  
  protected void __jamon_innerUnit__overrideConfigLegend(final Writer jamonWriter, final ConfigContext configContext, final String defaultValue, final String message, final ParamUnits unit, final boolean isHidden)
    throws IOException
  {
    jamonWriter.write("<div class=\"default paragraph\">\n    ");
    String msg = message;
    // A null or empty message falls back to getResetMessage, so callers pass a message only to
    // replace the standard reset text.
    if (StringUtils.isEmpty(message)) {
      msg = getResetMessage(configContext, defaultValue, unit);
    }
    __jamon_innerUnit__renderErase(jamonWriter, msg, isHidden);
    jamonWriter.write("\n</div>\n");
  }
  
  
  protected boolean __jamon__get_Method_Opt_isHidden_default()
  {
  return false;
  }
  
  
  protected void __jamon_innerUnit__renderErase(final Writer jamonWriter, final String message, final boolean isHidden)
    throws IOException
  {
    // Only users with ROLE_ADMIN get the clickable erase anchor. Others see the same message as
    // plain escaped text with no link, and for them isHidden has no effect.
    if (CurrentUser.hasAuthority("ROLE_ADMIN")) {
      jamonWriter.write("\n    <a href=\"#\" class=\"erase overrideGroup ");
      if (isHidden) {
        jamonWriter.write("hidden");
      }
      jamonWriter.write("\">\n        ");
      Escaping.STRICT_HTML.write(
        StandardEmitter.valueOf(message),
        jamonWriter);
      jamonWriter.write("<i class=\"text-muted fa fa-reply\"></i>\n    </a>\n");
    } else {
      jamonWriter.write("\n    ");
      Escaping.STRICT_HTML.write(
        StandardEmitter.valueOf(message),
        jamonWriter);
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n");
  }
  
  
  protected void __jamon_innerUnit__defaultConfigLegend(final Writer jamonWriter, final ConfigContext configContext, final String defaultValue)
    throws IOException
  {
    // For an SCM context or an empty default, only a newline is written. Otherwise the legend says
    // the value is the default when inheritedValueInfo marks it so, and otherwise names the source
    // it was inherited from.
    if (configContext.getType() != ConfigContext.Type.SCM && StringUtils.length(defaultValue) > 0) {
      jamonWriter.write("\n<div class=\"default\">\n    ");
      if (inheritedValueInfo.isDefault()) {
        jamonWriter.write("\n        ");
        Escaping.HTML.write(
          StandardEmitter.valueOf(I18n.t("message.defaultValue")),
          jamonWriter);
        jamonWriter.write("\n    ");
      } else {
        jamonWriter.write("\n        ");
        Escaping.HTML.write(
          StandardEmitter.valueOf(I18n.t("message.inheritedFrom", inheritedValueInfo.getSourceDisplayName())),
          jamonWriter);
        jamonWriter.write("\n    ");
      }
      jamonWriter.write("\n</div>\n");
    }
    jamonWriter.write("\n");
  }
  
  
  protected void __jamon_innerUnit__renderEmptyPlaceHolder(final Writer jamonWriter, final ConfigContext configContext)
    throws IOException
  {
    jamonWriter.write("<div class=\"default\">\n    ");
    // ROLE and HOST contexts use the inherited-value placeholder; every other context uses the
    // empty-default one.
    if (configContext.getType() != ConfigContext.Type.ROLE && configContext.getType() != ConfigContext.Type.HOST) {
      jamonWriter.write("\n        ");
      Escaping.HTML.write(
        StandardEmitter.valueOf(I18n.t("message.emptyDefaultValuePlaceHolder")),
        jamonWriter);
      jamonWriter.write("\n    ");
    } else {
      jamonWriter.write("\n        ");
      Escaping.HTML.write(
        StandardEmitter.valueOf(I18n.t("message.emptyInheritedValuePlaceHolder")),
        jamonWriter);
      jamonWriter.write("\n    ");
    }
    jamonWriter.write("\n</div>\n");
  }
}
