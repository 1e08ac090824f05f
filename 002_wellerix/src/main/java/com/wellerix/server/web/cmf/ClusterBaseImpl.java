/*
 * Draws the shared frame of a cluster page. The title bar holds breadcrumbs, the time control, the
 * cluster's top-level tabs and an actions menu. The body wraps the subclass's content in a
 * clusterContent div, followed by a health status bar script. Subclasses supply that content
 * through child_render_4. The constructor applies defaults to the shared ImplData and then copies
 * the arguments into final fields that the render methods read.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.include.SimpleScript;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.menu.CompositeMenuItem;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public abstract class ClusterBaseImpl
  extends com.wellerix.server.web.cmf.ClustersBaseImpl
  implements com.wellerix.server.web.cmf.ClusterBase.Intf
{

  /**
   * Fills only what is still unset: selectedTabText becomes null and minUpdateIntervalInMS becomes
   * 0. A subclass's version, such as ClusterConfig2Impl's, runs first, so its defaults win, and
   * ClustersBaseImpl's version runs last.
   */
  protected static ClusterBase.ImplData __jamon_setOptionalArguments(ClusterBase.ImplData p_implData)
  {
    if (!p_implData.getSelectedTabText__IsNotDefault())
    {
      p_implData.setSelectedTabText(null);
    }
    if (!p_implData.getMinUpdateIntervalInMS__IsNotDefault())
    {
      p_implData.setMinUpdateIntervalInMS(0);
    }
    com.wellerix.server.web.cmf.ClustersBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public ClusterBaseImpl(org.jamon.TemplateManager p_templateManager, ClusterBase.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    cluster = p_implData.getCluster();
    timeControlModel = p_implData.getTimeControlModel();
    selectedTabText = p_implData.getSelectedTabText();
    minUpdateIntervalInMS = p_implData.getMinUpdateIntervalInMS();
  }
  private final DbCluster cluster;
  final DbCluster cluster() { return cluster; }
  private final TimeControlModel timeControlModel;
  final TimeControlModel timeControlModel() { return timeControlModel; }
  private final String selectedTabText;
  final String selectedTabText() { return selectedTabText; }
  private final int minUpdateIntervalInMS;
  @Override
  protected void __jamon_innerUnit__renderTitleBar(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    com.wellerix.server.web.common.include.TitleBreadcrumbsAndTimeControl titleBreadcrumbsAndTimeControl = new com.wellerix.server.web.common.include.TitleBreadcrumbsAndTimeControl(getTemplateManager());
    // A fixed 10000 ms (ten seconds) is passed, independent of the minUpdateIntervalInMS argument.
    titleBreadcrumbsAndTimeControl.setMinUpdateIntervalInMS( 10000 );
    // Concatenating with "" turns a null name into the text "null", so ImmutableMap, which rejects
    // null values, does not throw here.
    titleBreadcrumbsAndTimeControl.setTitleAttrs( ImmutableMap.<String, String>of("data-cluster-name-for", ""+cluster().getName()) );
    titleBreadcrumbsAndTimeControl.setHideHealthIcon( false );
    titleBreadcrumbsAndTimeControl.setTimeControlModel( timeControlModel() );
    titleBreadcrumbsAndTimeControl.setTabs( CmfPath.Cluster.getTopLevelMenuItems(cluster()) );
    // The actions menu is a link to "#" with an empty item list.
    titleBreadcrumbsAndTimeControl.setActionsMenu( new CompositeMenuItem(new Link(I18n.t("label.actions"), "#"), ImmutableList.of()) );
    titleBreadcrumbsAndTimeControl.setSelectedTabText( selectedTabText() );
    titleBreadcrumbsAndTimeControl.renderNoFlush(jamonWriter, cluster().getDisplayName());
    jamonWriter.write("\n");
  }

  @Override
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div id=\"clusterContent\">\n");
    child_render_4(jamonWriter);
    jamonWriter.write("\n</div>\n\n");
    SimpleScript simpleScript = new SimpleScript(getTemplateManager());
    simpleScript.setJsPath( "cloudera/cmf/common/legacy/EntityStatusBar" );
    // ImmutableMap.of rejects null values, so a null id or URL makes rendering throw. For cluster
    // id 7 the summary URL is "/cmf/clusters/7/topLevelSummary".
    simpleScript.setParameters( ImmutableMap.of("clusterId", cluster().getId(),
"ajaxUrl", CmfPath.to(CmfPath.Type.HEALTH_STATUS_BAR, cluster()),
"topLevelSummaryUrl", "/cmf/clusters/" + cluster().getId() + "/topLevelSummary") );
    simpleScript.renderNoFlush(jamonWriter, "dontcare");
    jamonWriter.write("\n");
  }

  protected abstract void child_render_4(java.io.Writer jamonWriter)
    throws java.io.IOException;

}
