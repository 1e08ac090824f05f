/*
 * Renders the parcel-installation step of the express wizard. Default title and message texts are
 * filled in before the base step is built. The body then writes the distribution-overview
 * stylesheet and component, followed by a heading and a summary bound to that component's view
 * model. Title and message are read back from the argument object only after the superclass
 * constructor has run, so the defaults are already in place.
 */
package com.wellerix.server.web.cmf.wizard.express;

import com.wellerix.server.web.cmf.parcel.DistributionOverview;
import com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.Css;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

public class ParcelInstallStepImpl
  extends WizardStepBaseImpl
  implements ParcelInstallStep.Intf
{
  
  /**
   * Fills title and message with localized defaults only where the caller left them unset, then
   * lets the base step fill its own optional arguments. It runs inside the super(...) argument, so
   * the defaults exist before any constructor body executes.
   */
  protected static ParcelInstallStep.ImplData __jamon_setOptionalArguments(final ParcelInstallStep.ImplData p_implData)
  {
    if(! p_implData.getTitle__IsNotDefault())
    {
      p_implData.setTitle(I18n.t("label.installParcels"));
    }
    if(! p_implData.getMessage__IsNotDefault())
    {
      p_implData.setMessage(I18n.t("message.parcelsPageSummary2a"));
    }
    WizardStepBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ParcelInstallStepImpl(final TemplateManager p_templateManager,
    final ParcelInstallStep.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    
    this.title = p_implData.getTitle();
    this.message = p_implData.getMessage();
  }
  
  final private String title;
  
  final private String message;

  
  @Override
  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    final Css css = new Css(getTemplateManager());
    css.renderNoFlush(jamonWriter, "/static/cms/css/DistributionOverview.css");
    
    jamonWriter.write("\n\n");
    
    final DistributionOverview distributionOverview = new DistributionOverview(getTemplateManager());
    distributionOverview.renderNoFlush(jamonWriter);
    
    // The heading's spinner turns while the overview view model's loaded() is false.
    jamonWriter.write("\n\n<h2 data-bind=\"with: distributionOverview.viewModel\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( title ), jamonWriter);
    jamonWriter.write(" <i data-bind=\"spinner: { spin: !loaded() }\"></i></h2>\n\n<p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( message ), jamonWriter);
    jamonWriter.write("</p>\n\n<div class=\"parcel-status-container\" data-bind=\"with: distributionOverview.viewModel\">\n    <!-- ko template: \"template-parcels-distribution-status\" --><!-- /ko -->\n</div>\n");
  }
}
