/*
 * Entry point for rendering a progress bar over a list of step summaries. Its single argument is
 * required, and it has no optional setters. renderNoFlush stores the list in the ImplData, builds
 * the implementation through the template manager, renders into the writer and then calls reset.
 * render does the same and also flushes the writer.
 */
package com.wellerix.server.web.cmf.include;

@org.jamon.annotations.Template(signature="D392DB2B44E0EAA1B3CA41BFB08FA5F6", requiredArguments= {
  @org.jamon.annotations.Argument(name = "progressSummaryList", type = "List<ProgressSummary>")})
public class ProgressBar
  extends org.jamon.AbstractTemplateProxy
{
  public ProgressBar(org.jamon.TemplateManager p_manager)
  { super(p_manager); }
  protected ProgressBar(String p_path)
  { super(p_path); }
  public ProgressBar()
  { super("/com/wellerix/server/web/cmf/include/ProgressBar"); }
  public static interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private java.util.List<com.wellerix.cmf.command.ProgressSummary> m_progressSummaryList;

    public void setProgressSummaryList(final java.util.List<com.wellerix.cmf.command.ProgressSummary> progressSummaryList)
    {
      m_progressSummaryList = progressSummaryList;
    }
    public java.util.List<com.wellerix.cmf.command.ProgressSummary> getProgressSummaryList()
    {
      return m_progressSummaryList;
    }
  }

  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  @Override
  public ImplData getImplData()
  { return (ImplData) super.getImplData(); }

    
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  { 
    try
    {
      // Reflection needs a public constructor with parameters (TemplateManager, ImplData). Checked
      // reflection failures are wrapped in RuntimeException, while unchecked ones are rethrown as
      // they are.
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
    return new ProgressBarImpl(this.getTemplateManager(), this.getImplData());
  }

  public org.jamon.Renderer makeRenderer(final java.util.List<com.wellerix.cmf.command.ProgressSummary> progressSummaryList)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        // Only the list reference is captured, so changes made to that same list before renderTo
        // runs are reflected in the output.
        render(jamonWriter, progressSummaryList);
      }
    };
  }
  public void render(final java.io.Writer jamonWriter, final java.util.List<com.wellerix.cmf.command.ProgressSummary> progressSummaryList)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, progressSummaryList);
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, final java.util.List<com.wellerix.cmf.command.ProgressSummary> progressSummaryList)
    throws java.io.IOException
  {
    ImplData __jamon_implData = getImplData();
    // The list is set on the ImplData first because ProgressBarImpl reads it in its constructor.
    __jamon_implData.setProgressSummaryList(progressSummaryList);
    ProgressBar.Intf instance = (ProgressBar.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
