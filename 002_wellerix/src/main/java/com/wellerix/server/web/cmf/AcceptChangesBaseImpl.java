/*
 * Renders the accept-changes page body. At render time it sorts the validations into global
 * messages (those with no autoconfig in their context) and messages keyed by autoconfig name. It
 * then writes the container, delegates the inner content to child_render_4, and adds a help dialog
 * plus a script that starts the page's JavaScript module. It also supplies the accept button,
 * whose submit value "accept" is the one the controller treats as leaving the review page.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.Validation;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public abstract class AcceptChangesBaseImpl
    extends WizardBaseImpl
    implements AcceptChangesBase.Intf
{


  /**
   * This template adds no optional defaults of its own. It only applies WizardBaseImpl's defaults
   * before the data reaches the superclass constructor.
   */
  protected static AcceptChangesBase.ImplData __jamon_setOptionalArguments(AcceptChangesBase.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public AcceptChangesBaseImpl(org.jamon.TemplateManager p_templateManager, AcceptChangesBase.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    validations = p_implData.getValidations();
  }

  private final Collection<Validation> validations;

  @Override
  protected void child_render_3(final Writer jamonWriter)
    throws IOException
  {
    // The two collections are rebuilt on every render, before child_render_4 runs, so subclasses
    // can read them while rendering. The name map keeps one message per autoconfig, so a later
    // validation for the same name replaces the earlier one. The set drops duplicate global
    // messages.
    autoConfigNamesToErrors = Maps.newHashMap();
    globalErrors = Sets.newHashSet();
    for (Validation val : validations) {
      if (val.getContext().getAutoConfig() == null) {
        globalErrors.add(val.getMessage());
      } else {
        autoConfigNamesToErrors.put(
            val.getContext().getAutoConfig().getName(),
            val.getMessage());
      }
    }

    jamonWriter.write("<div id=\"acceptChangesContainer\">\n    ");
    child_render_4(jamonWriter);
    jamonWriter.write("\n</div>\n\n<div class=\"hidden\">\n    <div id=\"helpDialog\" class=\"HelpDialog\">\n        <div class=\"HelpDialogContents\">\n                <p>");
    // Localised help text is HTML-escaped as it is written.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.help.wizards.acceptChanges")), jamonWriter);
    jamonWriter.write("</p>\n                ");
    __jamon_innerUnit__wizardHelpBoilerplate(jamonWriter);
    jamonWriter.write("\n        </div>\n    </div>\n</div>\n\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/page/AddServiceWizardAcceptChanges\"\n], function(AddServiceWizardAcceptChanges) {\n    jQuery(function($){\n        var page = new AddServiceWizardAcceptChanges();\n    });\n});\n</script>\n\n");
  }

  Map<String, String> autoConfigNamesToErrors;
  Set<String> globalErrors;

  protected abstract void child_render_4(final Writer jamonWriter)
    throws IOException;

  /**
   * The button always submits name "submit" with value "accept". When hidden is true it is wrapped
   * in a zero-size, overflow-hidden span, so it stays in the form without showing.
   */
  protected void __jamon_innerUnit__renderAcceptButton(final Writer jamonWriter, boolean hidden )
    throws IOException
  {
    if (hidden) {
      jamonWriter.write("\n<span style=\"height:0; width:0; overflow: hidden; display: inline-block\">\n");
    }
    jamonWriter.write("\n<button data-disable-after-click-once=\"true\" class=\"btn btn-primary\" type=\"submit\" name=\"submit\" value=\"accept\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.accept")), jamonWriter);
    jamonWriter.write("</button>\n");
    if (hidden) {
      jamonWriter.write("\n</span>\n");
    }
    jamonWriter.write("\n");
  }
  /**
   * The hidden argument defaults to false, which renders a visible button.
   */
  protected boolean __jamon__get_Method_Opt_hidden_default()
  {
    return false;
  }
}
