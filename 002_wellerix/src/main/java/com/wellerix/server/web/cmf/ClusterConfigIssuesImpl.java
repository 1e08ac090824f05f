/*
 * Page body for configuration issues: fills the default tab label, copies the arguments into final
 * fields, and writes the ConfigIssues include.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.include.ConfigIssues;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeControlModel;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

public class ClusterConfigIssuesImpl extends ClusterBaseImpl implements ClusterConfigIssues.Intf {
  private final TimeControlModel timeControlModel;
  private final String selectedTabText;
  private final DbCluster cluster;
  private final String actionablesJSON;

  /**
   * Defaults selectedTabText to the translated configuration label unless a caller set it, then
   * applies the base defaults. It returns the same object so it can run inside the super(...)
   * call.
   */
  protected static ClusterConfigIssues.ImplData __jamon_setOptionalArguments(ClusterConfigIssues.ImplData p_implData) {
    if(!p_implData.getSelectedTabText__IsNotDefault()) {
      p_implData.setSelectedTabText(I18n.t("label.configuration"));
    }
    ClusterBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ClusterConfigIssuesImpl(TemplateManager p_templateManager, ClusterConfigIssues.ImplData p_implData) {
    // Defaults are applied before the base constructor reads the ImplData.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    timeControlModel = p_implData.getTimeControlModel();
    selectedTabText = p_implData.getSelectedTabText();
    cluster = p_implData.getCluster();
    actionablesJSON = p_implData.getActionablesJSON();
  }

  @Override
  protected void child_render_4(final Writer jamonWriter) throws IOException {
    final ConfigIssues configIssues = new com.wellerix.server.web.cmf.include.ConfigIssues(getTemplateManager());
    configIssues.setShowTitle(false);
    configIssues.renderNoFlush(jamonWriter, actionablesJSON);
    jamonWriter.write("\n");
  }
}
