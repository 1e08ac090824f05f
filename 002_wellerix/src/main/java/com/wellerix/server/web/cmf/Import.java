/*
 * Jamon template proxy for the configuration import page: callers pass usage strings, a list of
 * command responses and a debug flag. renderNoFlush stores them in this proxy's ImplData, asks the
 * TemplateManager for an implementation (ImportImpl by default) that copies them out, lets it
 * write the HTML, then calls reset() to drop the stored arguments. The page sits inside the
 * SettingsBase layout, so makeParentRenderer lets that layout render this page as its body.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.cmf.clientprotocol.CommandResponse;

import java.io.Writer;

@org.jamon.annotations.Template(
    signature="EFEA4D4BDACFE03A291E41F61DA5B3E7",
    requiredArguments={
      @org.jamon.annotations.Argument(name="usages", type="List<String>"),
      @org.jamon.annotations.Argument(name="responses", type="List<CommandResponse>"),
      @org.jamon.annotations.Argument(name="forceDebug", type="boolean") },
    methods={
      @org.jamon.annotations.Method(name="bodyclass"),
      @org.jamon.annotations.Method(name="renderTitleBar"),
      @org.jamon.annotations.Method(name="pageclass"),
      @org.jamon.annotations.Method(name="title") },
    optionalArguments={
      @org.jamon.annotations.Argument(name="pageId", type="String"),
      @org.jamon.annotations.Argument(name="pageClass", type="String"),
      @org.jamon.annotations.Argument(name="loggedIn", type="boolean"),
      @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"),
      @org.jamon.annotations.Argument(name="bodyClass", type="String"),
      @org.jamon.annotations.Argument(name="selectedAppTab", type="String") },
    inheritanceDepth = 3)
public class Import extends SettingsBase
{

  // The manager passed here is the one asked to build the implementation at render time.
  public Import(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected Import(String p_path)
  {
    super(p_path);
  }

  public Import()
  {
    // The path names this template to the TemplateManager and must match the template's location.
    super("/com/wellerix/server/web/cmf/Import");
  }

  // Holds the arguments between the moment they are set and the moment the implementation copies
  // them. Extending the parent's ImplData lets the layout's optional arguments travel in the same
  // object.
  public static class ImplData
    extends SettingsBase.ImplData
  {
    private java.util.List<String> m_usages;
    public void setUsages(java.util.List<String> p_usages)
    {
      m_usages = p_usages;
    }

    public java.util.List<String> getUsages()
    {
      return m_usages;
    }

    /**
     * A null or empty list makes ImportImpl show the upload form instead of a results list.
     */
    private java.util.List<CommandResponse> m_responses;
    public void setResponses(java.util.List<CommandResponse> p_responses)
    {
      m_responses = p_responses;
    }

    public java.util.List<CommandResponse> getResponses()
    {
      return m_responses;
    }

    private boolean m_forceDebug;
    public void setForceDebug(boolean p_forceDebug)
    {
      m_forceDebug = p_forceDebug;
    }

    public boolean getForceDebug()
    {
      return m_forceDebug;
    }

  }

  // The base class creates ImplData through this hook, which is why the cast in getImplData below
  // cannot fail.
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

  // Builds a substitute implementation class by reflection. That class needs a public
  // (TemplateManager, ImplData) constructor. Checked reflection failures are wrapped in
  // RuntimeException, and runtime exceptions pass through unchanged.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor( new Class<?>[] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance( new Object[] { getTemplateManager(), getImplData() } );
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ImportImpl(getTemplateManager(), getImplData());
  }

  // Nothing is rendered until renderTo is called. Each call then renders with the captured
  // arguments and flushes the writer.
  public org.jamon.Renderer makeRenderer(java.util.List<String> p_usages, java.util.List<CommandResponse> p_responses, boolean p_forceDebug)
  {
    return new org.jamon.AbstractRenderer()
    {

      @Override
      public void renderTo(Writer p_writer) throws java.io.IOException
      {
        render(p_writer, p_usages, p_responses, p_forceDebug);
      }
    };
  }

  public void render(final Writer jamonWriter, java.util.List<String> p_usages, java.util.List<CommandResponse> p_responses, boolean p_forceDebug)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, p_usages, p_responses, p_forceDebug);
    // The flush is the only difference from renderNoFlush. Nested renders use renderNoFlush so
    // that only the outermost caller flushes.
    jamonWriter.flush();
  }

  public void renderNoFlush(final Writer jamonWriter, java.util.List<String> p_usages, java.util.List<CommandResponse> p_responses, boolean p_forceDebug)
    throws java.io.IOException
  {
    // Arguments must be stored before constructImpl, because the implementation's constructor
    // reads them. reset() afterwards clears them, so every render must pass all three again.
    ImplData implData = getImplData();
    implData.setUsages(p_usages);
    implData.setResponses(p_responses);
    implData.setForceDebug(p_forceDebug);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Used when this page is rendered through its parent layout. The layout calls renderChild at the
  // point where the page body belongs.
  public SettingsBase.ParentRenderer makeParentRenderer(final java.util.List<String> p_usages, final java.util.List<CommandResponse> p_responses, final boolean p_forceDebug)
  {
    return new ParentRenderer()
    {

      @Override
      protected void renderChild(final Writer jamonWriter) throws java.io.IOException
      {
        Import.this.renderNoFlush(jamonWriter, p_usages, p_responses, p_forceDebug);
      }
    };
  }

  public interface Intf
    extends SettingsBase.Intf
  {

    void renderNoFlush(final Writer jamonWriter)
      throws java.io.IOException;

  }
}
