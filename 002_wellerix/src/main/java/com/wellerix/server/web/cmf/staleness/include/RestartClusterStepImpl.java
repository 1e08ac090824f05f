/*
 * Writes the restart step as a localized, escaped review-changes heading. The cluster rolling
 * restart confirmation form follows inside a Knockout containerless "with: rollingRestartForm"
 * binding, so the form's bindings resolve against that view-model property.
 */
package com.wellerix.server.web.cmf.staleness.include;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.rr.ClusterRollingRestartConfirmForm;
import com.wellerix.server.web.common.I18n;

public class RestartClusterStepImpl
  extends com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl
  implements RestartClusterStep.Intf
{
  /**
   * Copied from ImplData at construction, so this instance keeps the cluster even after the proxy
   * resets its data.
   */
  private final DbCluster cluster;
  
  protected static RestartClusterStep.ImplData __jamon_setOptionalArguments(RestartClusterStep.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public RestartClusterStepImpl(org.jamon.TemplateManager p_templateManager, RestartClusterStep.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    cluster = p_implData.getCluster();
  }
  
  
  
  @Override
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.reviewChanges") ), jamonWriter);
    jamonWriter.write("</h2>\n<!-- ko with: rollingRestartForm -->\n");
    // The nested form uses the same template manager and renders without flushing, which leaves
    // flushing to whoever started the outer render.
    ClusterRollingRestartConfirmForm clusterRollingRestartConfirmForm = new ClusterRollingRestartConfirmForm(getTemplateManager());
    clusterRollingRestartConfirmForm.renderNoFlush(jamonWriter, cluster);
    jamonWriter.write("\n<!-- /ko -->\n");
    return;
  }
  
}
