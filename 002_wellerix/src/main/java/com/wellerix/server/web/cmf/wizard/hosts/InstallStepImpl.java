/*
 * Renders one wizard step page. The page has a translated heading chosen by the installJce flag, a
 * description line with a spinner bound to loaded(), and an empty content div. After these it
 * appends an install-details dialog and then an incomplete-install dialog. The static defaults
 * method sets installJce to false before the base class applies its own defaults. The constructor
 * then copies the flag into a final field, which child_render_1 reads.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

import com.wellerix.server.web.cmf.include.InstallDetailsDialog;
import com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class InstallStepImpl extends WizardStepBaseImpl implements InstallStep.Intf
{
  private final boolean installJce;

  /**
   * Sets installJce to false only when the caller left it at its default, then hands the data to
   * WizardStepBaseImpl for its defaults. It returns the same object so it can run inline inside
   * the super(...) argument, before the base constructor sees the data.
   */
  protected static InstallStep.ImplData __jamon_setOptionalArguments(InstallStep.ImplData p_implData)
  {
    if (!p_implData.getInstallJce__IsNotDefault())
    {
      p_implData.setInstallJce(false);
    }
    WizardStepBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public InstallStepImpl(TemplateManager p_templateManager, InstallStep.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    installJce = p_implData.getInstallJce();
  }

  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<h2>");
    // With installJce false (the default) the heading uses label.wizard.agentInstallation.title.
    // With true it uses label.unlimitedJCE.title. Both are HTML-escaped.
    if (this.installJce )
    {
      Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.unlimitedJCE.title") ), jamonWriter);
    }
    else
    {
      Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.wizard.agentInstallation.title") ), jamonWriter);
    }
    jamonWriter.write("</h2>\n\n<p><strong id=\"installHeadline\">");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("message.wizard.stepInstallDesc") ), jamonWriter);
    jamonWriter.write("</strong><i data-bind=\"spinner: { spin: !loaded() }\"></i></p>\n\n<div class=\"content\"></div>\n\n");
    {
      // Both includes share this step's TemplateManager and render with renderNoFlush, so the
      // caller rendering the step decides when to flush. Only the details dialog is given an
      // explicit id, installDetailsDialog.
      InstallDetailsDialog __jamon_include_3 = new InstallDetailsDialog(getTemplateManager());
      __jamon_include_3.setId("installDetailsDialog");
      __jamon_include_3.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n\n");
    {
      InstallStepIncompleteDialog __jamon_include_4 = new InstallStepIncompleteDialog(getTemplateManager());
      __jamon_include_4.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n");
  }

}
