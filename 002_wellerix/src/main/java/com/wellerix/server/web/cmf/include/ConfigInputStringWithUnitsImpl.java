/*
 * Renders one configuration value as two sibling groups, one for the default and one for the
 * override, each tagged with the input name as a class so client script can find them. The
 * constructor copies the arguments out of the ImplData after the base class has filled in its
 * optional ones. child_render_1 then writes both groups, using renderValue for each humanized
 * read-only value. showDefault, currentDefault and inputNameAsClass come from ConfigInputBaseImpl
 * and are shared by both groups.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.server.web.cmf.ConfigContext;
import com.wellerix.server.web.common.Humanize;

import java.io.IOException;
import java.io.Writer;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

/**
 * Renders a value whose unit has several scales: read-only values are humanized in the best
 * fitting unit, and the editor is an InputStringWithUnits (a number and a unit picker).
 */
public class ConfigInputStringWithUnitsImpl
  extends ConfigInputBaseImpl
  implements ConfigInputStringWithUnits.Intf
{
  /**
   * No optional arguments of its own are defaulted here; it delegates so the base template's
   * defaults are set before the constructor reads the data.
   */
  protected static ConfigInputStringWithUnits.ImplData __jamon_setOptionalArguments(ConfigInputStringWithUnits.ImplData p_implData)
  {
    ConfigInputBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ConfigInputStringWithUnitsImpl(org.jamon.TemplateManager p_templateManager, ConfigInputStringWithUnits.ImplData p_implData)
  {
    // The optional arguments are filled in inside the super call, so every field below reads
    // already-defaulted data.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    configContext = p_implData.getConfigContext();
    isDisplayOnly = p_implData.getIsDisplayOnly();
    inputName = p_implData.getInputName();
    paramSpec = p_implData.getParamSpec();
    value = p_implData.getValue();
    validationState = p_implData.getValidationState();
  }

  private final ConfigContext configContext;
  private final boolean isDisplayOnly;
  private final String inputName;
  private final ParamSpec<?> paramSpec;
  private final String value;
  private final Validation.ValidationState validationState;

  @Override protected void child_render_1(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div class=\"CMFValue\">\n    <div class=\"nowrap defaultGroup");
    // Exactly one of the two groups is visible, chosen by showDefault.
    if (!showDefault)
    {
      jamonWriter.write(" hidden");
    }
    jamonWriter.write(" ");
    Escaping.HTML.write(StandardEmitter.valueOf(inputNameAsClass), jamonWriter);
    jamonWriter.write("\">\n\n        ");
    // The empty placeholder is written only in edit mode with an empty default; a display-only
    // view of an empty default gets just the humanized empty value below it.
    if (!isDisplayOnly && currentDefault.length() == 0)
    {
      jamonWriter.write("\n            ");
      __jamon_innerUnit__renderEmptyPlaceHolder(jamonWriter, configContext);
      jamonWriter.write("\n        ");
    }
    jamonWriter.write("\n\n        ");
    __jamon_innerUnit__renderValue(jamonWriter, currentDefault);
    jamonWriter.write("\n\n        ");
    // Submitted only while the default group is shown.
    __jamon_innerUnit__renderHiddenInput(jamonWriter, inputName, currentDefault, !showDefault, __jamon__get_Method_Opt_clazz_default());
    jamonWriter.write("\n\n        ");
    __jamon_innerUnit__defaultConfigLegend(jamonWriter, configContext, currentDefault);
    jamonWriter.write("\n    </div>\n\n    <div class=\"nowrap overrideGroup");
    if (showDefault)
    {
      jamonWriter.write(" hidden");
    }
    jamonWriter.write(" ");
    Escaping.HTML.write(StandardEmitter.valueOf(inputNameAsClass), jamonWriter);
    jamonWriter.write("\">\n        ");
    // The lowercased toString of the validation state is appended as a class, so a state whose
    // toString is WARNING gives "control-group warning".
    String clazz = "control-group " + validationState.toString().toLowerCase();
    jamonWriter.write("<div class=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(clazz), jamonWriter);
    jamonWriter.write("\">\n            ");
    if (isDisplayOnly)
    {
      jamonWriter.write("\n            ");
      // In display-only mode there is no editor, so the override value is shown humanized and a
      // hidden input carries it; that input is the one left enabled when the override group is
      // shown.
      __jamon_innerUnit__renderValue(jamonWriter, value);
      jamonWriter.write("\n\n            ");
      __jamon_innerUnit__renderHiddenInput(jamonWriter, inputName, value, showDefault, __jamon__get_Method_Opt_clazz_default());
      jamonWriter.write("\n            ");
    }
    else
    {
      jamonWriter.write("\n            ");
      // While the default is shown, the editor starts from the default and its value input is
      // disabled, so only the default's hidden input is submitted. The script of InputStringWithUnits
      // binds to the inputs inside this override group.
      InputStringWithUnits l_InputStringWithUnits = new InputStringWithUnits(getTemplateManager());
      // The last argument is the scope selector; for an inputNameAsClass of "foo" it is
      // ".overrideGroup.foo", which keeps the widget off the default group's inputs of the same
      // name.
      l_InputStringWithUnits.renderNoFlush(jamonWriter, paramSpec, inputName, showDefault ? currentDefault : value, showDefault, "inputWithUnit", ".overrideGroup." + inputNameAsClass);
      jamonWriter.write("\n\n            ");
      // The default is humanized here before it reaches this legend, whereas defaultConfigLegend
      // above receives currentDefault unconverted.
      __jamon_innerUnit__overrideConfigLegend(jamonWriter, configContext, Humanize.humanizeParamSpecValue(paramSpec, currentDefault), null, ParamUnits.NONE, __jamon__get_Method_Opt_isHidden_default());
      jamonWriter.write("\n            ");
    }
    jamonWriter.write("\n        </div>\n    </div>\n</div>\n\n");
  }

  private void __jamon_innerUnit__renderValue(final Writer jamonWriter, final String inputValue)
    throws IOException
  {
    jamonWriter.write("<span class=\"value\">");
    // The raw value is converted through the param spec and then HTML-escaped, so an empty or
    // unusual stored value still renders as text, not markup.
    Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeParamSpecValue(paramSpec, inputValue)), jamonWriter);
    jamonWriter.write("</span>\n");
  }
}
