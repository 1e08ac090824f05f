/*
 * Caller-facing side of the role charts page, one level below RoleInstanceBase, adding the
 * required views and context arguments. renderNoFlush stores all four required arguments in
 * ImplData, asks the TemplateManager to build an implementation from that data, renders it and
 * then resets the proxy. render adds a flush, and makeRenderer defers the whole call.
 * makeParentRenderer returns a RoleInstanceBase.ParentRenderer whose renderChild renders this page
 * with the captured views and context.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.server.web.cmf.view.View;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Inheritance depth 4 places this page below RoleInstanceBase; its optional selectedPathType
 * defaults to CHARTS in the implementation.
 */
@Template(
    signature = "F4C7CDF411A49736AC80D9987343E4B7",
    inheritanceDepth = 4,
    requiredArguments = {
      @Argument(name="role", type="DbRole"),
      @Argument(name="roleHandler", type="RoleHandler"),
      @Argument(name="views", type="ImmutableList<View>"),
      @Argument(name="context", type="Map<String,String>")
    },
    optionalArguments = {
      @Argument(name="pageId", type="String"),
      @Argument(name="pageClass", type="String"),
      @Argument(name="loggedIn", type="boolean"),
      @Argument(name="allowNoLicense", type="boolean"),
      @Argument(name="bodyClass", type="String"),
      @Argument(name="selectedPathType", type="CmfPath.Type"),
      @Argument(name="timeControlModel", type="TimeControlModel"),
      @Argument(name="selectedAppTab", type="String")
    },
    methods = {
      @Method(name="bodyclass"),
      @Method(name="renderTitleBar"),
      @Method(name="pageclass"),
      @Method(name="title")
    }
)
public class RoleInstanceCharts extends RoleInstanceBase {

  public RoleInstanceCharts(TemplateManager p_manager) { super(p_manager); }

  protected RoleInstanceCharts(String p_path) { super(p_path); }
  
  // Uses the page's own template path, so the TemplateManager can locate the matching
  // implementation.
  public RoleInstanceCharts() {
    super("/com/wellerix/server/web/cmf/RoleInstanceCharts");
  }
  
  // Adds views and context to the role-level data; neither has a default flag because both are
  // required.
  public static class ImplData extends RoleInstanceBase.ImplData { private ImmutableList<View> m_views; public void setViews(final ImmutableList<View> views) { this.m_views = views; }
    public ImmutableList<View> getViews() { return this.m_views; }
    private Map<String,String> m_context;
    public void setContext(final Map<String,String> context) { this.m_context = context; }
    public Map<String,String> getContext() { return this.m_context; } }
  
  public static interface Intf extends RoleInstanceBase.Intf { void renderNoFlush(Writer jamonWriter) throws IOException; }
  
  // Returning this subclass is what makes the ImplData casts here and in RoleInstanceBase succeed.
  protected AbstractTemplateProxy.ImplData makeImplData() { return new RoleInstanceCharts.ImplData(); }
  
  public RoleInstanceCharts.ImplData getImplData() {
    return (RoleInstanceCharts.ImplData) super.getImplData(); }
  
  // Looks up a constructor taking (TemplateManager, RoleInstanceCharts.ImplData). Runtime
  // exceptions pass through unchanged, while checked ones, such as a missing constructor or a
  // failed instantiation, are wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class) {
    try {
      return (AbstractTemplateImpl)p_class.getConstructor(new Class[] {TemplateManager.class, RoleInstanceCharts.ImplData.class }).newInstance(new Object[] {getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    } }
  
  // Direct path that builds RoleInstanceChartsImpl with this proxy's current data.
  protected AbstractTemplateImpl constructImpl() { return new RoleInstanceChartsImpl(getTemplateManager(), getImplData()); }

  // Only captures the arguments; nothing is written until renderTo is called.
  public Renderer makeRenderer(final DbRole role, final RoleHandler roleHandler, final ImmutableList<View> views, final Map<String,String> context)
  {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter) throws IOException {
        RoleInstanceCharts.this.render(jamonWriter, role, roleHandler, views, context);
      }
    };
  }
  // Same as renderNoFlush but flushes the writer afterwards.
  public void render(Writer jamonWriter, DbRole role, RoleHandler roleHandler, ImmutableList<View> views, Map<String,String> context) throws IOException { renderNoFlush(jamonWriter, role, roleHandler, views, context);
    jamonWriter.flush();
  }
  
  // All arguments must be stored before constructImpl, because the implementation copies them from
  // ImplData in its constructor.
  public void renderNoFlush(Writer jamonWriter, DbRole role, RoleHandler roleHandler, ImmutableList<View> views, Map<String,String> context) throws IOException {
    RoleInstanceCharts.ImplData _jamon_implData = getImplData();
    _jamon_implData.setRole(role);
    _jamon_implData.setRoleHandler(roleHandler);
    _jamon_implData.setViews(views);
    _jamon_implData.setContext(context);
    // The TemplateManager chooses and builds the implementation; the cast needs it to implement
    // RoleInstanceCharts.Intf.
    RoleInstanceCharts.Intf instance = (RoleInstanceCharts.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // If rendering throws, this is skipped and the arguments stay in ImplData.
    reset();
  }

  // Views and context are fixed now, while role and handler arrive later through the parent
  // layout's renderChild call.
  public RoleInstanceBase.ParentRenderer makeParentRenderer(final ImmutableList<View> views, final Map<String,String> context)
  {
    return new RoleInstanceBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter, DbRole role, RoleHandler roleHandler) throws IOException {
        RoleInstanceCharts.this.renderNoFlush(jamonWriter, role, roleHandler, views, context);
      }
    };
  }
}
