/*
 * Writes the body of the restart-cluster wizard step: a translated heading, then the cluster's
 * rolling-restart confirmation form, wrapped in a Knockout "with: rollingRestartForm" block so the
 * form's bindings resolve against that view-model property.
 */
package com.wellerix.server.web.cmf.rman.include;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.rr.ClusterRollingRestartConfirmForm;
import com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class RestartClusterStepImpl
  extends WizardStepBaseImpl
  implements RestartClusterStep.Intf
{
  private final DbCluster cluster;
  
  protected static RestartClusterStep.ImplData __jamon_setOptionalArguments(RestartClusterStep.ImplData p_implData)
  {
    WizardStepBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public RestartClusterStepImpl(TemplateManager p_templateManager, RestartClusterStep.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Copied once from ImplData at construction, so later changes to the proxy's ImplData don't
    // reach this instance.
    cluster = p_implData.getCluster();
  }
  
  /**
   * Supplies this step's body to the WizardStepBaseImpl parent template.
   */
  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<h2>");
    // The translated label is HTML-escaped, so any markup in it shows as text.
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.restartCluster")), jamonWriter);
    jamonWriter.write("</h2>\n<!-- ko with: rollingRestartForm -->\n");
    
    // A fresh form proxy is made on each render and shares this template's manager. Its no-flush
    // call leaves flushing to the outer render.
    ClusterRollingRestartConfirmForm confirmForm = new ClusterRollingRestartConfirmForm(getTemplateManager());
    confirmForm.renderNoFlush(jamonWriter, cluster);
    
    jamonWriter.write("\n<!-- /ko -->\n");
  }
}
