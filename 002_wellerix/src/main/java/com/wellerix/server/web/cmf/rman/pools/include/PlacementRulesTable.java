/*
 * Renders the placement rules table, whose one required input is whether the user has service
 * configuration authority. Every render path takes that flag as a parameter and stores it on
 * ImplData just before asking the TemplateManager for the implementation, which reads it from
 * there. After the implementation writes, reset is called; render additionally flushes the Writer.
 */
package com.wellerix.server.web.cmf.rman.pools.include;

import org.jamon.annotations.Template;

@Template(requiredArguments = { @org.jamon.annotations.Argument(name = "hasServiceConfigAuthority", type = "boolean") }, signature = "24614E6771F7F152AF2534BDFAC15865")
public class PlacementRulesTable
  extends org.jamon.AbstractTemplateProxy
{
  
  // Holds the required flag that passes from the render call to the implementation.
  static public class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setHasServiceConfigAuthority(boolean hasServiceConfigAuthority) { m_hasServiceConfigAuthority = hasServiceConfigAuthority; }
    public boolean getHasServiceConfigAuthority() { return m_hasServiceConfigAuthority; }
    
    private boolean m_hasServiceConfigAuthority;
  }
  
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  
  @Override protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }
  
  
  @Override public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }
  
  
  
  public PlacementRulesTable(org.jamon.TemplateManager p_manager) { super(p_manager); }
  protected PlacementRulesTable(String p_path) { super(p_path); }
  
  
  public PlacementRulesTable() {
    super("/com/wellerix/server/web/cmf/rman/pools/include/PlacementRulesTable");
  }
  
  // Creates the given implementation class through its (TemplateManager, ImplData) constructor.
  // Runtime failures propagate as they are, and checked reflection failures are wrapped in
  // RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try {
      return
        p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    } catch (RuntimeException e) { 
      throw e;
    } catch (Exception e) {
      throw new RuntimeException( e);
    }
  }
  
  @Override protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return
      new PlacementRulesTableImpl(getTemplateManager(), getImplData());
  }
  
  // The flag is captured once when the renderer is made and passed to render on each renderTo
  // call.
  public org.jamon.Renderer makeRenderer(final boolean hasServiceConfigAuthority) {
    return
      new org.jamon.AbstractRenderer() {
        @Override public void renderTo(java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          render(jamonWriter, hasServiceConfigAuthority);
        }
      };
  }
  
  
  public void render(final java.io.Writer jamonWriter, final boolean hasServiceConfigAuthority)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, hasServiceConfigAuthority);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter, final boolean hasServiceConfigAuthority)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    
    // This must happen before constructImpl, because the implementation is built from this
    // ImplData and would otherwise see the prior or default value.
    implData.setHasServiceConfigAuthority(hasServiceConfigAuthority);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Skipped if rendering throws, since there is no try/finally.
    reset();
  }
  
}
