/*
 * Writes the parcel install wizard body. The body is two step containers, one holding the parcel
 * selection step and one holding the install step, each with an id taken from the options'
 * stepIds. After them comes a script that passes the options, serialized to JSON, to the
 * client-side ParcelInstallWizard module. The title bar is replaced with one that shows the
 * options' wizard title. The options are read once from ImplData in the constructor and used by
 * both renderings.
 */
package com.wellerix.server.web.cmf.wizard.cluster.parcel;

import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.web.cmf.wizard.express.ParcelInstallStep;
import com.wellerix.server.web.cmf.wizard.service.ParcelSelectionStep;
import com.wellerix.server.web.common.Util;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.emit.StandardEmitter;

public class ParcelInstallWizardImpl
  extends com.wellerix.server.web.cmf.WizardBaseImpl
  
  implements ParcelInstallWizard.Intf
{
  /**
   * This template has no optional arguments of its own, so only the base class defaults are
   * applied.
   */
  protected static ParcelInstallWizard.ImplData __jamon_setOptionalArguments(ParcelInstallWizard.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  private final ParcelInstallWizardOptions jsOptions;
  public ParcelInstallWizardImpl(org.jamon.TemplateManager p_templateManager, ParcelInstallWizard.ImplData p_implData)
  {
    super(p_templateManager,  __jamon_setOptionalArguments(p_implData));
    jsOptions = p_implData.getJsOptions();
  }
  
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    // Needs at least two ids. The options constructor always supplies "parcelSelectionStep" and
    // "parcelInstallStep" in that order.
    List<String> stepIds = jsOptions.stepIds;
    jamonWriter.write("<div id=\"");
    // The step ids are written with strict HTML escaping inside the attribute.
    org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(stepIds.get(0)), jamonWriter);
    jamonWriter.write("\">\n    ");
    ParcelSelectionStep parcelSelectionStep = new ParcelSelectionStep(getTemplateManager());
    parcelSelectionStep.renderNoFlush(jamonWriter);
    jamonWriter.write("\n  </div>\n\n  <div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(stepIds.get(1)), jamonWriter);
    jamonWriter.write("\">\n    ");
    ParcelInstallStep parcelInstallStep = new ParcelInstallStep(getTemplateManager());
    parcelInstallStep.renderNoFlush(jamonWriter);
    jamonWriter.write("\n  </div>\n\n");
    jamonWriter.write("<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/wizard/cluster/parcel/ParcelInstallWizard\"\n], function(ParcelInstallWizard) {\n  jQuery(function($) {\n    var jsOptions = ");
    // The options pass through JsonUtil2 and then Util.escapeForJS, and are written with no
    // further template escaping, so the result appears as a JavaScript expression.
    org.jamon.escaping.Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJS(JsonUtil2.valueAsString(jsOptions))), jamonWriter);
    jamonWriter.write(";\n    var wizard = new ParcelInstallWizard(jsOptions);\n  });\n});\n</script>\n");
  }

  @Override
    protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
    // Uses the title built in ParcelInstallWizardOptions, which joins the service names and the
    // cluster's display name.
    __jamon_innerUnit__renderWizardTitleBar(jamonWriter, jsOptions.wizardTitle);
    jamonWriter.write("\n");
  }
  
}
