/*
 * Entry point for rendering a process state as a styled label with an icon. Callers may first set
 * the optional text through the chainable setter, then call render or renderNoFlush with the
 * required state. Both values travel in an ImplData that the template manager hands to the
 * implementation it builds. reset is called after each render, and render additionally flushes the
 * writer.
 */
package com.wellerix.server.web.cmf.include;

@org.jamon.annotations.Template(signature="235C53919BF33D4713F92A431A45F7A1", requiredArguments= {
  @org.jamon.annotations.Argument(name = "processState", type = "ProcessState")}, optionalArguments= {
  @org.jamon.annotations.Argument(name = "text", type = "String")})
public class ProcessStateAndIcon
  extends org.jamon.AbstractTemplateProxy
{
  public ProcessStateAndIcon(org.jamon.TemplateManager p_manager)
  { super(p_manager); }
  protected ProcessStateAndIcon(String p_path)
  { super(p_path); }
  public ProcessStateAndIcon()
  { super("/com/wellerix/server/web/cmf/include/ProcessStateAndIcon"); }
  public static interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private com.wellerix.cmf.model.ProcessState m_processState;

    public void setProcessState(final com.wellerix.cmf.model.ProcessState processState)
    {
      m_processState = processState;
    }
    public com.wellerix.cmf.model.ProcessState getProcessState()
    {
      return m_processState;
    }
    private String m_text;

    /**
     * Records whether setText was called at all, so the implementation can tell an unset text from
     * a set one; calling setText with null still marks it as set.
     */
    private boolean m_text__IsNotDefault;
    public void setText(final String text)
    {
      m_text = text;
      m_text__IsNotDefault = true;
    }
    public String getText()
    {
      return m_text;
    }


    public boolean getText__IsNotDefault()
    {
      return m_text__IsNotDefault;
    }
  }

  protected String text;
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  @Override
  public ImplData getImplData()
  { return (ImplData) super.getImplData(); }

    // Returns this so that the optional setter can be chained before render.
    public final ProcessStateAndIcon setText(final String p_text)
  {
    getImplData().setText(p_text);
    return this;
  }

  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  { 
    try
    {
      // Looks up a public constructor taking a TemplateManager and this ImplData type, so any
      // implementation class supplied here must declare one. Unchecked exceptions pass through
      // unchanged. Checked ones, such as a missing constructor or a constructor failure wrapped by
      // reflection, become RuntimeException.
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
    return new ProcessStateAndIconImpl(this.getTemplateManager(), this.getImplData());
  }

  public org.jamon.Renderer makeRenderer(final com.wellerix.cmf.model.ProcessState processState)
  {
    // The renderer keeps the state and performs a full render with flush each time renderTo is
    // called.
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, processState);
      }
    };
  }
  public void render(final java.io.Writer jamonWriter, final com.wellerix.cmf.model.ProcessState processState)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, processState);
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, final com.wellerix.cmf.model.ProcessState processState)
    throws java.io.IOException
  {
    ImplData __jamon_implData = getImplData();
    // The state is stored before the implementation is built, because the implementation's
    // constructor copies it out of the ImplData.
    __jamon_implData.setProcessState(processState);
    ProcessStateAndIcon.Intf instance = (ProcessStateAndIcon.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
