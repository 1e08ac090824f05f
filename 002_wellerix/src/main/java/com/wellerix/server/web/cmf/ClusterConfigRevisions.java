/*
 * Jamon proxy for the cluster configuration-revisions page, built on the ClusterBase layout. It
 * takes only the cluster and time control model, adding no arguments of its own. Each render
 * stores both on the ImplData and has the TemplateManager build the implementation from it. It
 * then writes the page and resets the proxy. makeRenderer defers a flushing render;
 * makeParentRenderer lets a parent template pass in both values later.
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
 * Both required arguments are taken by every render overload; unset optional arguments get
 * defaults in the implementation's constructor chain.
 */
@Template(signature = "006C1FD29A10B03B3809631CC4E13E1A", inheritanceDepth = 4, requiredArguments = {
    @Argument(name = "cluster", type = "DbCluster"), @Argument(name = "timeControlModel", type = "TimeControlModel") },
    optionalArguments = { @Argument(name = "pageId", type = "String"),
    @Argument(name = "minUpdateIntervalInMS", type = "int"), @Argument(name = "pageClass", type = "String"),
    @Argument(name = "selectedTabText", type = "String"), @Argument(name = "loggedIn", type = "boolean"),
    @Argument(name = "allowNoLicense", type = "boolean"), @Argument(name = "bodyClass", type = "String"),
    @Argument(name = "selectedAppTab", type = "String") }, methods = { @Method(name = "bodyclass"),
    @Method(name = "renderTitleBar"), @Method(name = "pageclass"), @Method(name = "title") })
public class ClusterConfigRevisions extends ClusterBase {

  public ClusterConfigRevisions(final TemplateManager p_manager) {
    super(p_manager);
  }

  // Path-based constructor, so a subclass can use its own template path.
  protected ClusterConfigRevisions(final String p_path) {
    super(p_path);
  }

  // No-argument constructor bound to this page's fixed template path.
  public ClusterConfigRevisions() {
    super("/com/wellerix/server/web/cmf/ClusterConfigRevisions");
  }

  // Kept as its own subtype so constructImpl and getImplData are typed to this page, although it
  // adds no fields.
  public static class ImplData extends ClusterBase.ImplData {
  }

  public static interface Intf extends ClusterBase.Intf {

    void renderNoFlush(final java.io.Writer jamonWriter) throws java.io.IOException;

  }

  // Supplies the argument holder; the downcast in getImplData depends on it.
  protected AbstractTemplateProxy.ImplData makeImplData() {
    return new ClusterConfigRevisions.ImplData();
  }

  @Override
  public ClusterConfigRevisions.ImplData getImplData() {
    return (ClusterConfigRevisions.ImplData) super.getImplData();
  }

  // Reflective build needing a (TemplateManager, ImplData) constructor. Runtime exceptions pass
  // through; checked ones are wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(final Class<? extends AbstractTemplateImpl> p_class) {
    try {
      return (AbstractTemplateImpl) p_class.getConstructor(TemplateManager.class,
          ClusterConfigRevisions.ImplData.class).newInstance(getTemplateManager(), getImplData());
    } catch (final RuntimeException e) {
      throw e;
    } catch (final Exception e) {
      throw new RuntimeException(e);
    }
  }

  protected AbstractTemplateImpl constructImpl() {
    return new ClusterConfigRevisionsImpl(getTemplateManager(), getImplData());
  }

  // Defers rendering until renderTo, which also flushes.
  public Renderer makeRenderer(final DbCluster cluster, final TimeControlModel timeControlModel) {
    return new AbstractRenderer() {

      @Override
      public void renderTo(final Writer jamonWriter) throws IOException {
        ClusterConfigRevisions.this.render(jamonWriter, cluster, timeControlModel);
      }

    };
  }

  public void render(final java.io.Writer jamonWriter, final DbCluster cluster, final TimeControlModel timeControlModel)
      throws java.io.IOException {
    renderNoFlush(jamonWriter, cluster, timeControlModel);
    jamonWriter.flush();
  }

  // Arguments are stored first, because the implementation copies them into final fields when
  // built.
  public void renderNoFlush(final java.io.Writer jamonWriter, final DbCluster cluster, final TimeControlModel timeControlModel)
      throws java.io.IOException {
    ClusterConfigRevisions.ImplData implData = getImplData();
    implData.setCluster(cluster);
    implData.setTimeControlModel(timeControlModel);
    ClusterConfigRevisions.Intf instance = (ClusterConfigRevisions.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Resets the proxy so this call's arguments do not leak into the next render.
    reset();
  }

  // Needs no captured state, since both arguments come from the parent.
  public ClusterBase.ParentRenderer makeParentRenderer() {
    return new ClusterBase.ParentRenderer() {

      @Override
      protected void renderChild(final java.io.Writer jamonWriter, final DbCluster cluster,
          final TimeControlModel timeControlModel) throws java.io.IOException {
        ClusterConfigRevisions.this.renderNoFlush(jamonWriter, cluster, timeControlModel);
      }

    };
  }
}
