/*
 * Acts as the caller-facing proxy for a small loading and status block: callers may set shortError
 * and colspan with chained setters, then call render or renderNoFlush with the required no-entries
 * message. renderNoFlush stores the message in ImplData, asks the TemplateManager to build the
 * implementation, renders it, then calls reset. The implementation copies the arguments in its
 * constructor, so the optional setters take effect only if they are called before rendering.
 */
package com.wellerix.server.web.cmf.include;

@org.jamon.annotations.Template(
  signature="1355DFA0142D02CD9F8BA0FE15E53572",
  requiredArguments={@org.jamon.annotations.Argument(name="noEntriesFoundMessage", type="String")},
  optionalArguments={@org.jamon.annotations.Argument(name="shortError", type="boolean"), @org.jamon.annotations.Argument(name="colspan", type="int")})
public class FilterTableGetStatus
  extends org.jamon.AbstractTemplateProxy
{
  // Holds the template arguments. Each optional argument has an IsNotDefault flag that its setter
  // sets to true, which lets the implementation tell an explicit false or 0 apart from an argument
  // that was never given.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setNoEntriesFoundMessage(String p_noEntriesFoundMessage)
    {
      m_noEntriesFoundMessage = p_noEntriesFoundMessage;
    }
    private String m_noEntriesFoundMessage;
    public String getNoEntriesFoundMessage() { return m_noEntriesFoundMessage; }

    public void setShortError(boolean p_shortError)
    {
      m_shortError = p_shortError;
      m_shortError__IsNotDefault = true;
    }
    private boolean m_shortError;
    public boolean getShortError() { return m_shortError; }
    private boolean m_shortError__IsNotDefault;
    public boolean getShortError__IsNotDefault() { return m_shortError__IsNotDefault; }

    public void setColspan(int p_colspan)
    {
      m_colspan = p_colspan;
      m_colspan__IsNotDefault = true;
    }
    private int m_colspan;
    public int getColspan() { return m_colspan; }
    private boolean m_colspan__IsNotDefault;
    public boolean getColspan__IsNotDefault() { return m_colspan__IsNotDefault; }
  }
  public interface Intf extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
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





  // Returns this so optional arguments can be chained before the render call.
  public final FilterTableGetStatus setShortError(boolean p_shortError)
  {
    getImplData().setShortError(p_shortError);
    return this;
  }


  public final FilterTableGetStatus setColspan(int p_colspan)
  {
    getImplData().setColspan(p_colspan);
    return this;
  }

  protected boolean shortError;
  protected int colspan;

  public FilterTableGetStatus(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected FilterTableGetStatus(String p_path)
  {
    super(p_path);
  }

  // Without a manager, the proxy identifies the template by its resource path instead.
  public FilterTableGetStatus()
  {
    super("/com/wellerix/server/web/cmf/include/FilterTableGetStatus");
  }

  // Looks up the constructor taking (TemplateManager, ImplData) by reflection. Runtime exceptions
  // are rethrown as they are, and checked reflection failures are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_implClass)
  {
    try
    {
      return p_implClass
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class} )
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
    return new FilterTableGetStatusImpl(getTemplateManager(), getImplData());
  }
  // Defers rendering: the message is captured now, and each renderTo call goes through render,
  // which also flushes the writer.
  public org.jamon.Renderer makeRenderer(final String noEntriesFoundMessage)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, noEntriesFoundMessage);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final String noEntriesFoundMessage)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, noEntriesFoundMessage);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final String noEntriesFoundMessage)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // The required argument is stored last, just before the implementation is constructed and
    // copies all arguments.
    implData.setNoEntriesFoundMessage(noEntriesFoundMessage);;
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
