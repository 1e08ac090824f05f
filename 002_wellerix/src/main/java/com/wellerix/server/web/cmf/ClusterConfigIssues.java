/*
 * Jamon proxy for the cluster configuration-issues page, built on the ClusterBase page layout. A
 * caller either renders directly or builds a deferred renderer. Each render puts the cluster, time
 * control model and actionables JSON into this proxy's ImplData and asks the TemplateManager to
 * build the implementation from it. It then writes the page and resets the proxy. Optional layout
 * arguments go on the ImplData before rendering; makeParentRenderer lets a parent template supply
 * the cluster and time model later.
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
 * The three required arguments are the ones every render overload takes; optional ones left unset
 * get defaults in the implementation's constructor chain.
 */
@Template(signature = "3D355FB9E73A9830C17FE8453F53884F", inheritanceDepth = 4, requiredArguments = {
    @Argument(name = "cluster", type = "DbCluster"), @Argument(name = "timeControlModel", type = "TimeControlModel"),
    @Argument(name = "actionablesJSON", type = "String") }, optionalArguments = {
    @Argument(name = "pageId", type = "String"), @Argument(name = "minUpdateIntervalInMS", type = "int"),
    @Argument(name = "pageClass", type = "String"), @Argument(name = "selectedTabText", type = "String"),
    @Argument(name = "loggedIn", type = "boolean"), @Argument(name = "allowNoLicense", type = "boolean"),
    @Argument(name = "bodyClass", type = "String"), @Argument(name = "selectedAppTab", type = "String") }, methods = {
    @Method(name = "bodyclass"), @Method(name = "renderTitleBar"), @Method(name = "pageclass"),
    @Method(name = "title") })
public class ClusterConfigIssues extends ClusterBase {

  public ClusterConfigIssues(final TemplateManager p_manager) {
    super(p_manager);
  }

  // Path-based constructor, so a subclass can point at its own template path.
  protected ClusterConfigIssues(final String p_path) {
    super(p_path);
  }

  // No-argument constructor bound to this page's fixed template path.
  public ClusterConfigIssues() {
    super("/com/wellerix/server/web/cmf/ClusterConfigIssues");
  }

  // Adds the actionables JSON to the arguments held by ClusterBase.ImplData.
  public static class ImplData extends ClusterBase.ImplData {
    private String m_actionablesJSON;

    public void setActionablesJSON(final String actionablesJSON) {
      this.m_actionablesJSON = actionablesJSON;
    }

    public String getActionablesJSON() {
      return this.m_actionablesJSON;
    }
  }

  public static interface Intf extends ClusterBase.Intf {

    void renderNoFlush(final java.io.Writer jamonWriter) throws java.io.IOException;

  }

  // Factory the base proxy uses for its argument holder; getImplData's downcast below depends on
  // it returning this subtype.
  protected AbstractTemplateProxy.ImplData makeImplData() {
    return new ClusterConfigIssues.ImplData();
  }

  @Override
  public ClusterConfigIssues.ImplData getImplData() {
    return (ClusterConfigIssues.ImplData) super.getImplData();
  }

  // Reflective build: the class must have a (TemplateManager, ImplData) constructor. Runtime
  // exceptions pass through unchanged; checked ones are wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(final Class<? extends AbstractTemplateImpl> p_class) {
    try {
      return (AbstractTemplateImpl) p_class.getConstructor(TemplateManager.class, ClusterConfigIssues.ImplData.class)
          .newInstance(getTemplateManager(), getImplData());
    } catch (final RuntimeException e) {
      throw e;
    } catch (final Exception e) {
      throw new RuntimeException(e);
    }
  }

  protected AbstractTemplateImpl constructImpl() {
    return new ClusterConfigIssuesImpl(getTemplateManager(), getImplData());
  }

  // Captures the arguments now and renders, with a flush, only when renderTo is called.
  public Renderer makeRenderer(final DbCluster cluster, final TimeControlModel timeControlModel,
      final String actionablesJSON) {
    return new AbstractRenderer() {

      @Override
      public void renderTo(final Writer jamonWriter) throws IOException {
        ClusterConfigIssues.this.render(jamonWriter, cluster, timeControlModel, actionablesJSON);
      }

    };
  }

  // Same as renderNoFlush, then flushes the writer.
  public void render(final java.io.Writer jamonWriter, final DbCluster cluster,
      final TimeControlModel timeControlModel, final String actionablesJSON) throws java.io.IOException {
    renderNoFlush(jamonWriter, cluster, timeControlModel, actionablesJSON);
    jamonWriter.flush();
  }

  // The arguments must be set before constructImpl, because the implementation's constructor
  // copies them into final fields.
  public void renderNoFlush(final java.io.Writer jamonWriter, final DbCluster cluster,
      final TimeControlModel timeControlModel, final String actionablesJSON) throws java.io.IOException {
    ClusterConfigIssues.ImplData implData = getImplData();
    implData.setCluster(cluster);
    implData.setTimeControlModel(timeControlModel);
    implData.setActionablesJSON(actionablesJSON);
    ClusterConfigIssues.Intf instance = (ClusterConfigIssues.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Resets the proxy so these arguments do not carry over into the next render.
    reset();
  }

  // For use as a parent's child: the parent supplies cluster and time model, and this closure adds
  // the JSON.
  public ClusterBase.ParentRenderer makeParentRenderer(final String actionablesJSON) {
    return new ClusterBase.ParentRenderer() {

      @Override
      protected void renderChild(final java.io.Writer jamonWriter, final DbCluster cluster,
          final TimeControlModel timeControlModel) throws java.io.IOException {
        ClusterConfigIssues.this.renderNoFlush(jamonWriter, cluster, timeControlModel, actionablesJSON);
      }

    };
  }
}
