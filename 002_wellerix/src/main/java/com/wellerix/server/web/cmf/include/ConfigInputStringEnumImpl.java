/*
 * Renders one configuration value whose allowed values come from a fixed map of raw values to
 * labels, as two sibling groups (a default group and an override group). The base class's
 * showDefault decides which group is visible. The constructor copies the template arguments out of
 * ImplData into final fields. child_render_1 reads those fields together with showDefault,
 * currentDefault and inputNameAsClass from ConfigInputBaseImpl. Raw values become text through
 * getLabel, and the editable override is a select built by renderSelect, which writes each entry
 * through renderOption. Both groups write a form field under the same inputName, with opposite
 * disabled flags.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.server.web.cmf.ConfigContext;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

/**
 * Renders a value picked from value2Display (raw value to label): the default group shows the
 * default's label, the override group a select of all the labels.
 */
public class ConfigInputStringEnumImpl
  extends ConfigInputBaseImpl
  implements ConfigInputStringEnum.Intf
{
  /**
   * Applies ConfigInputBaseImpl's optional-argument defaults and hands back the same ImplData, so
   * it can run inside the super(...) call; this template sets no optional values of its own.
   */
  protected static ConfigInputStringEnum.ImplData __jamon_setOptionalArguments(ConfigInputStringEnum.ImplData p_implData)
  {
    ConfigInputBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ConfigInputStringEnumImpl(org.jamon.TemplateManager p_templateManager, ConfigInputStringEnum.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    configContext = p_implData.getConfigContext();
    isDisplayOnly = p_implData.getIsDisplayOnly();
    inputName = p_implData.getInputName();
    value = p_implData.getValue();
    validationState = p_implData.getValidationState();
    value2Display = p_implData.getValue2Display();
  }

  private final ConfigContext configContext;
  private final boolean isDisplayOnly;
  private final String inputName;
  private final String value;
  private final Validation.ValidationState validationState;
  /**
   * Options are written in this map's iteration order, so a map with a defined order, such as a
   * LinkedHashMap, gives a stable option list.
   */
  private final Map<String,String> value2Display;

  @Override protected void child_render_1(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div class=\"CMFValue\">\n    <div class=\"defaultGroup");
    // Exactly one of the two groups is visible, chosen by showDefault.
    if (!showDefault)
    {
      jamonWriter.write(" hidden");
    }
    jamonWriter.write(" ");
    Escaping.HTML.write(StandardEmitter.valueOf(inputNameAsClass), jamonWriter);
    jamonWriter.write("\">\n\n        ");
    // The placeholder appears only in an editable view whose default is empty; currentDefault must
    // not be null here, since length() is called on it.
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
    // The legend shows the default's label rather than its raw value: with value2Display {"ro" ->
    // "Read only"}, a default of "ro" gives "Read only", while a default "x" with no entry gives
    // "x".
    __jamon_innerUnit__defaultConfigLegend(jamonWriter, configContext, getLabel(currentDefault));
    jamonWriter.write("\n    </div>\n\n    <div class=\"overrideGroup");
    if (showDefault)
    {
      jamonWriter.write(" hidden");
    }
    jamonWriter.write(" ");
    Escaping.HTML.write(StandardEmitter.valueOf(inputNameAsClass), jamonWriter);
    jamonWriter.write("\">\n        ");
    if (isDisplayOnly)
    {
      jamonWriter.write("\n            ");
      __jamon_innerUnit__renderValue(jamonWriter, value);
      jamonWriter.write("\n\n            ");
      // A display-only override has no select, so its value is posted through this hidden input,
      // which is disabled exactly when the default group is visible.
      __jamon_innerUnit__renderHiddenInput(jamonWriter, inputName, value, showDefault, __jamon__get_Method_Opt_clazz_default());
      jamonWriter.write("\n        ");
    }
    else
    {
      jamonWriter.write("\n            ");
      // While the default is shown, the select starts on the default and is disabled, so only the
      // default's hidden input is submitted.
      __jamon_innerUnit__renderSelect(jamonWriter, showDefault ? currentDefault : value, showDefault);
      jamonWriter.write("\n\n            ");
      // The legend gets the default's label, no message and ParamUnits.NONE, where the list
      // template passes the parameter's own unit instead.
      __jamon_innerUnit__overrideConfigLegend(jamonWriter, configContext, getLabel(currentDefault), null, ParamUnits.NONE, __jamon__get_Method_Opt_isHidden_default());
      jamonWriter.write("\n        ");
    }
    jamonWriter.write("\n    </div>\n</div>\n\n");
  }

  /**
   * The label for a raw value; a value without a label shows as it is.
   */
  private String getLabel(String rawValue)
  {
    // Map.get gives null both for a missing key and for a key mapped to null; either way the raw
    // value is shown.
    String label = value2Display.get(rawValue);
    return label != null ? label : rawValue;
  }

  private void __jamon_innerUnit__renderValue(final Writer jamonWriter, final String inputValue)
    throws IOException
  {
    jamonWriter.write("<span class=\"value\">");
    Escaping.HTML.write(StandardEmitter.valueOf(getLabel(inputValue)), jamonWriter);
    jamonWriter.write("</span>\n");
  }

  /**
   * One option per entry of value2Display, in its order. A non-empty selected value that is not
   * among the options is listed too, so saving the form does not silently change it.
   */
  private void __jamon_innerUnit__renderSelect(final Writer jamonWriter, final String selectedValue, final boolean disabled)
    throws IOException
  {
    // The validation state's text, lower-cased, becomes a CSS class next to control-group; a state
    // whose toString is ERROR gives "control-group error". validationState must not be null.
    String clazz = "control-group " + validationState.toString().toLowerCase();
    jamonWriter.write("<div class=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(clazz), jamonWriter);
    jamonWriter.write("\">\n<select class=\"form-control\" name=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(inputName), jamonWriter);
    jamonWriter.write("\"");
    if (disabled)
    {
      jamonWriter.write(" disabled=\"disabled\"");
    }
    jamonWriter.write(">\n");
    // Example: with options {"a","b"} and a selected value "old", an extra option "old" is written
    // first and selected, and neither "a" nor "b" is marked. A null or empty value adds nothing,
    // and when nothing matches no option is marked, so the browser shows the first one.
    if (selectedValue != null && selectedValue.length() > 0 && !value2Display.containsKey(selectedValue))
    {
      __jamon_innerUnit__renderOption(jamonWriter, selectedValue, selectedValue, true);
    }
    for (Map.Entry<String,String> option : value2Display.entrySet())
    {
      // Because the match uses equals on the key, a null selectedValue marks no option.
      __jamon_innerUnit__renderOption(jamonWriter, option.getKey(), option.getValue(), option.getKey().equals(selectedValue));
    }
    jamonWriter.write("</select>\n</div>\n");
  }

  private void __jamon_innerUnit__renderOption(final Writer jamonWriter, final String optionValue, final String label, final boolean selected)
    throws IOException
  {
    jamonWriter.write("    <option value=\"");
    // The value lands in an attribute and is escaped with STRICT_HTML, while the label below is
    // element text escaped with HTML.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(optionValue), jamonWriter);
    jamonWriter.write("\"");
    if (selected)
    {
      jamonWriter.write(" selected=\"selected\"");
    }
    jamonWriter.write(">");
    Escaping.HTML.write(StandardEmitter.valueOf(label), jamonWriter);
    jamonWriter.write("</option>\n");
  }
}
