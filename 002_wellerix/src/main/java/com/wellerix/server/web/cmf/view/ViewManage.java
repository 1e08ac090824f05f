/*
 * Wraps the ViewManage template behind a proxy that extends the ChartsBase template proxy. It
 * takes a map of views by name and a message string as required arguments. Each render stores both
 * arguments in the shared ImplData, builds the implementation from it through the TemplateManager,
 * writes the output and calls reset(). makeParentRenderer lets the same rendering run as the child
 * content of a ChartsBase.ParentRenderer.
 */
package com.wellerix.server.web.cmf.view;

import com.wellerix.server.web.cmf.charts.ChartsBase;

import java.util.Map;

@org.jamon.annotations.Template(
  signature = "48138CA0EEE951DF1CDF20C0ECADA17B",
  inheritanceDepth = 3,
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "viewsByName", type = "Map<String,View>"),
  @org.jamon.annotations.Argument(name = "message", type = "String")
  },
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel"),
  @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
  @org.jamon.annotations.Argument(name = "breadcrumbs", type = "List<Link>"),
  @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String")
  },
  methods = {
    @org.jamon.annotations.Method(name = "title"),
  @org.jamon.annotations.Method(name = "bodyclass")
  })
public class ViewManage
  extends ChartsBase
{
  public ViewManage(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ViewManage(String p_path)
  {
    super(p_path);
  }
  
  public ViewManage()
  {
    super("/com/wellerix/server/web/cmf/view/ViewManage");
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
  
  // The given class needs a public constructor taking (TemplateManager, ImplData). Checked
  // reflection failures come back wrapped in a RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class<?>[] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch(RuntimeException e) { throw e; }
    catch(Exception e) { throw new RuntimeException(e); }
  }
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ViewManageImpl(getTemplateManager(), getImplData());
  }
  
  
  public org.jamon.Renderer makeRenderer(final Map<String,View> viewsByName, final String message)
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, viewsByName, message);
      }
    };
  }
  
  public void render(java.io.Writer jamonWriter, Map<String,View> viewsByName, String message)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, viewsByName, message);
    jamonWriter.flush();
  }
  
  // Both arguments must be stored before constructImpl, because the implementation is built from
  // this same ImplData. The map is stored by reference, not copied.
  public void renderNoFlush(java.io.Writer jamonWriter, Map<String,View> viewsByName, String message)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setViewsByName(viewsByName);
    implData.setMessage(message);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // The arguments are captured now, and the body is rendered without a flush only when the parent
  // renderer calls renderChild.
  public ChartsBase.ParentRenderer makeParentRenderer(final Map<String,View> viewsByName, final String message)
  {
    return new ChartsBase.ParentRenderer() {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ViewManage.this.renderNoFlush(jamonWriter, viewsByName, message);
      }
    };
  }
  
  public static interface Intf
    extends ChartsBase.Intf
  {
    
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  // Adds the two required arguments to the data inherited from ChartsBase.ImplData. One instance
  // is shared between the proxy and the implementation it constructs.
  public static class ImplData
    extends ChartsBase.ImplData
  {
    private Map<String,View> m_viewsByName;
    public void setViewsByName(Map<String,View> viewsByName) { m_viewsByName = viewsByName; }
    public Map<String,View> getViewsByName() { return m_viewsByName; }
    private String m_message;
    public void setMessage(String message) { m_message = message; }
    public String getMessage() { return m_message; }
  }
}
