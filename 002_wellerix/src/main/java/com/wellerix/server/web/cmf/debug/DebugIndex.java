/*
 * Proxy for the debug index page, with a single required boolean, traceSetting. Render,
 * renderNoFlush, makeRenderer and makeParentRenderer store it in this proxy's ImplData and have
 * the template manager build a DebugIndexImpl to write the page. Optional page arguments and the
 * debug tab default come from the DebugBase and SimpleBase layers. Like DbInfo, one instance keeps
 * one ImplData, so it must not render two pages at once.
 */
package com.wellerix.server.web.cmf.debug;

@org.jamon.annotations.Template(
    signature="323A2CCBCE6B915AFC0BD6A1794A198B",
    requiredArguments=
      @org.jamon.annotations.Argument(name="traceSetting", type="boolean"),
    inheritanceDepth=3,
    methods={
        @org.jamon.annotations.Method(name="bodyclass"),@org.jamon.annotations.Method(name="renderTitleBar"),@org.jamon.annotations.Method(name="pageclass"),@org.jamon.annotations.Method(name="title")},
    optionalArguments={
        @org.jamon.annotations.Argument(name="pageId", type="String"),@org.jamon.annotations.Argument(name="pageClass", type="String"),@org.jamon.annotations.Argument(name="loggedIn", type="boolean"),@org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"),@org.jamon.annotations.Argument(name="bodyClass", type="String"),@org.jamon.annotations.Argument(name="selectedAppTab", type="String")})
public class DebugIndex
  extends DebugBase
{
  public DebugIndex(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets a subclass name its own template path.
  protected DebugIndex(String p_path)
  {
    super(p_path);
  }

  public DebugIndex()
  {
    // Fixed template path, so a default-constructed proxy always resolves to the DebugIndex
    // template.
    super("/com/wellerix/server/web/cmf/debug/DebugIndex");
  }

  // m_traceSetting starts false until set. renderNoFlush always sets it, so that default never
  // reaches a render through this proxy's render methods.
  public static class ImplData
    extends com.wellerix.server.web.cmf.debug.DebugBase.ImplData
  {
    private boolean m_traceSetting;

    public void setTraceSetting(boolean p_traceSetting)
    {
      m_traceSetting = p_traceSetting;
    }

    public boolean getTraceSetting()
    {
      return m_traceSetting;
    }

  }
  public static interface Intf
    extends com.wellerix.server.web.cmf.debug.DebugBase.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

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

  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(
    Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Builds any implementation class with a public (TemplateManager, DebugIndex.ImplData)
      // constructor. Checked reflection failures are wrapped in RuntimeException, and unchecked
      // ones are rethrown unchanged.
      return p_class.getConstructor(new Class [] {
          org.jamon.TemplateManager.class,
          ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() } );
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
    // Direct path that always builds a DebugIndexImpl, without reflection.
    return new DebugIndexImpl(getTemplateManager(), getImplData());
  }
  // Captures the flag now; each later renderTo call goes through render and so flushes the writer.
  public org.jamon.Renderer makeRenderer(final boolean traceSetting) {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, traceSetting);
      }
    };
  }
  public void render(final java.io.Writer jamonWriter, final boolean traceSetting)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, traceSetting);
    // The flush runs only after the whole page is written.
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, final boolean traceSetting)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // Set before the implementation is built, so the ImplData handed to its constructor already
    // carries the value.
    implData.setTraceSetting(traceSetting);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  // The returned renderer's setters act on this proxy, and its child output comes from
  // renderNoFlush with the captured flag, without flushing.
  public DebugBase.ParentRenderer makeParentRenderer(final boolean traceSetting) {
    return new DebugBase.ParentRenderer() 
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        renderNoFlush(jamonWriter, traceSetting);
      }
    };
  }
  
}
