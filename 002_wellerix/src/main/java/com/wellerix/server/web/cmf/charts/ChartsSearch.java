/*
 * Proxy for the chart-builder search form, whose one required argument is the page mode.
 * renderNoFlush stores the mode in ImplData and asks the TemplateManager to build ChartsSearchImpl
 * from it. It then renders that implementation and resets the proxy, so each render needs its own
 * mode. render adds a flush, and makeRenderer defers the same call until renderTo runs.
 */
package com.wellerix.server.web.cmf.charts;

/**
 * Proxy of the chart-builder search form (ChartsSearchImpl); its one argument is the page mode.
 */
@org.jamon.annotations.Template(
  signature = "3E8A1D5C7B2F4A6E9D0C1B8A7F6E5D4C",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "mode", type = "String")})
public class ChartsSearch
  extends org.jamon.AbstractTemplateProxy
{

  public ChartsSearch(org.jamon.TemplateManager p_manager)
  {
     super(p_manager);
  }

  protected ChartsSearch(String p_path)
  {
    super(p_path);
  }

  public ChartsSearch()
  {
     super("/com/wellerix/server/web/cmf/charts/ChartsSearch");
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter) throws java.io.IOException;
  }

  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setMode(String mode)
    {
      m_mode = mode;
    }
    public String getMode()
    {
      return m_mode;
    }
    private String m_mode;
  }

  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Builds any implementation class that has a (TemplateManager, ImplData) constructor. Runtime
  // exceptions pass through unchanged, and checked reflection failures are wrapped in a
  // RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class){
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData()});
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
  protected org.jamon.AbstractTemplateImpl constructImpl(){
    return new ChartsSearchImpl(getTemplateManager(), getImplData());
  }

  // The mode is captured now and used only when renderTo is called, which may be later or more
  // than once.
  public org.jamon.Renderer makeRenderer(final String mode)
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, mode);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final String mode)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, mode);
    jamonWriter.flush();
  }

  // Argument storage, construction, rendering and reset must run in this order. The implementation
  // reads its arguments from ImplData when it is constructed.
  public void renderNoFlush(final java.io.Writer jamonWriter, final String mode)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setMode(mode);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
