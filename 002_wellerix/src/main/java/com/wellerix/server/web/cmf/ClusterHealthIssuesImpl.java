/*
 * Page body for health issues: fills the default tab label with the health-issues text, keeps the
 * arguments in final fields, and writes the HealthIssues include.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.include.HealthIssues;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeControlModel;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

public class ClusterHealthIssuesImpl extends ClusterBaseImpl implements ClusterHealthIssues.Intf {
  private final TimeControlModel timeControlModel;
  private final String selectedTabText;
  private final DbCluster cluster;
  private final String healthIssuesJSON;

  /**
   * Uses the translated health-issues label unless a caller set the tab text, then applies the
   * base defaults. It returns the same object so it fits inside super(...).
   */
  protected static ClusterHealthIssues.ImplData __jamon_setOptionalArguments(ClusterHealthIssues.ImplData p_implData) {
    if(!p_implData.getSelectedTabText__IsNotDefault()) {
      p_implData.setSelectedTabText(I18n.t("label.healthIssues"));
    }
    ClusterBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ClusterHealthIssuesImpl(TemplateManager p_templateManager, ClusterHealthIssues.ImplData p_implData) {
    // Defaults run before the base constructor reads the ImplData.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    timeControlModel = p_implData.getTimeControlModel();
    selectedTabText = p_implData.getSelectedTabText();
    cluster = p_implData.getCluster();
    healthIssuesJSON = p_implData.getHealthIssuesJSON();
  }

  @Override
  protected void child_render_4(final Writer jamonWriter) throws IOException {
    final HealthIssues healthIssues = new com.wellerix.server.web.cmf.include.HealthIssues(getTemplateManager());
    healthIssues.setShowTitle(false);
    healthIssues.renderNoFlush(jamonWriter, healthIssuesJSON);
    jamonWriter.write("\n");
  }
}
