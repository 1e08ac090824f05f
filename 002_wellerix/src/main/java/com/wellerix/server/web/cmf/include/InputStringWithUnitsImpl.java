/*
 * Writes the HTML for a numeric text field, a scale drop-down, a span for a humanized value and a
 * hidden input, followed by a script. The script builds an InputWithUnit view model from the
 * current value and the unit's related scales, then passes it to ConfigInputWithUnit.initialize
 * with the element that containerSelector matches. The visible field is named "tmp" plus
 * inputName, so only the hidden input, bound to newValue, carries the name inputName. For example,
 * inputName "heap" yields a visible field "tmpheap" and a hidden field "heap".
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.JsonUtil;

public class InputStringWithUnitsImpl
  extends org.jamon.AbstractTemplateImpl
  implements InputStringWithUnits.Intf
{
  /**
   * The template has no optional arguments, so the data is returned unchanged; the constructor
   * still calls it before the superclass constructor.
   */
  protected static InputStringWithUnits.ImplData __jamon_setOptionalArguments(InputStringWithUnits.ImplData p_implData)
  {
    return p_implData;
  }
  
  /**
   * Copies all six values into final fields, so reassigning ImplData after construction does not
   * affect this instance.
   */
  public InputStringWithUnitsImpl(org.jamon.TemplateManager p_templateManager, InputStringWithUnits.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    paramSpec = p_implData.getParamSpec();
    inputName = p_implData.getInputName();
    inputValue = p_implData.getInputValue();
    disabled = p_implData.getDisabled();
    clazz = p_implData.getClazz();
    containerSelector = p_implData.getContainerSelector();
  }
  
  private final ParamSpec<?> paramSpec;
  private final String inputName;
  private final String inputValue;
  private final boolean disabled;
  private final String clazz;
  private final String containerSelector;
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The visible field is bound to the view model's numValue and is not given inputValue
    // directly.
    jamonWriter.write("<input type=\"text\" name=\"tmp");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( inputName), jamonWriter);
    jamonWriter.write("\" class=\"form-control alignRight input-small number\" data-bind=\"value: numValue\"/>\n<select class=\"form-control input-small\" data-bind=\"options: options, optionsValue: 'scale', optionsText: 'label', value: scale\"></select>\n<span data-bind=\"visible: isHumanizedValueVisible, text: humanizedValue\"></span>\n<br/>\n");
    // Hidden input carrying the value computed by the view model
    __jamon_innerUnit__renderInputWithDataBind(jamonWriter, inputName, null, "hidden", disabled, clazz, "value: newValue");
    jamonWriter.write("\n");
    // Passes inputValue and containerSelector explicitly, while the script method reads paramSpec
    // from the field.
    __jamon_innerUnit__renderScriptBlock(jamonWriter, inputValue, containerSelector);
    jamonWriter.write("\n\n");
  }
  private void __jamon_innerUnit__renderScriptBlock(final java.io.Writer jamonWriter, final String inputValue, final String containerSelector)
    throws java.io.IOException
  {
    jamonWriter.write("<script type=\"text/javascript\">\nrequire([\"cloudera/cmf/page/ConfigInputWithUnit\",\"cloudera/form/InputWithUnit\"], function(ConfigInputWithUnit, InputWithUnit) {\n    jQuery(function($) {\n        var options = {\n            value: \"");
    // The value is escaped for JavaScript because it sits inside a double-quoted string literal.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( inputValue), jamonWriter);
    jamonWriter.write("\",\n            scaleOptions: ");
    // Serializes paramSpec.getUnit().getRelatedUnitsWithScales() to JSON, passes it through
    // Util.escapeForJS, and writes it with no further escaping so it appears as a literal. A null
    // paramSpec or unit throws NullPointerException after both inputs are already written.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( com.wellerix.server.web.common.Util.escapeForJS(JsonUtil.valueAsString(paramSpec.getUnit().getRelatedUnitsWithScales()))), jamonWriter);
    jamonWriter.write("\n        };\n        var viewModel = new InputWithUnit(options);\n        ConfigInputWithUnit.initialize($(\"");
    // The selector is emitted inside a quoted string that is passed to jQuery's $().
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( containerSelector), jamonWriter);
    jamonWriter.write("\"), viewModel);\n    });\n});\n</script>\n");
  }
  
  /**
   * Writes one input element and escapes every attribute value for strict HTML; the disabled
   * attribute is added only when the flag is true.
   */
  protected void __jamon_innerUnit__renderInputWithDataBind(final java.io.Writer jamonWriter, final String inputName, final String inputValue, final String inputType, final boolean disabled, final String clazz, final String dataBind)
    throws java.io.IOException
  {
    jamonWriter.write("<input type=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( inputType), jamonWriter);
    jamonWriter.write("\"\n    name=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( inputName), jamonWriter);
    jamonWriter.write("\"\n    data-bind=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( dataBind), jamonWriter);
    jamonWriter.write("\"\n    value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( inputValue), jamonWriter);
    jamonWriter.write("\"\n    class=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( clazz), jamonWriter);
    jamonWriter.write("\"\n    ");
    if (disabled)
    {
      jamonWriter.write(" disabled=\"disabled\"");
    }
    jamonWriter.write("/>\n");
  }
  
}
