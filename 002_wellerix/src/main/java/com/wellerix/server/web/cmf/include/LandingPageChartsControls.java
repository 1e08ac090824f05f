/*
 * Proxy for the LandingPageChartsControls Jamon template, which takes a View, a defaultView flag
 * and a String-to-String context map. A caller invokes render or renderNoFlush. These store the
 * three arguments in the proxy's ImplData, ask the TemplateManager to build the implementation,
 * and let it write to the Writer. The implementation copies its arguments out of that same
 * ImplData when it is constructed, so the setters must run before the implementation is built.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.view.View;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

@org.jamon.annotations.Template(
  signature="B28F0EAF5B710B81C4BD23A72A0CC928",
  requiredArguments={  @org.jamon.annotations.Argument(name = "view", type = "View"),    @org.jamon.annotations.Argument(name = "defaultView", type = "boolean"),    @org.jamon.annotations.Argument(name = "context", type = "Map<String,String>")}
)
public class LandingPageChartsControls
  extends org.jamon.AbstractTemplateProxy
{
  public LandingPageChartsControls(org.jamon.TemplateManager p_manager) { super(p_manager); }
  protected LandingPageChartsControls(String p_path) { super(p_path); }
  public LandingPageChartsControls() { super("/com/wellerix/server/web/cmf/include/LandingPageChartsControls"); }
  
  // Carries the arguments from renderNoFlush to the implementation's constructor, which receives
  // this object through getImplData().
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private View m_view;
    public void setView(View view) { m_view = view; }
    public View getView() { return m_view; }
    
    private boolean m_defaultView;
    public void setDefaultView(boolean defaultView) { m_defaultView = defaultView; }
    public boolean getDefaultView() { return m_defaultView; }
    
    private Map<String, String> m_context;
    public void setContext(Map<String, String> context) { m_context = context; }
    public Map<String, String> getContext() { return m_context; }
    
  }
  public static interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  

  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() { return (ImplData) super.getImplData(); }
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try {
      return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new LandingPageChartsControlsImpl(getTemplateManager(), getImplData());
  }
  
  // Keeps the arguments so rendering can be deferred. Each renderTo call goes through render and
  // therefore flushes the Writer.
  public org.jamon.Renderer makeRenderer(final View view, final boolean defaultView, final Map<String, String> context) {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter) throws IOException {
        render(jamonWriter, view, defaultView, context);
      }
      
    };
  }
  
  public void render(Writer jamonWriter, View view, boolean defaultView, Map<String, String> context)
    throws IOException
  {
    renderNoFlush(jamonWriter, view, defaultView, context);
    jamonWriter.flush();
  }
  
  // Differs from render only in leaving the Writer unflushed, so a caller embedding this output in
  // a larger page controls when output is pushed.
  public void renderNoFlush(Writer jamonWriter, View view, boolean defaultView, Map<String, String> context)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setView(view);
    implData.setDefaultView(defaultView);
    implData.setContext(context);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clears the proxy's argument state after writing, so a later render on this proxy does not
    // pick up these values.
    reset();
  }
}
