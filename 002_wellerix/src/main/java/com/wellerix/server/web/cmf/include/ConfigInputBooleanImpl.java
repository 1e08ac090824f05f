/*
 * Writes the HTML for a boolean configuration value: a checkbox, a hidden submittedValue input
 * with the string the form sends, a disabled hidden defaultValue input with the default, and the
 * inherited and override legends. The constructor copies four arguments out of ImplData.
 * child_render_1 reads showDefault and currentDefault, which it inherits from ConfigInputBaseImpl,
 * to decide whether the default or the stored value drives the control.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.server.web.cmf.ConfigContext;

import java.io.IOException;
import java.io.Writer;

public class ConfigInputBooleanImpl
  extends ConfigInputBaseImpl
  implements ConfigInputBoolean.Intf
{
  /**
   * This template adds no optional arguments, so it only lets ConfigInputBaseImpl apply its
   * defaults before the holder is read.
   */
  protected static ConfigInputBoolean.ImplData __jamon_setOptionalArguments(ConfigInputBoolean.ImplData p_implData)
  {
    ConfigInputBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ConfigInputBooleanImpl(org.jamon.TemplateManager p_templateManager, ConfigInputBoolean.ImplData p_implData)
  {
    // Defaults are applied inside the super call because nothing else can run before the
    // superclass constructor reads the holder.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    configContext = p_implData.getConfigContext();
    isDisplayOnly = p_implData.getIsDisplayOnly();
    inputName = p_implData.getInputName();
    value = p_implData.getValue();
  }

  private final ConfigContext configContext;
  private final boolean isDisplayOnly;
  private final String inputName;
  private final String value;
  /**
   * Example: showDefault true with currentDefault "true" gives a checked box, value="true" on
   * submittedValue and a visible inheritedMsg. showDefault false with value "TRUE" gives an
   * unchecked box and value="", because only the exact strings "true" and "false" match.
   */
  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div class=\"CMFValue\">\n\n    <div class=\"booleanContainer\">\n\n        <div class=\"checkbox\">\n            <label>\n            <input type=\"checkbox\" id=\"");
    // inputName is HTML-escaped because it is written inside attribute values.
    org.jamon.escaping.Escaping.STRICT_HTML.write(
      org.jamon.emit.StandardEmitter.valueOf( inputName ),
      jamonWriter);
    jamonWriter.write("\"\n            ");
    if ( showDefault )
    {
      jamonWriter.write(" ");
      if ( "true".equals( currentDefault ) )
      {
        jamonWriter.write(" checked=\"checked\"");
      }
      jamonWriter.write("\n            ");
    }
    else if ( "true".equals( value ) )
    {
      jamonWriter.write(" checked=\"checked\"");
    }
    jamonWriter.write(" ");
    // Display-only disables the checkbox but not submittedValue, so that hidden input still takes
    // part in a form submission.
    if ( isDisplayOnly )
    {
      jamonWriter.write("disabled");
    }
    jamonWriter.write(" />\n            </label>\n        </div>\n\n        <input type=\"hidden\" class=\"submittedValue\" name=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(
      org.jamon.emit.StandardEmitter.valueOf( inputName ),
      jamonWriter);
    jamonWriter.write("\"\n        ");
    if ( showDefault )
    {
      if ( "true".equals( currentDefault ) )
      {
        jamonWriter.write(" value=\"true\"");
      }
      else if ( "false".equals( currentDefault ) )
      {
        jamonWriter.write(" value=\"false\"");
      }
      else
      {
        jamonWriter.write(" value=\"\"");
      }
      jamonWriter.write("\n        ");
    }
    else if ( "true".equals( value ) )
    {
      jamonWriter.write(" value=\"true\"");
    }
    else if ( "false".equals( value ) )
    {
      jamonWriter.write(" value=\"false\"");
    }
    else
    {
      jamonWriter.write(" value=\"\"");
    }
    // Browsers leave disabled controls out of a submission, so this input carries the default in
    // the page without being sent.
    jamonWriter.write("/>\n        <input type=\"hidden\" class=\"defaultValue\" disabled name=\"IGNORE_");
    org.jamon.escaping.Escaping.STRICT_HTML.write(
      org.jamon.emit.StandardEmitter.valueOf( inputName ),
      jamonWriter);
    jamonWriter.write("\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(
      org.jamon.emit.StandardEmitter.valueOf( currentDefault ),
      jamonWriter);
    jamonWriter.write("\" />\n        <span class=\"inheritedMsg ");
    if ( !showDefault )
    {
      jamonWriter.write("hidden");
    }
    jamonWriter.write("\">");
    __jamon_innerUnit__defaultConfigLegend(jamonWriter, configContext, currentDefault);
    jamonWriter.write("</span>\n        ");
    // Only editable inputs get the override legend. showDefault is passed as its isHidden flag, so
    // it is hidden exactly when the inherited message is shown.
    if ( !isDisplayOnly )
    {
      jamonWriter.write("\n            ");
      __jamon_innerUnit__overrideConfigLegend(jamonWriter, configContext, currentDefault, null, ParamUnits.NONE, showDefault);
      jamonWriter.write("\n        ");
    }
    jamonWriter.write("\n    </div>\n\n</div>\n");
  }
}
