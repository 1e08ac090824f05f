/*
 * Proxy that renders the HA wizard's extra-options block. A caller constructs it with a
 * TemplateManager and calls render or renderNoFlush with enableHA and isQJEnabled. Those values
 * are stored in ImplData, an implementation is obtained through the manager, its renderNoFlush
 * writes the HTML, and reset() follows. render only adds a flush of the writer afterwards.
 */
package com.wellerix.server.web.cmf.hdfs;

import java.io.IOException;
import java.io.Writer;

/**
 * The signature and required-argument list describe the two booleans every render call must
 * supply.
 */
@org.jamon.annotations.Template(signature="712FD41EDD94E0454D10E9DEEA2A132E", requiredArguments={@org.jamon.annotations.Argument(name="enableHA", type="boolean"), @org.jamon.annotations.Argument(name="isQJEnabled", type="boolean")})
public class HaNsExtraQuestions extends org.jamon.AbstractTemplateProxy
{
  public HaNsExtraQuestions(org.jamon.TemplateManager manager)
  {
    super(manager);
  }
  

  protected HaNsExtraQuestions(String path)
  {
    super(path);
  }
  

  public HaNsExtraQuestions()
  {
    super("/com/wellerix/server/web/cmf/hdfs/HaNsExtraQuestions");
  }
  
  // Carries the two arguments from renderNoFlush to the implementation constructor, which copies
  // them into final fields.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData {
    public void setEnableHA(boolean p_enableHA) { this.m_enableHA = p_enableHA; }
    private boolean m_enableHA; public boolean getEnableHA() { return this.m_enableHA; }
    
    public void setIsQJEnabled(boolean p_isQJEnabled) { this.m_isQJEnabled = p_isQJEnabled; }
    private boolean m_isQJEnabled; public boolean getIsQJEnabled() { return this.m_isQJEnabled;
    }
  }
  
  public static abstract interface Intf extends org.jamon.AbstractTemplateProxy.Intf {
    public abstract void renderNoFlush(Writer paramWriter) throws IOException;
  }
  

  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  

  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Any implementation class used here needs a public constructor taking TemplateManager and
      // this ImplData. Checked reflection exceptions are wrapped in RuntimeException, and runtime
      // ones are rethrown unchanged.
      return (org.jamon.AbstractTemplateImpl)p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new HaNsExtraQuestionsImpl(getTemplateManager(), getImplData());
  }
  
  // The booleans are captured now; each renderTo call runs the full render, including its flush.
  public org.jamon.Renderer makeRenderer(final boolean enableHA, final boolean isQJEnabled) { return new org.jamon.AbstractRenderer() {
      public void renderTo(Writer jspWriter) throws IOException {
        HaNsExtraQuestions.this.render(jspWriter, enableHA, isQJEnabled);
      }
    };
  }
  
  public void render(Writer jspWriter, boolean enableHA, boolean isQJEnabled) throws IOException {
    renderNoFlush(jspWriter, enableHA, isQJEnabled);
    jspWriter.flush();
  }
  
  // Order matters: the arguments must be set before constructImpl, because the implementation
  // constructor reads them.
  public void renderNoFlush(Writer jspWriter, boolean enableHA, boolean isQJEnabled) throws IOException {
    ImplData implData = getImplData();
    implData.setEnableHA(enableHA);
    implData.setIsQJEnabled(isQJEnabled);
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jspWriter);
    reset();
  }
}
