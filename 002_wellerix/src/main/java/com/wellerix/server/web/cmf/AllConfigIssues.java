/*
 * Jamon template proxy for a HomeBase page that shows configuration issues, taking a
 * TimeControlModel and an actionables JSON string as required arguments. It adds no setters of its
 * own; optional arguments come from HomeBase. render and renderNoFlush store both required values
 * in ImplData, have the TemplateManager build AllConfigIssuesImpl, render it, and then call
 * reset().
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.TimeControlModel;

@org.jamon.annotations.Template(
    signature="BDB509F826D287B47722FB6D62FD76CD",
    requiredArguments={
        @org.jamon.annotations.Argument(name="timeControlModel", type="TimeControlModel"),
        @org.jamon.annotations.Argument(name="actionablesJSON", type="String")},
    optionalArguments={
        @org.jamon.annotations.Argument(name="pageId", type="String"),
        @org.jamon.annotations.Argument(name="pageClass", type="String"),
        @org.jamon.annotations.Argument(name="selectedSubTabText", type="String"),
        @org.jamon.annotations.Argument(name="loggedIn", type="boolean"),
        @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"),
        @org.jamon.annotations.Argument(name="minUpdateIntervalInMS", type="int"),
        @org.jamon.annotations.Argument(name="pageButtons", type="List<MenuItem>"),
        @org.jamon.annotations.Argument(name="bodyClass", type="String"),
        @org.jamon.annotations.Argument(name="selectedAppTab", type="String")},
    methods={
        @org.jamon.annotations.Method(name="bodyclass"),
        @org.jamon.annotations.Method(name="renderTitleBar"),
        @org.jamon.annotations.Method(name="pageclass"),
        @org.jamon.annotations.Method(name="title")},
    inheritanceDepth=3)
public class AllConfigIssues
  extends HomeBase
{
  // Uses the caller's TemplateManager for building the implementation.
  public AllConfigIssues(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets a subclass supply its own template path.
  protected AllConfigIssues(String p_path)
  {
    super(p_path);
  }

  // Identifies the template by a path that mirrors this class's package and name.
  public AllConfigIssues()
  {
    super("/com/wellerix/server/web/cmf/AllConfigIssues");
  }

  // Adds only the actionables JSON, which is required and so has no __IsNotDefault flag. The time
  // model and optional values live in HomeBase.ImplData.
  public static class ImplData
    extends HomeBase.ImplData
  {
    public void setActionablesJSON(String p_actionablesJSON)
    {
      m_actionablesJSON = p_actionablesJSON;
    }
    private String m_actionablesJSON;
    public String getActionablesJSON()
    {
      return m_actionablesJSON;
    }

  }
  public interface Intf
    extends HomeBase.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }

  // Creates this subtype so the cast in getImplData succeeds.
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



  // Reflective construction through the (TemplateManager, ImplData) constructor. Checked failures,
  // such as a missing constructor, are wrapped in a RuntimeException, and runtime ones pass
  // through unchanged.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new AllConfigIssuesImpl(getTemplateManager(), getImplData());
  }

  // Captures both arguments; each renderTo call renders and flushes.
  public org.jamon.Renderer makeRenderer(final TimeControlModel timeControlModel, final String actionablesJSON)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AllConfigIssues.this.render(jamonWriter, timeControlModel, actionablesJSON);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final TimeControlModel timeControlModel, final String actionablesJSON)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, timeControlModel, actionablesJSON);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final TimeControlModel timeControlModel, final String actionablesJSON)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
   // This setter comes from HomeBase.ImplData, so the time model is stored where the HomeBase
   // implementation reads it.
   implData.setTimeControlModel(timeControlModel);
    implData.setActionablesJSON(actionablesJSON);
    // The TemplateManager picks the implementation, normally through constructImpl on this proxy.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Only actionablesJSON is fixed here. The HomeBase parent passes the TimeControlModel when it
  // calls renderChild, so the parent's model, not one chosen by the caller, is the one this page
  // renders with.
  public HomeBase.ParentRenderer makeParentRenderer(final String actionablesJSON)
  {
    return new HomeBase.ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter, final TimeControlModel timeControlModel)
        throws java.io.IOException
      {
        AllConfigIssues.this.renderNoFlush(jamonWriter, timeControlModel, actionablesJSON);
      }
    };
  }

}
