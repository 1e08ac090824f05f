/*
 * Jamon proxy for the cluster health-issues page, built on the ClusterBase layout. Each render
 * stores the cluster, time control model and health-issues JSON on the ImplData. It then asks the
 * TemplateManager to build the implementation from it, writes the page and resets the proxy.
 * Optional layout arguments go on the ImplData beforehand. makeRenderer defers a flushing render,
 * and makeParentRenderer captures the JSON while a parent template supplies the other two values.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.common.TimeControlModel;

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
 * The three required arguments are those every render overload takes; unset optional arguments get
 * defaults in the implementation's constructor chain.
 */
@Template(signature = "46949A2276DB39829B18EE5E7A75CD46", inheritanceDepth = 4, requiredArguments = {
    @Argument(name = "cluster", type = "DbCluster"), @Argument(name = "timeControlModel", type = "TimeControlModel"),
    @Argument(name = "healthIssuesJSON", type = "String") }, optionalArguments = {
    @Argument(name = "pageId", type = "String"), @Argument(name = "minUpdateIntervalInMS", type = "int"),
    @Argument(name = "pageClass", type = "String"), @Argument(name = "selectedTabText", type = "String"),
    @Argument(name = "loggedIn", type = "boolean"), @Argument(name = "allowNoLicense", type = "boolean"),
    @Argument(name = "bodyClass", type = "String"), @Argument(name = "selectedAppTab", type = "String") }, methods = {
    @Method(name = "bodyclass"), @Method(name = "renderTitleBar"), @Method(name = "pageclass"),
    @Method(name = "title") })
public class ClusterHealthIssues extends ClusterBase {

  public ClusterHealthIssues(final TemplateManager p_manager) {
    super(p_manager);
  }

  // Path-based constructor, so a subclass can use its own template path.
  protected ClusterHealthIssues(final String p_path) {
    super(p_path);
  }

  // No-argument constructor bound to this page's fixed template path.
  public ClusterHealthIssues() {
    super("/com/wellerix/server/web/cmf/ClusterHealthIssues");
  }

  // Adds the health-issues JSON to the arguments held by ClusterBase.ImplData.
  public static class ImplData extends ClusterBase.ImplData {
    private String m_healthIssuesJSON;

    public void setHealthIssuesJSON(final String healthIssuesJSON) {
      this.m_healthIssuesJSON = healthIssuesJSON;
    }

    public String getHealthIssuesJSON() {
      return this.m_healthIssuesJSON;
    }
  }

  public static interface Intf extends ClusterBase.Intf {

    void renderNoFlush(final java.io.Writer jamonWriter) throws java.io.IOException;

  }

  // Supplies the argument holder; getImplData's downcast relies on this subtype.
  protected AbstractTemplateProxy.ImplData makeImplData() {
    return new ClusterHealthIssues.ImplData();
  }

  @Override
  public ClusterHealthIssues.ImplData getImplData() {
    return (ClusterHealthIssues.ImplData) super.getImplData();
  }

  // Reflective build needing a (TemplateManager, ImplData) constructor. Runtime exceptions are
  // rethrown as is; checked ones are wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(final Class<? extends AbstractTemplateImpl> p_class) {
    try {
      return (AbstractTemplateImpl) p_class.getConstructor(TemplateManager.class, ClusterHealthIssues.ImplData.class)
          .newInstance(getTemplateManager(), getImplData());
    } catch (final RuntimeException e) {
      throw e;
    } catch (final Exception e) {
      throw new RuntimeException(e);
    }
  }

  protected AbstractTemplateImpl constructImpl() {
    return new ClusterHealthIssuesImpl(getTemplateManager(), getImplData());
  }

  // Captures the arguments now and renders, with a flush, when renderTo is called.
  public Renderer makeRenderer(final DbCluster cluster, final TimeControlModel timeControlModel,
      final String healthIssuesJSON) {
    return new AbstractRenderer() {

      @Override
      public void renderTo(final Writer jamonWriter) throws IOException {
        ClusterHealthIssues.this.render(jamonWriter, cluster, timeControlModel, healthIssuesJSON);
      }

    };
  }

  public void render(final java.io.Writer jamonWriter, final DbCluster cluster,
      final TimeControlModel timeControlModel, final String healthIssuesJSON) throws java.io.IOException {
    renderNoFlush(jamonWriter, cluster, timeControlModel, healthIssuesJSON);
    jamonWriter.flush();
  }

  // All three arguments must be set before constructImpl, because the implementation copies them
  // into final fields.
  public void renderNoFlush(final java.io.Writer jamonWriter, final DbCluster cluster,
      final TimeControlModel timeControlModel, final String healthIssuesJSON) throws java.io.IOException {
    ClusterHealthIssues.ImplData implData = getImplData();
    implData.setCluster(cluster);
    implData.setTimeControlModel(timeControlModel);
    implData.setHealthIssuesJSON(healthIssuesJSON);
    ClusterHealthIssues.Intf instance = (ClusterHealthIssues.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Resets the proxy so these arguments do not carry into the next render.
    reset();
  }

  // Used when a parent drives the render: the parent gives cluster and time model, and the closure
  // adds the JSON.
  public ClusterBase.ParentRenderer makeParentRenderer(final String healthIssuesJSON) {
    return new ClusterBase.ParentRenderer() {

      @Override
      protected void renderChild(final java.io.Writer jamonWriter, final DbCluster cluster,
          final TimeControlModel timeControlModel) throws java.io.IOException {
        ClusterHealthIssues.this.renderNoFlush(jamonWriter, cluster, timeControlModel, healthIssuesJSON);
      }

    };
  }
}
