/*
 * Renders a plain string configuration value by delegating to a ConfigInputStringBase template:
 * the constructor copies the template arguments from ImplData into final fields, and
 * child_render_1 passes them all on.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.ConfigContext;
import com.wellerix.server.web.cmf.InheritedValueInfo;

import java.io.IOException;
import java.io.Writer;

public class ConfigInputStringImpl
  extends ConfigInputBaseImpl
  implements ConfigInputString.Intf
{
  /**
   * Applies the base Impl's optional-argument defaults in place and returns the same ImplData for
   * use inside the super call.
   */
  protected static ConfigInputString.ImplData __jamon_setOptionalArguments(ConfigInputString.ImplData p_implData)
  {
    ConfigInputBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ConfigInputStringImpl(org.jamon.TemplateManager p_templateManager, ConfigInputString.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    inheritedValueInfo = p_implData.getInheritedValueInfo();
    configContext = p_implData.getConfigContext();
    isDisplayOnly = p_implData.getIsDisplayOnly();
    isNumeric = p_implData.getIsNumeric();
    isOverride = p_implData.getIsOverride();
    inputName = p_implData.getInputName();
    paramSpec = p_implData.getParamSpec();
    value = p_implData.getValue();
    validationState = p_implData.getValidationState();
  }

  private final InheritedValueInfo inheritedValueInfo;
  private final ConfigContext configContext;
  private final boolean isDisplayOnly;
  private final boolean isNumeric;
  private final boolean isOverride;
  private final String inputName;
  private final ParamSpec<?> paramSpec;
  private final String value;
  private final Validation.ValidationState validationState;

  /**
   * A plain string input is the string layout of ConfigInputStringBase; every argument, isNumeric
   * included, is handed on unchanged.
   */
  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    // A new ConfigInputStringBase proxy is made on each render, on the same template manager as
    // this template.
    ConfigInputStringBase configInputStringBase = new ConfigInputStringBase(getTemplateManager());
    // The optional argument is set first, before renderNoFlush receives the required ones.
    configInputStringBase.setIsNumeric(isNumeric);
    // renderNoFlush leaves flushing to whoever started the outer render.
    configInputStringBase.renderNoFlush(jamonWriter, paramSpec, inheritedValueInfo, value, validationState, isOverride, configContext, isDisplayOnly, inputName);
  }
}
