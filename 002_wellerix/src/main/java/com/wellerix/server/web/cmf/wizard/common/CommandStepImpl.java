/*
 * Supplies the command step body placed inside the WizardStepBaseImpl layout. It writes a retry
 * button and an empty #progressDetails container, and Knockout binds the button to the client view
 * model.
 */
package com.wellerix.server.web.cmf.wizard.common;

import com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class CommandStepImpl
  extends WizardStepBaseImpl
  implements CommandStep.Intf
{
    
  
  /**
   * Only the base template's defaults apply, because this template declares no optional arguments.
   */
  protected static CommandStep.ImplData __jamon_setOptionalArguments(CommandStep.ImplData p_implData)
  {
    WizardStepBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public CommandStepImpl(TemplateManager p_templateManager, CommandStep.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  protected void child_render_1(final Writer jamonWriter)
    throws IOException
  {
    // Inline display:none keeps the button hidden until Knockout evaluates visible: showRetry.
    // Clicking the button calls retry.
    jamonWriter.write("<button class=\"btn btn-danger btn-large\" style=\"display: none\"\n    data-bind=\"visible: showRetry, click: retry\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.retry")), jamonWriter);
    jamonWriter.write("</button>\n<div id=\"progressDetails\">\n</div>");
  }

}
