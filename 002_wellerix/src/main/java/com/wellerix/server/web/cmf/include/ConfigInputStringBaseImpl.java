/*
 * Writes the HTML body of a string configuration input: a default group showing the current
 * default, and an override group holding either a read-only value or an editable field. The
 * inherited showDefault flag decides which group carries the hidden class. The same flag disables
 * the inputs of the other group, so only one group's inputs are enabled at a time. Password
 * parameters get a masked display and a password field. The arguments are copied into final fields
 * when the implementation is constructed.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.server.web.cmf.ConfigContext;

import org.jamon.escaping.Escaping;

public class ConfigInputStringBaseImpl
  extends com.wellerix.server.web.cmf.include.ConfigInputBaseImpl
  implements ConfigInputStringBase.Intf
{


  /**
   * This template sets no optional defaults of its own, so it only applies those of
   * ConfigInputBaseImpl.
   */
  protected static ConfigInputStringBase.ImplData __jamon_setOptionalArguments(ConfigInputStringBase.ImplData p_impl)
  {
    com.wellerix.server.web.cmf.include.ConfigInputBaseImpl.__jamon_setOptionalArguments(p_impl);
    return p_impl;
  }

  /**
   * Overrides the child hook of ConfigInputBaseImpl; currentDefault and showDefault are not
   * declared here and come from that class.
   */
  @Override protected void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    boolean isPassword = paramSpec instanceof PasswordParamSpec;
    Escaping.NONE.write("<div class=\"CMFValue\">\n    <div class=\"defaultGroup", jamonWriter);
    // The default group is hidden when an override is shown, and the override group below uses the
    // opposite test, so exactly one of the two carries the hidden class.
    if (!showDefault)
    {
      Escaping.NONE.write(" hidden", jamonWriter);
    }
    Escaping.NONE.write("\">\n\n        ", jamonWriter);
    // The placeholder appears only for editable inputs whose default is empty; a display-only
    // input just shows the empty value.
    if (!isDisplayOnly && currentDefault.length() == 0)
    {
      Escaping.NONE.write("\n            ", jamonWriter);
      __jamon_innerUnit__renderEmptyPlaceHolder(jamonWriter, configContext);
      Escaping.NONE.write("\n        ", jamonWriter);
    }
    Escaping.NONE.write("\n\n        ", jamonWriter);
    // A password default is shown masked, like the hidden input below.
    __jamon_innerUnit__renderValue(jamonWriter,
        isPassword && currentDefault.length() > 0 ? "******" : currentDefault);
    Escaping.NONE.write("\n\n        ", jamonWriter);
    // Password defaults are never echoed; a marker value is submitted instead.
    __jamon_innerUnit__renderHiddenInput(jamonWriter, inputName, isPassword ? "*** ***DELETE*** ***" : currentDefault, !showDefault, __jamon__get_Method_Opt_clazz_default());
    Escaping.NONE.write("\n\n        ", jamonWriter);
    __jamon_innerUnit__defaultConfigLegend(jamonWriter, configContext, currentDefault);
    Escaping.NONE.write("\n    </div>\n\n    <div class=\"overrideGroup", jamonWriter);
    if (showDefault)
    {
      Escaping.NONE.write(" hidden", jamonWriter);
    }
    Escaping.NONE.write("\">\n        ", jamonWriter);
    // Example: a validation state that prints as WARNING gives the class string "control-group
    // warning", which is then strictly escaped into the attribute.
    String clazz = "control-group " + validationState.toString().toLowerCase();
    Escaping.NONE.write("<div class=\"", jamonWriter);
    Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(clazz), jamonWriter);
    Escaping.NONE.write("\">\n            ", jamonWriter);
    // A display-only input shows the value and submits it through a hidden input that is disabled
    // while the default is shown.
    if (isDisplayOnly)
    {
      Escaping.NONE.write("\n\n                ", jamonWriter);
      __jamon_innerUnit__renderValue(jamonWriter, value);
      Escaping.NONE.write("\n\n                ", jamonWriter);
      __jamon_innerUnit__renderHiddenInput(jamonWriter, inputName, value, showDefault, __jamon__get_Method_Opt_clazz_default());
      Escaping.NONE.write("\n            ", jamonWriter);
    }
    else
    {
      Escaping.NONE.write("\n                ", jamonWriter);
      // While the default is shown, the editor is prefilled with the default (left empty for
      // passwords) and disabled. This keeps only the hidden default input active for submission.
      __jamon_innerUnit__renderEditable(jamonWriter, showDefault ? (isPassword ? "" : currentDefault) : value, isPassword ? "password" : "text", showDefault);
      Escaping.NONE.write("\n\n                ", jamonWriter);
      // No message is passed to the legend, and the unit comes from the parameter spec.
      __jamon_innerUnit__overrideConfigLegend(jamonWriter, configContext, currentDefault, null, paramSpec.getUnit(), __jamon__get_Method_Opt_isHidden_default());
      Escaping.NONE.write("\n            ", jamonWriter);
    }
    Escaping.NONE.write("\n        </div>\n    </div>\n</div>\n\n", jamonWriter);

  }

  /**
   * Writes the input with class "number" when isNumeric is set and an empty class otherwise, then
   * the HTML-escaped unit representation after it.
   */
  private void __jamon_innerUnit__renderEditable(java.io.Writer jamonWriter, String inputValue, String inputType, boolean disabled)
    throws java.io.IOException
  {
    __jamon_innerUnit__renderInput(jamonWriter, inputName, inputValue, inputType, disabled, isNumeric ? "number" : "");
    Escaping.NONE.write("\n", jamonWriter);
    Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(paramSpec.getUnit().getRepresentation()), jamonWriter);
    Escaping.NONE.write("\n", jamonWriter);

  }

  /**
   * Shows a humanized form of the given value for this parameter spec, HTML-escaped, inside a
   * value span.
   */
  private void __jamon_innerUnit__renderValue(java.io.Writer jamonWriter, String inputValue)
    throws java.io.IOException
  {
    Escaping.NONE.write("<span class=\"value\">", jamonWriter);
    Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.Humanize.humanizeParamSpecValue(paramSpec, inputValue)), jamonWriter);
    Escaping.NONE.write("</span>\n", jamonWriter);

  }

  /**
   * These fields are copied from the ImplData at construction and stay fixed for the render.
   */
  private final ConfigContext configContext;

  private final boolean isDisplayOnly;

  private final boolean isNumeric;

  private final String inputName;

  private final ParamSpec<?> paramSpec;

  private final String value;

  private final Validation.ValidationState validationState;

  public ConfigInputStringBaseImpl(org.jamon.TemplateManager p_own_manager, ConfigInputStringBase.ImplData p_impl)
  {
    super(p_own_manager, __jamon_setOptionalArguments(p_impl));
    configContext = p_impl.getConfigContext();
    isDisplayOnly = p_impl.getIsDisplayOnly();
    isNumeric = p_impl.getIsNumeric();
    inputName = p_impl.getInputName();
    paramSpec = p_impl.getParamSpec();
    value = p_impl.getValue();
    validationState = p_impl.getValidationState();
  }


}
