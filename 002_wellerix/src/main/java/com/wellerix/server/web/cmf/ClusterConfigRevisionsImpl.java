/*
 * Page body for configuration revisions: it fills the default tab label and writes a
 * ConfigRevisions include that loads its data from a URL under the cluster's path.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.include.ConfigRevisions;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

public class ClusterConfigRevisionsImpl extends ClusterBaseImpl implements ClusterConfigRevisions.Intf {
  private final String selectedTabText;
  private final DbCluster cluster;

  /**
   * Uses the translated configuration label as the tab text unless a caller set one, then applies
   * the base defaults. It returns the same object for use inside super(...).
   */
  protected static ClusterConfigRevisions.ImplData __jamon_setOptionalArguments(ClusterConfigRevisions.ImplData p_implData) {
    if(!p_implData.getSelectedTabText__IsNotDefault()) {
      p_implData.setSelectedTabText(I18n.t("label.configuration"));
    }
    ClusterBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ClusterConfigRevisionsImpl(TemplateManager p_templateManager, ClusterConfigRevisions.ImplData p_implData) {
    // Defaults must be filled before the base constructor reads them.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    selectedTabText = p_implData.getSelectedTabText();
    cluster = p_implData.getCluster();
  }

  @Override
  protected void child_render_4(final Writer jamonWriter) throws IOException {
    final ConfigRevisions configRevisions = new com.wellerix.server.web.cmf.include.ConfigRevisions(getTemplateManager());
    // The URL is the cluster's PREFIX path with config/revisions/data appended as is; no separator
    // is added here.
    configRevisions.setDataUrl(CmfPath.to(CmfPath.Type.PREFIX, cluster) + "config/revisions/data");
    configRevisions.renderNoFlush(jamonWriter);
    jamonWriter.write("\n");
  }
}
