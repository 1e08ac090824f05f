package com.wellerix.server.web.cmf.wizard;

import com.wellerix.server.web.cmf.WizardBaseImpl;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

public abstract class WizardBase2Impl
  extends com.wellerix.server.web.cmf.WizardBaseImpl
  implements WizardBase2.Intf
{
  /**
   * Adds no optional argument defaults of its own; it only applies the WizardBase defaults, so the
   * data is ready before the superclass constructor runs.
   */
  protected static WizardBase2.ImplData __jamon_setOptionalArguments(
    WizardBase2.ImplData p_implData)
  {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public WizardBase2Impl(
    TemplateManager p_templateManager,
    WizardBase2.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  protected abstract void child_render_4(Writer jamonWriter)
    throws IOException;

  /**
   * Puts the subclass body at this level of the chain and follows it with a blank line.
   */
  @Override
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    child_render_4(jamonWriter);
  jamonWriter.write("\n\n");
  }

  /**
   ** Builds a simple pagination widget: one numbered label for each page
   * before the wizard steps, then one label per step title.
   *  @param startIndex the number of pages shown before the wizard steps
   */
  protected void __jamon_innerUnit__renderPagination2(Writer jamonWriter, int startIndex)
    throws IOException
  {
    // Labels before the wizard steps are numbered from 1, so startIndex 2 writes "1" and "2".
    for (int i = 0; i < startIndex; i++)
    {
      jamonWriter.write("\n<span class=\"label\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(i + 1), jamonWriter);
      jamonWriter.write("</span>\n");
    }
    // Knockout shows one label per step title and highlights the label whose id matches the chosen
    // step. startIndex is written into the bound expression, so the step numbers follow the
    // leading labels.
    jamonWriter.write("\n<!-- ko foreach: stepTitles -->\n<span class=\"label\" data-bind=\"css: {'label-warning': $root.steps[$root.chosenStep()].id === $data.id}, attr: {'title': title}, text: $data.text + ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(startIndex), jamonWriter);
    jamonWriter.write("\"></span>\n<!-- /ko -->\n");
  }

  /**
   ** Row of buttons to put at the bottom of each wizard page that aren't part
   * of the page flow itself
   *  @param startIndex the number of pages shown before the wizard steps
  */
  protected void __jamon_innerUnit__renderWizardButtons2(Writer jamonWriter, int startIndex)
    throws IOException
  {
    jamonWriter.write("<div id=\"bottomButtons\" class=\"toolbar\">\n    <div class=\"container\">\n        <div class=\"row-fluid\">\n            <div class=\"span4 alignLeft\">\n                <button class=\"btn btn-large\"\n                    data-bind=\"click: back\"><i class=\"icon-step-backward\"></i> ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.back")), jamonWriter);
    jamonWriter.write("</button>\n            </div>\n            <div class=\"span4 alignCenter\">\n                ");
    // The pagination sits in the centre column, between Back and Continue, and gets the same
    // startIndex.
    __jamon_innerUnit__renderPagination2(jamonWriter, startIndex);
    // Continue stays disabled while enableContinue() is false.
    jamonWriter.write("\n            </div>\n            <div class=\"span4 alignRight\">\n                <button class=\"btn btn-large btn-primary\"\n                    data-bind=\"click: next, enable: enableContinue()\"><i class=\"icon-step-forward icon-white\"></i> ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.continue")), jamonWriter);
    jamonWriter.write("</button>\n            </div>\n        </div>\n    </div>\n</div>\n");
  }

  /**
   * Default startIndex for renderWizardButtons2 when the caller gives none: no leading labels.
   */
  protected int __jamon__get_Method_Opt_startIndex_default()
  {
    return 0;
  }
}
