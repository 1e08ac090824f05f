/*
 * Jamon template proxy for the dashboard view page, extending the ChartsBase page template.
 * renderNoFlush stores the View and actions menu in ImplData, asks the TemplateManager to
 * construct the implementation, renders it, then resets. ViewPageImpl reads those values in its
 * constructor. The Renderer and ParentRenderer factories capture the two arguments so the page can
 * be rendered later or inside a parent template.
 */
package com.wellerix.server.web.cmf.view;

import com.wellerix.server.web.common.menu.MenuItem;

import org.jamon.Renderer;

/**
 * Declares view and actionsMenu as required arguments, lists the optional ones, and names the
 * overridable sections such as renderTitleBar.
 */
@org.jamon.annotations.Template(
    signature="34F591E2193D62CF4DEDB0B9BC706FA1",
    requiredArguments={
        @org.jamon.annotations.Argument(name="view", type="View"),
        @org.jamon.annotations.Argument(name="actionsMenu", type="MenuItem")},
    optionalArguments={
        @org.jamon.annotations.Argument(name="pageId", type="String"),
        @org.jamon.annotations.Argument(name="breadcrumbs", type="List<Link>"),
        @org.jamon.annotations.Argument(name="pageClass", type="String"),
        @org.jamon.annotations.Argument(name="loggedIn", type="boolean"),
        @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"),
        @org.jamon.annotations.Argument(name="timeControlModel", type="TimeControlModel"),
        @org.jamon.annotations.Argument(name="bodyClass", type="String"),
        @org.jamon.annotations.Argument(name="selectedAppTab", type="String")},
    methods={@org.jamon.annotations.Method(name="bodyclass"), @org.jamon.annotations.Method(name="renderTitleBar"), @org.jamon.annotations.Method(name="pageclass"), @org.jamon.annotations.Method(name="title")},
    inheritanceDepth=3)
public class ViewPage extends com.wellerix.server.web.cmf.charts.ChartsBase
{
  public ViewPage(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ViewPage(java.lang.String p_path)
  {
    super(p_path);
  }

  // Binds the proxy to this page's template path.
  public ViewPage()
  {
    super("/com/wellerix/server/web/cmf/view/ViewPage");
  }

  // Argument holder shared by proxy and implementation; ViewPageImpl copies view and actionsMenu
  // out of it when constructed.
  public static class ImplData extends com.wellerix.server.web.cmf.charts.ChartsBase.ImplData
  {

    private View m_view;

    public void setView(View view)
    {
      m_view = view;
    }

    public View getView()
    {
      return m_view;
    }

    private MenuItem m_actionsMenu;

    public void setActionsMenu(MenuItem actionsMenu)
    {
      m_actionsMenu = actionsMenu;
    }

    public MenuItem getActionsMenu()
    {
      return m_actionsMenu;
    }

  }
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Reflectively builds an implementation class, which must have a public (TemplateManager,
  // ImplData) constructor. Checked exceptions such as NoSuchMethodException are wrapped in
  // RuntimeException, while runtime exceptions pass through unchanged.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .<org.jamon.AbstractTemplateImpl>getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class})
        .newInstance(new Object[] { getTemplateManager(), getImplData()});
    }
    catch (java.lang.RuntimeException e)
    {
      throw e;
    }
    catch (java.lang.Exception e)
    {
      throw new java.lang.RuntimeException(e);
    }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new com.wellerix.server.web.cmf.view.ViewPageImpl(this.getTemplateManager(), getImplData());
  }

  // Only captures the arguments; nothing is written until renderTo is called on the returned
  // renderer.
  public Renderer makeRenderer(final View view,  final MenuItem actionsMenu)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ViewPage.this.render(jamonWriter, view, actionsMenu);
      }
    };
  }

  // Flushes once after the whole page is written, whereas renderNoFlush leaves flushing to the
  // caller.
  public void render(final java.io.Writer jamonWriter,  final View view,  final MenuItem actionsMenu)
    throws java.io.IOException
  {

    renderNoFlush(jamonWriter, view, actionsMenu);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter,  final View view,  final MenuItem actionsMenu)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setView(view);
    implData.setActionsMenu(actionsMenu);
    // The implementation must be constructed after the setters run, because its constructor copies
    // the values out of ImplData.
    ViewPage.Intf instance = (ViewPage.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Reached only when rendering completes; an IOException from the implementation propagates
    // before this line.
    reset();
  }

  // Used when this page is the child of a parent template: the parent calls renderChild, which
  // renders this page without flushing.
  public com.wellerix.server.web.cmf.charts.ChartsBase.ParentRenderer makeParentRenderer( final View view,  final MenuItem actionsMenu)
  {
    return new com.wellerix.server.web.cmf.charts.ChartsBase.ParentRenderer()
    {
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ViewPage.this.renderNoFlush(jamonWriter, view, actionsMenu);
      }
    };
  }

  // Contract for the implementation: render using the arguments already held in ImplData.
  public interface Intf
    extends com.wellerix.server.web.cmf.charts.ChartsBase.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
}
