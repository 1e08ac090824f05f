/*
 * Writes the wizard's bottom toolbar as HTML: a back button, a centre pagination strip and a
 * continue button. Their labels come from I18n and are HTML-escaped. Behaviour is wired through
 * Knockout data-bind attributes (click: back, click: next, enable: enableContinue()) to a
 * client-side view model. The constructor fills in the default startIndex before reading it, so
 * rendering always sees a defined value.
 */
package com.wellerix.server.web.cmf.wizard;

import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class WizardButtonsImpl
  extends AbstractTemplateImpl
  implements WizardButtons.Intf
{
    
  private final int startIndex;
  
  /**
   * Sets 0 only when the caller never called setStartIndex, and returns the same object. This lets
   * it run inline inside the super(...) call, which must be the constructor's first statement.
   */
  protected static WizardButtons.ImplData __jamon_setOptionalArguments(WizardButtons.ImplData p_implData)
  {
    if(!p_implData.getStartIndex__IsNotDefault())
    {
      p_implData.setStartIndex(0);
    }
    return p_implData;
  }
  
  public WizardButtonsImpl(TemplateManager p_templateManager, WizardButtons.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // This is read after defaulting, so with no argument it is 0 and the pagination strip has no
    // fixed labels.
    startIndex = p_implData.getStartIndex();
  }
  
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div id=\"bottomButtons\" class=\"toolbar\">\n    <div class=\"container\">\n        <div class=\"row-fluid\">\n            <div class=\"span4 alignLeft\">\n                <button class=\"btn btn-large\"\n                    data-bind=\"click: back\"><i class=\"icon-step-backward\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.back")), jamonWriter);
    jamonWriter.write("</button>\n            </div>\n            <div class=\"span4 alignCenter\">\n                ");
    __jamon_innerUnit__renderPagination2(jamonWriter, startIndex);
    jamonWriter.write("\n            </div>\n            <div class=\"span4 alignRight\">\n                <button class=\"btn btn-large btn-primary\"\n                    data-bind=\"click: next, enable: enableContinue()\"><i class=\"icon-step-forward icon-white\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.continue")), jamonWriter);
    jamonWriter.write("</button>\n            </div>\n        </div>\n    </div>\n</div>\n\n");
  }
  
  // Fixed numbered labels for the first startIndex steps, then one label per step title offset by startIndex
  protected void __jamon_innerUnit__renderPagination2(final Writer jamonWriter, final int startIndex)
    throws IOException
  {
    // With startIndex 2 this writes two static labels, "1" and "2". With 0 or a negative value the
    // loop writes nothing.
    for (int i = 0; (i < startIndex); i++)
    {
      jamonWriter.write("\n<span class=\"label\">");
      Escaping.HTML.write(StandardEmitter.valueOf((i + 1)), jamonWriter);
      jamonWriter.write("</span>\n");
    }
    // Knockout repeats this span once per stepTitles entry. It adds label-warning to the entry
    // whose id matches the chosen step's id.
    jamonWriter.write("\n<!-- ko foreach: stepTitles -->\n<span class=\"label\" data-bind=\"css: {'label-warning': $root.steps[$root.chosenStep()].id === $data.id}, attr: {'title': title}, text: $data.text + ".toCharArray());
    // startIndex is written as a literal into the double-quoted binding expression. With 2 the
    // attribute ends text: $data.text + 2, and the browser evaluates it.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(startIndex), jamonWriter);
    jamonWriter.write("\"></span>\n<!-- /ko -->\n".toCharArray());
  }

}
