/*
 * Entry point for a template with no required arguments and three optional strings: a container
 * class and the names of an error event and a warning event. Callers chain the optional setters,
 * then call render or renderNoFlush. Those build the implementation through the template manager
 * with the collected ImplData, render it and call reset. The implementation decides the default
 * for each unset value, using the IsNotDefault flags to tell which ones were never set.
 */
package com.wellerix.server.web.cmf.include;

@org.jamon.annotations.Template(signature="592537915123563A59F815B8C0262425", optionalArguments= {
  @org.jamon.annotations.Argument(name = "containerClass", type = "String"),
  @org.jamon.annotations.Argument(name = "errorEventName", type = "String"),
  @org.jamon.annotations.Argument(name = "warningEventName", type = "String")})
public class QueryFeedback
  extends org.jamon.AbstractTemplateProxy
{
  public QueryFeedback(org.jamon.TemplateManager p_manager)
  { super(p_manager); }
  protected QueryFeedback(String p_path)
  { super(p_path); }
  public QueryFeedback()
  { super("/com/wellerix/server/web/cmf/include/QueryFeedback"); }
  public static interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private String m_containerClass;

    /**
     * Set by setContainerClass even when the value is null, so an explicit null can be told apart
     * from never calling the setter.
     */
    private boolean m_containerClass__IsNotDefault;
    public void setContainerClass(final String containerClass)
    {
      m_containerClass = containerClass;
      m_containerClass__IsNotDefault = true;
    }
    public String getContainerClass()
    {
      return m_containerClass;
    }


    public boolean getContainerClass__IsNotDefault()
    {
      return m_containerClass__IsNotDefault;
    }
    private String m_errorEventName;

    /**
     * Same rule as the container class flag: only setErrorEventName sets it to true.
     */
    private boolean m_errorEventName__IsNotDefault;
    public void setErrorEventName(final String errorEventName)
    {
      m_errorEventName = errorEventName;
      m_errorEventName__IsNotDefault = true;
    }
    public String getErrorEventName()
    {
      return m_errorEventName;
    }


    public boolean getErrorEventName__IsNotDefault()
    {
      return m_errorEventName__IsNotDefault;
    }
    private String m_warningEventName;

    /**
     * Same rule again: only setWarningEventName sets this to true.
     */
    private boolean m_warningEventName__IsNotDefault;
    public void setWarningEventName(final String warningEventName)
    {
      m_warningEventName = warningEventName;
      m_warningEventName__IsNotDefault = true;
    }
    public String getWarningEventName()
    {
      return m_warningEventName;
    }


    public boolean getWarningEventName__IsNotDefault()
    {
      return m_warningEventName__IsNotDefault;
    }
  }

  protected String containerClass;
  protected String errorEventName;
  protected String warningEventName;
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  @Override
  public ImplData getImplData()
  { return (ImplData) super.getImplData(); }

    // Each chained setter writes into the current ImplData and returns this, so it has to be
    // called before render to take effect.
    public final QueryFeedback setContainerClass(final String p_containerClass)
  {
    getImplData().setContainerClass(p_containerClass);
    return this;
  }
    public final QueryFeedback setErrorEventName(final String p_errorEventName)
  {
    getImplData().setErrorEventName(p_errorEventName);
    return this;
  }
    public final QueryFeedback setWarningEventName(final String p_warningEventName)
  {
    getImplData().setWarningEventName(p_warningEventName);
    return this;
  }

  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  { 
    try
    {
      // The implementation class must have a public (TemplateManager, ImplData) constructor.
      // Checked reflection failures are wrapped in RuntimeException, and unchecked ones propagate
      // unchanged.
      return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData()});
    }
    catch (RuntimeException e)
    { throw e; }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

    @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new QueryFeedbackImpl(this.getTemplateManager(), this.getImplData());
  }

  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter);
      }
    };
  }
  public void render(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Unlike the templates with required arguments, nothing is stored here first, because every
    // argument arrives earlier through the optional setters.
    QueryFeedback.Intf instance = (QueryFeedback.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset runs only after rendering succeeds; there is no finally, so an exception thrown while
    // rendering skips it.
    reset();
  }
}
