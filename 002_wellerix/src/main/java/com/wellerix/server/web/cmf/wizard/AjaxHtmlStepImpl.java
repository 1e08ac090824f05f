/*
 * Renders the spinner step's body: an h2 holding the HTML-escaped title and a spinner icon, then
 * an empty content div. The title falls back to the "label.progress" translation when the caller
 * never set one.
 */
package com.wellerix.server.web.cmf.wizard;

import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class AjaxHtmlStepImpl
  extends    WizardStepBaseImpl
  implements AjaxHtmlStep.Intf
{
  
  protected static AjaxHtmlStep.ImplData __jamon_setOptionalArguments(AjaxHtmlStep.ImplData p_implData)
  {
    if(! p_implData.getTitle__IsNotDefault())
    {
      // Applies only when no title was ever set, so an explicit value, even null, is kept.
      p_implData.setTitle(I18n.t("label.progress"));
    }
    WizardStepBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public AjaxHtmlStepImpl(TemplateManager p_templateManager, AjaxHtmlStep.ImplData p_implData)
  {
    // Defaults must be filled in before the superclass constructor runs, so it receives complete
    // data.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    title = p_implData.getTitle();
  }
  
  private final String title;
  
  
  @Override
  protected void child_render_1(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<h2>");
    // HTML escaping encodes characters such as < in the title rather than emitting them as markup.
    Escaping.HTML.write(StandardEmitter.valueOf(title), jamonWriter);
    jamonWriter.write(" <i data-bind=\"spinner: { spin: isRunning }\"></i></h2>\n");
    jamonWriter.write("<div class=\"content\"></div>\n");
  }
  
}
