/*
 * Proxy for a Jamon template that renders an error page for a throwable. Callers pass the
 * throwable, the request path and the trial and stack-trace flags to render or renderNoFlush.
 * These store the values in ImplData, ask the template manager for an implementation, render it,
 * then reset the proxy. makeRenderer defers that call, and makeParentRenderer lets the SimpleBase
 * layout emit this page as its child.
 */
package com.wellerix.server.web.common;

import java.io.IOException;
import java.io.Writer;

@org.jamon.annotations.Template(signature="F0FFC9ABAAC4C8632EAF4A01835E2DE7", requiredArguments={ @org.jamon.annotations.Argument(name="e", type="Throwable"), @org.jamon.annotations.Argument(name="path", type="String"), @org.jamon.annotations.Argument(name="isTrialOn", type="boolean"), @org.jamon.annotations.Argument(name="showStacktrace", type="boolean") }, optionalArguments={ @org.jamon.annotations.Argument(name="pageId", type="String"), @org.jamon.annotations.Argument(name="pageClass", type="String"), @org.jamon.annotations.Argument(name="loggedIn", type="boolean"), @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"), @org.jamon.annotations.Argument(name="bodyClass", type="String"), @org.jamon.annotations.Argument(name="selectedAppTab", type="String") }, methods={ @org.jamon.annotations.Method(name="bodyclass"), @org.jamon.annotations.Method(name="renderTitleBar"), @org.jamon.annotations.Method(name="pageclass"), @org.jamon.annotations.Method(name="title") }, inheritanceDepth=2)
public class ExceptionReport
  extends SimpleBase
{
  // Builds the proxy against a given template manager, which later supplies the implementation
  // through constructImpl.
  public ExceptionReport(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Lets subclasses name their own template path instead of the fixed path used by the no-argument
  // constructor.
  protected ExceptionReport(String p_path) { super(p_path); }
  
  public ExceptionReport() { super("/com/wellerix/server/web/common/ExceptionReport"); }
  
  // Carries the four required arguments from renderNoFlush to the implementation constructor,
  // which reads them once; the optional arguments live in the inherited SimpleBase.ImplData.
  public static class ImplData extends SimpleBase.ImplData {
    public void setE(Throwable p_e) { this.m_e = p_e; }
    private Throwable m_e; public Throwable getE() { return m_e; }
    
    public void setPath(String p_path) { this.m_path = p_path; }
    private String m_path; public String getPath() { return m_path; }
    
    public void setIsTrialOn(boolean p_isTrialOn) { this.m_isTrialOn = p_isTrialOn; }
    private boolean m_isTrialOn; public boolean getIsTrialOn() { return m_isTrialOn; }
    
    public void setShowStacktrace(boolean p_showStacktrace) { this.m_showStacktrace = p_showStacktrace; }
    private boolean m_showStacktrace; public boolean getShowStacktrace() { return m_showStacktrace; }
    
  }
  // ExceptionReportImpl implements this, and renderNoFlush casts the manager's result to it.
  public static abstract interface Intf extends SimpleBase.Intf {
    public abstract void renderNoFlush(Writer jamonWriter) throws IOException;
  }
  
  // Supplies this subclass's ImplData so the cast in getImplData below always succeeds.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() { return new ImplData(); }
  public ImplData getImplData() { return (ImplData)super.getImplData(); }
  // The implementation class must have a public constructor taking exactly (TemplateManager,
  // ImplData); runtime exceptions pass through unchanged, while checked reflection failures such
  // as a missing constructor are wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try {
      return (org.jamon.AbstractTemplateImpl)p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new ExceptionReportImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the arguments now but renders only when renderTo is called, going through render so
  // the writer is flushed.
  public org.jamon.Renderer makeRenderer(final Throwable e, final String path, final boolean isTrialOn, final boolean showStacktrace)
  {
    return new org.jamon.AbstractRenderer() {
      public void renderTo(Writer jamonWriter) throws IOException
      {
        ExceptionReport.this.render(jamonWriter, e, path, isTrialOn, showStacktrace);
      }
    };
  }
  
  // Same as renderNoFlush but flushes the writer afterwards; use renderNoFlush when the caller
  // manages flushing.
  public void render(Writer jamonWriter, Throwable e, String path, boolean isTrialOn, boolean showStacktrace) throws IOException
  {
    renderNoFlush(jamonWriter, e, path, isTrialOn, showStacktrace);
    jamonWriter.flush();
  }
  
  // All four setters must run before constructImpl, because the implementation copies the values
  // out of ImplData in its constructor; reset afterwards clears the proxy for its next use.
  public void renderNoFlush(Writer jamonWriter, Throwable e, String path, boolean isTrialOn, boolean showStacktrace) throws IOException
  {
    ImplData implData = getImplData();
    implData.setE(e);
    implData.setPath(path);
    implData.setIsTrialOn(isTrialOn);
    implData.setShowStacktrace(showStacktrace);
    ExceptionReport.Intf instance = (ExceptionReport.Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // The parent layout calls renderChild to place this page's body inside its own output; it uses
  // renderNoFlush so flushing stays with the parent.
  public SimpleBase.ParentRenderer makeParentRenderer(final Throwable e, final String path, final boolean isTrialOn, final boolean showStacktrace)
  {
    return new SimpleBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        ExceptionReport.this.renderNoFlush(jamonWriter, e, path, isTrialOn, showStacktrace);
      }
    };
  }
}
