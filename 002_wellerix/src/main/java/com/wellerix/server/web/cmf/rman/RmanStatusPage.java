/*
 * Jamon proxy for the resource management status page, which takes a cluster, three views and a
 * flag saying whether resource management is enabled. renderNoFlush stores these arguments in the
 * shared ImplData and asks the TemplateManager to build the implementation, which reads them back.
 * It then renders that implementation to the writer and resets the proxy. render adds a flush,
 * makeRenderer defers the whole call, and makeParentRenderer leaves the cluster to be supplied by
 * RmanBase when this page is rendered as the child of its parent template.
 */
package com.wellerix.server.web.cmf.rman;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.view.View;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Resource Management Status Page.
 */
@Template(
  signature = "FD688F72B845401887B8A1AAF64F5141",
  inheritanceDepth = 4,
  requiredArguments = {
    @Argument(name="cluster", type="DbCluster"),
    @Argument(name="view", type="View"),
    @Argument(name="summaryView", type="View"),
    @Argument(name="tableView", type="View"),
    @Argument(name="isResourceManagementEnabled", type="boolean")
  },
  optionalArguments = {
    @Argument(name="pageId", type="String"),
    @Argument(name="pageClass", type="String"),
    @Argument(name="selectedTab", type="String"),
    @Argument(name="loggedIn", type="boolean"),
    @Argument(name="allowNoLicense", type="boolean"),
    @Argument(name="timeControlModel", type="TimeControlModel"),
    @Argument(name="bodyClass", type="String"),
    @Argument(name="selectedAppTab", type="String")
  },
  methods = {
    @Method(name="bodyclass"),
    @Method(name="renderTitleBar"),
    @Method(name="pageclass"),
    @Method(name="title")
  }
)
public class RmanStatusPage extends RmanBase {

  public RmanStatusPage(TemplateManager p_manager) {
    super(p_manager);
  }

  protected RmanStatusPage(String p_path) {
    super(p_path);
  }

  // The path given here is the name under which the template manager finds this template.
  public RmanStatusPage() {
    super("/com/wellerix/server/web/cmf/rman/RmanStatusPage");
  }

  // Holds the arguments specific to this page; the cluster and the optional arguments such as
  // selectedTab come from the inherited RmanBase.ImplData.
  public static class ImplData extends RmanBase.ImplData {
    private View m_view;
    private View m_summaryView;
    private View m_tableView;
    private boolean m_isResourceManagementEnabled;

    public void setView(View view) {
      m_view = view;
    }

    public View getView() {
      return m_view;
    }

    public void setSummaryView(View summaryView) {
      m_summaryView = summaryView;
    }

    public View getSummaryView() {
      return m_summaryView;
    }

    public void setTableView(View tableView) {
      m_tableView = tableView;
    }

    public View getTableView() {
      return m_tableView;
    }

    public void setIsResourceManagementEnabled(boolean isResourceManagementEnabled) {
      m_isResourceManagementEnabled = isResourceManagementEnabled;
    }

    public boolean getIsResourceManagementEnabled() {
      return m_isResourceManagementEnabled;
    }
  }

  public interface Intf extends RmanBase.Intf {
    void renderNoFlush(Writer p0) throws IOException;
  }

  // Overriding this makes the superclass hold an instance of this subclass, which is what keeps
  // the downcast in getImplData valid.
  protected AbstractTemplateProxy.ImplData makeImplData() {
    return new RmanStatusPage.ImplData();
  }

  @Override
  public RmanStatusPage.ImplData getImplData() {
    return (RmanStatusPage.ImplData) super.getImplData();
  }

  // Calls, by reflection, a constructor that takes (TemplateManager, ImplData) on the given class;
  // runtime exceptions pass through unchanged, while checked ones, such as a missing constructor,
  // are wrapped in a RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class) {
    try {
      return (AbstractTemplateImpl) p_class.getConstructor(TemplateManager.class, RmanStatusPage.ImplData.class)
        .newInstance(getTemplateManager(), getImplData());
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  // Builds RmanStatusPageImpl directly, with no reflection.
  protected AbstractTemplateImpl constructImpl() {
    return new RmanStatusPageImpl(getTemplateManager(), getImplData());
  }

  // Nothing is written until renderTo is called, and because renderTo goes through render, the
  // writer is flushed afterwards.
  public Renderer makeRenderer(final DbCluster cluster, final View view, final View summaryView,
      final View tableView, final boolean isResourceManagementEnabled) {
    return new AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter) throws IOException {
        RmanStatusPage.this.render(jamonWriter, cluster, view, summaryView, tableView,
          isResourceManagementEnabled);
      }
    };
  }

  public void render(Writer jamonWriter, DbCluster cluster, View view, View summaryView, View tableView,
      boolean isResourceManagementEnabled) throws IOException {
    renderNoFlush(jamonWriter, cluster, view, summaryView, tableView, isResourceManagementEnabled);
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter, DbCluster cluster, View view, View summaryView, View tableView,
      boolean isResourceManagementEnabled) throws IOException {
    // All arguments must be set before the implementation is constructed, because its constructor
    // copies them into final fields.
    RmanStatusPage.ImplData implData = getImplData();
    implData.setCluster(cluster);
    implData.setView(view);
    implData.setSummaryView(summaryView);
    implData.setTableView(tableView);
    implData.setIsResourceManagementEnabled(isResourceManagementEnabled);
    RmanStatusPage.Intf instance = (RmanStatusPage.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Jamon's reset replaces the ImplData with a fresh one, so arguments from this call do not
    // leak into the next render through this proxy.
    reset();
  }

  // The cluster is not captured here; the RmanBase parent passes it to renderChild, and this path
  // does not flush the writer.
  public RmanBase.ParentRenderer makeParentRenderer(final View view, final View summaryView,
      final View tableView, final boolean isResourceManagementEnabled) {
    return new RmanBase.ParentRenderer() {
      @Override
      protected void renderChild(Writer jamonWriter, DbCluster cluster) throws IOException {
        RmanStatusPage.this.renderNoFlush(jamonWriter, cluster, view, summaryView, tableView,
          isResourceManagementEnabled);
      }
    };
  }
}
