/*
 * Writes the HTML for a multi-line configuration value as two sibling groups, and the inherited
 * showDefault flag marks exactly one of them hidden. The default group shows the current default
 * read-only, adds a hidden marker input and a legend, and shows a placeholder when the default is
 * empty. The override group shows either the read-only value with a hidden input or an editable
 * textarea with a reset legend. Because each hidden input is disabled exactly when the textarea is
 * enabled, the form submits only one field under inputName.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.server.web.cmf.ConfigContext;

public class ConfigInputParagraphImpl
  extends ConfigInputBaseImpl
  implements ConfigInputParagraph.Intf
{
  /**
   * Fills in default class names only where the caller never called the setter, then applies the
   * base defaults. It runs inside the super call, before the base constructor reads the data.
   */
  static protected ConfigInputParagraph.ImplData __jamon_setOptionalArguments(ConfigInputParagraph.ImplData p_implData)
  {
    if (!p_implData. getWritableTextAreaClassName__IsNotDefault())
    {
      p_implData.setWritableTextAreaClassName("configParagraphTextarea");
    }
    if (!p_implData. getReadOnlySpanClassName__IsNotDefault())
    {
      p_implData.setReadOnlySpanClassName("configParagraphSpan");
    }
    ConfigInputBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  /**
   * Copies the arguments this template uses into final fields. The optional class names are read
   * only after the defaults have been applied.
   */
  public ConfigInputParagraphImpl(org.jamon.TemplateManager p_manager, ConfigInputParagraph.ImplData p_implData)
  {
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    configContext = p_implData.getConfigContext();
    isDisplayOnly = p_implData.getIsDisplayOnly();
    inputName = p_implData.getInputName();
    value = p_implData.getValue();
    validationState = p_implData.getValidationState();
    writableTextAreaClassName = p_implData.getWritableTextAreaClassName();
    readOnlySpanClassName = p_implData.getReadOnlySpanClassName();
  }
  private final ConfigContext configContext;
  private final boolean isDisplayOnly;
  private final String inputName;
  private final String value;
  private final Validation.ValidationState validationState;
  private final String writableTextAreaClassName;
  private final String readOnlySpanClassName;
  @Override protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"CMFValue\">\n\n    <div class=");
    jamonWriter.write("\"defaultGroup");
    // Hidden when the override group is showing; the override group below uses the opposite test,
    // so exactly one group is visible.
    if (!showDefault)
    {
      jamonWriter.write(" hidden");
    }
    jamonWriter.write(" ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( inputNameAsClass ), jamonWriter);
    jamonWriter.write("\">\n\n        ");
    // In edit mode an empty default gets a placeholder, so the visible default group is not blank.
    if (!isDisplayOnly && currentDefault.length() == 0)
    {
      jamonWriter.write("\n            ");
      __jamon_innerUnit__renderEmptyPlaceHolder(jamonWriter, configContext);
      jamonWriter.write("\n        ");
    }
    jamonWriter.write("\n\n        ");
    __jamon_innerUnit__renderValue(jamonWriter, currentDefault);
    jamonWriter.write("\n\n        ");
    // The marker is disabled whenever the default group is hidden, and browsers leave disabled
    // fields out of a submission. It is posted only while the default is shown, the same case in
    // which the textarea is disabled.
    __jamon_innerUnit__renderHiddenInput(jamonWriter, inputName, "*** ***DELETE*** ***", !showDefault, __jamon__get_Method_Opt_clazz_default());
    jamonWriter.write("\n\n        ");
    __jamon_innerUnit__defaultConfigLegend(jamonWriter, configContext, currentDefault);
    jamonWriter.write("\n    </div>\n\n    <div class=");
    jamonWriter.write("\"overrideGroup");
    if (showDefault)
    {
      jamonWriter.write(" hidden");
    }
    jamonWriter.write(" ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( inputNameAsClass ), jamonWriter);
    jamonWriter.write("\">\n\t\t");
    // Display-only mode shows the stored value as text and carries it in a hidden input instead of
    // an editable field.
    if (isDisplayOnly)
    {
      jamonWriter.write("\n            ");
      __jamon_innerUnit__renderValue(jamonWriter, value);
      jamonWriter.write("\n\n            ");
      // Disabled while the default is shown; otherwise it posts the current value unchanged.
      __jamon_innerUnit__renderHiddenInput(jamonWriter, inputName, value, showDefault, __jamon__get_Method_Opt_clazz_default());
      jamonWriter.write("\n        ");
    }
    else
    {
      jamonWriter.write("\n            ");
      // While the default is shown, the textarea holds the default and is disabled, so a visible
      // override starts from the default. Otherwise it holds the stored value and stays editable.
      __jamon_innerUnit__renderEditable(jamonWriter, (showDefault ? currentDefault : value), showDefault);
      jamonWriter.write("\n            ");
      // Passes "..." and ParamUnits.NONE to the base reset-message builder, because a paragraph
      // value has no unit.
      String message = getResetMessage(configContext, "...", ParamUnits.NONE);
      __jamon_innerUnit__overrideConfigLegend(jamonWriter, configContext, currentDefault, message, ParamUnits.NONE, __jamon__get_Method_Opt_isHidden_default());
      jamonWriter.write("\n        ");
    }
    jamonWriter.write("\n    </div>\n</div>\n\n");
  }
  /**
   * Writes one textarea inside a control-group div. Its row count follows the number of lines in
   * the text, and the disabled flag decides whether its content is submitted.
   */
  private void __jamon_innerUnit__renderEditable(final java.io.Writer jamonWriter, final String inputValue, final boolean disabled)
    throws java.io.IOException
  {
     // String.split drops trailing empty lines: "a\nb\n" counts 2 lines and gives 10 rows after
     // the minimum below, while 14 lines give 14 rows. A null value counts 0 lines.
     int rowCount = (inputValue != null) ? inputValue.split("\\n").length : 0;
     // The text area always shows at least ten rows.
     rowCount = Math.max(rowCount, 10);
     // The lowercased name of the validation state becomes a CSS class next to control-group.
     String clazz = "control-group " + validationState.toString().toLowerCase();
    jamonWriter.write("<div class=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( clazz ), jamonWriter);
    jamonWriter.write(" row-fluid keep\">\n    <textarea rows=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( rowCount ), jamonWriter);
    jamonWriter.write("\" name=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( inputName ), jamonWriter);
    jamonWriter.write("\" ");
    // A disabled textarea is left out of form submission, which lets the hidden marker input stand
    // in for it.
    if (disabled)
    {
      jamonWriter.write(" disabled=\"disabled\"");
    }
    jamonWriter.write(" class=\"form-control col-xs-12 span12 ");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( writableTextAreaClassName ), jamonWriter);
    jamonWriter.write("\">");
    // The text is escaped before it goes between the tags, so markup in a stored value shows as
    // text rather than being interpreted.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( inputValue ), jamonWriter);
    jamonWriter.write("</textarea>\n</div>\n");
  }

  /**
   * Shows a value read-only, inside a span that carries the readOnlySpanClassName class.
   */
  private void __jamon_innerUnit__renderValue(final java.io.Writer jamonWriter, final String inputValue)
    throws java.io.IOException
  {
     // A null value gives no lines, so only an empty span is written.
     String[] lines = (inputValue != null) ? inputValue.split("\\n") : new String[0];
    jamonWriter.write("<div class=\"paragraph\">\n<span class=\"value ");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( readOnlySpanClassName ), jamonWriter);
    jamonWriter.write("\">\n");
    {
       int i = 0;
      String line;
      // Writes each line escaped and followed by a newline. Splitting drops trailing empty lines,
      // so "x\n\n" writes just "x".
      while (i < lines.length) {
        line = lines[i];
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( line ), jamonWriter);
        jamonWriter.write("\n");
         i++;
      }
    }
    jamonWriter.write("</span>\n</div>\n");
  }
}
