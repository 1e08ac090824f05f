/*
 * Exposes a Jamon template that renders a list of menu items as HTML. A caller builds the proxy,
 * either with a TemplateManager or with the default template path, and then calls render or
 * renderNoFlush with the items. Those items are stored in the shared ImplData, the template
 * manager builds the MenuListImpl that writes the markup, and the proxy is then reset.
 * makeRenderer wraps the same call so the output can be produced later into any Writer.
 */
package com.wellerix.server.web.common.menu;

import java.util.List;

@org.jamon.annotations.Template(signature="BF2C1E65068BD1155B879CD1615C3312", requiredArguments={@org.jamon.annotations.Argument(name="menuItems", type="List<MenuItem>")})
public class MenuList
  extends org.jamon.AbstractTemplateProxy
{
  
  public MenuList(org.jamon.TemplateManager manager)
  {
    super(manager);
  }
  
  protected MenuList(String p)
  {
    super(p);
  }
  
  public MenuList()
  {
    super("/com/wellerix/server/web/common/menu/MenuList");
  }
  
  // Carries the menuItems argument from the proxy to the implementation's constructor, and is
  // filled once for each render call.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setMenuItems(List<MenuItem> p_menuItems) { this.menuItems = p_menuItems; }
    private List<MenuItem> menuItems;
    public List<MenuItem> getMenuItems() { return menuItems; }
    
  }
  
  public static interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter) throws java.io.IOException;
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
  
  // The given class must declare a public constructor taking (TemplateManager, ImplData). Checked
  // failures, such as a missing constructor, are wrapped in RuntimeException, while runtime
  // exceptions pass through unchanged.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new MenuListImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer(final List<MenuItem> menuItems)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, menuItems);
      }
    };
  }
  
  // Flushes after writing, whereas renderNoFlush leaves flushing to the caller so that nested
  // templates can share one writer.
  public void render(java.io.Writer jamonWriter, List<MenuItem> menuItems) throws java.io.IOException
  {
    renderNoFlush(jamonWriter, menuItems);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(java.io.Writer jamonWriter, List<MenuItem> menuItems) throws java.io.IOException
  {
    ImplData implData = getImplData();
    // The argument must be in ImplData before constructImpl runs, because MenuListImpl reads it in
    // its constructor.
    implData.setMenuItems(menuItems);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Reset after rendering so the same proxy can serve a later call.
    reset();
  }
}
