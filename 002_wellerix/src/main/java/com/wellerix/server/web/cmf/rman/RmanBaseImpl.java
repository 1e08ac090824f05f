/*
 * Implements the shared resource management layout. It fills in defaults for optional arguments,
 * keeps the final values, writes the page stylesheet include before the next template level's
 * content, and builds the title bar from the cluster's breadcrumbs, the resource management tabs
 * and the translated label of the selected tab.
 */
package com.wellerix.server.web.cmf.rman;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.ClustersBaseImpl;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.include.Css;
import com.wellerix.server.web.common.include.TitleBreadcrumbsAndTimeControl;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

public abstract class RmanBaseImpl
  extends ClustersBaseImpl
  implements RmanBase.Intf
{

  private final DbCluster cluster;
  private final String selectedTab;
  private final TimeControlModel timeControlModel;

  // Fills in defaults for optional arguments the caller left unset.
  protected static RmanBase.ImplData __jamon_setOptionalArguments(RmanBase.ImplData p_implData)
  {
    // An unset selected tab becomes status, so the title bar looks up label.status.
    if (!p_implData.getSelectedTab__IsNotDefault())
      p_implData.setSelectedTab("status");
    if (!p_implData.getTimeControlModel__IsNotDefault())
      p_implData.setTimeControlModel(null);
    // This runs inside the super constructor argument, so both this level's and the inherited
    // defaults are in place before the parent constructor reads them.
    ClustersBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public RmanBaseImpl(TemplateManager p_templateManager, RmanBase.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Read after super returns, by which point the defaults have already been applied.
    cluster = p_implData.getCluster();
    selectedTab = p_implData.getSelectedTab();
    timeControlModel = p_implData.getTimeControlModel();
  }

  @Override
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    {
      Css __jamon__var_56 = new Css(getTemplateManager());
      __jamon__var_56.renderNoFlush(jamonWriter, "/static/cms/css/ResourceManagement.css");
    }
    jamonWriter.write("\n\n");
    // The stylesheet is written first, then the next level down renders its body.
    child_render_4(jamonWriter);
    jamonWriter.write("\n");
  }

  protected abstract void child_render_4(Writer jamonWriter)
    throws IOException;

  @Override
  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
    {
      TitleBreadcrumbsAndTimeControl __jamon__var_57 = new TitleBreadcrumbsAndTimeControl(getTemplateManager());
      __jamon__var_57.setTimeControlModel(timeControlModel);
      __jamon__var_57.setBreadcrumbs(EntityLinkHelper.getBreadcrumbsForCluster(cluster));
      __jamon__var_57.setTabs(CmfPath.ResourceManagement.getMenuItems(cluster));
      // The key is label. plus the tab name; for example, selectedTab configuration becomes
      // label.configuration, the same key pattern that ResourceManagementMenuHelper uses for that
      // tab's link.
      __jamon__var_57.setSelectedTabText(I18n.t("label." + selectedTab));
      __jamon__var_57.renderNoFlush(jamonWriter, I18n.t("label.rman.serviceAllocation"));
    }
    jamonWriter.write("\n");
  }

}
