/*
 * Declares the template proxy for a role instance history page on the role-instance base template.
 * It adds three required arguments: role, role handler and a list of static filters; it has no
 * optional arguments beyond the inherited ones. renderNoFlush stores the arguments in ImplData,
 * asks the TemplateManager to build the implementation, renders it and resets. render adds a
 * flush, and makeRenderer and makeParentRenderer capture arguments so the page can be rendered
 * later or as a child of the base template.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.filter.Filter;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Lists the required and inherited optional arguments and the four overridable methods.
 */
@Template (
  signature = "947EEE9F73C18760BB2F60C57481129D",
  inheritanceDepth = 4,
  requiredArguments = {
    @Argument (name = "role", type = "DbRole"),
    @Argument (name = "roleHandler", type = "RoleHandler"),
    @Argument (name = "staticFilters", type = "List<Filter>")},
  optionalArguments = {
    @Argument (name = "pageId", type = "String"),
    @Argument (name = "pageClass", type = "String"),
    @Argument (name = "loggedIn", type = "boolean"),
    @Argument (name = "allowNoLicense", type = "boolean"),
    @Argument (name = "bodyClass", type = "String"),
    @Argument (name = "selectedPathType", type = "CmfPath.Type"),
    @Argument (name = "timeControlModel", type = "TimeControlModel"),
    @Argument (name = "selectedAppTab", type = "String")},
  methods = {
    @Method (name = "bodyclass"),
    @Method (name = "renderTitleBar"),
    @Method (name = "pageclass"),
    @Method (name = "title")}
)
public class RoleInstanceHistory
  extends com.wellerix.server.web.cmf.RoleInstanceBase
{
  public RoleInstanceHistory(TemplateManager manager)
  {
    super(manager);
  }

  // Lets a subclass supply its own template path.
  protected RoleInstanceHistory(String p_path)
  {
    super(p_path);
  }

  public RoleInstanceHistory()
  {
    super("/com/wellerix/server/web/cmf/RoleInstanceHistory");
  }

  // Adds only the static filter list to the base data, with no default flag because renderNoFlush
  // always sets it.
  public static class ImplData
    extends com.wellerix.server.web.cmf.RoleInstanceBase.ImplData
  {

    public void setStaticFilters(List<Filter> p_staticFilters)
    {
      m_staticFilters = p_staticFilters;
    }

    private List<Filter> m_staticFilters;

    public List<Filter> getStaticFilters()
    {
      return m_staticFilters;
    }
  }

  public interface Intf
    extends com.wellerix.server.web.cmf.RoleInstanceBase.Intf
  {
    void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }

  // Supplies the subclassed data object, which keeps the downcast in getImplData valid.
  @Override
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Reflective construction requires the target class to have a public (TemplateManager, ImplData)
  // constructor; checked failures are wrapped in RuntimeException and runtime ones are rethrown
  // unchanged.
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new RoleInstanceHistoryImpl(this.getTemplateManager(), getImplData());
  }

  // The returned renderer holds the three arguments and calls render, which flushes the writer.
  public Renderer makeRenderer(final DbRole role, final RoleHandler roleHandler, final List<Filter> staticFilters)
  {
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        RoleInstanceHistory.this.render(jamonWriter, role, roleHandler, staticFilters);
      }
    };
  }

  public void render(final Writer jamonWriter, final DbRole role, final RoleHandler roleHandler, final List<Filter> staticFilters)
    throws IOException
  {
    renderNoFlush(jamonWriter, role, roleHandler, staticFilters);
    jamonWriter.flush();
  }

  // The arguments must be stored before constructImpl, because the implementation copies them from
  // ImplData in its constructor; reset is skipped if rendering throws.
  public void renderNoFlush(final Writer jamonWriter, final DbRole role, final RoleHandler roleHandler, final List<Filter> staticFilters)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setRole(role);
    implData.setRoleHandler(roleHandler);
    implData.setStaticFilters(staticFilters);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Only the filters are fixed here; the base template provides the role and role handler when it
  // renders the child.
  public ParentRenderer makeParentRenderer(final List<Filter> staticFilters)
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter, DbRole role, RoleHandler roleHandler)
        throws IOException
      {
        RoleInstanceHistory.this.renderNoFlush(jamonWriter, role, roleHandler, staticFilters);
      }
    };
  }

}
