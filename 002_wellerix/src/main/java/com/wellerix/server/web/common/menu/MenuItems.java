/*
 * Jamon template proxy for a whole menu bar. It stores the item list, the selected tab text and an
 * optional ul class in an ImplData, has the template manager build the implementation, and writes
 * through it. An optional clazz must be set before render, because each render ends with the base
 * class reset. The required arguments are passed in each render call.
 */
package com.wellerix.server.web.common.menu;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.AbstractTemplateProxy;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

/**
 * The required arguments are menuItems and selectedTabText; clazz is the only optional one. These
 * must match ImplData and the renderNoFlush parameters.
 */
@Template(signature = "CBC48DB225C68FC8F771BBC2929A1967",
  optionalArguments = {@Argument(name = "clazz", type = "String")},
  requiredArguments = {@Argument(name = "menuItems", type = "List<MenuItem>"),
    @Argument(name = "selectedTabText", type = "String")})
public class MenuItems extends AbstractTemplateProxy {

  protected String clazz;

  public MenuItems(org.jamon.TemplateManager p_manager) {
    super(p_manager);
  }
  protected MenuItems(String p_path) {
    super(p_path);
  }
  public MenuItems() {
    super("/com/wellerix/server/web/common/menu/MenuItems");
  }



  // Carries arguments from the proxy to MenuItemsImpl. Only clazz has an IsNotDefault flag, raised
  // by its setter, so MenuItemsImpl can tell an explicit value, even null, from one never set and
  // give it the "nav nav-tabs" default.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData  {


    public void setMenuItems(List<MenuItem> p_menuItems) {
      m_menuItems = p_menuItems;
    }
    public List<MenuItem> getMenuItems() {
      return m_menuItems;
    }
    private List<MenuItem> m_menuItems;

    /**
     * A null value is allowed; MenuItemsImpl then marks no item active.
     */
    public void setSelectedTabText(String p_selectedTabText) {
      m_selectedTabText = p_selectedTabText;
    }
    public String getSelectedTabText() {
      return m_selectedTabText;
    }
    private String m_selectedTabText;

    public void setClazz(String p_clazz) {
      m_clazz = p_clazz;
      m_clazz__IsNotDefault = true;
    }
    public String getClazz() {
      return m_clazz;
    }

    public boolean getClazz__IsNotDefault() {
      return m_clazz__IsNotDefault;
    }
    private String m_clazz;
    private boolean m_clazz__IsNotDefault;

  }
  public interface Intf extends org.jamon.AbstractTemplateProxy.Intf
  {

    public void renderNoFlush(Writer jamonWriter) throws IOException;

  }
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }

  @Override
  public MenuItems.ImplData getImplData() {
    return (MenuItems.ImplData) super.getImplData();
  }

  // Returns the proxy so the call can be chained before render.
  public final MenuItems setClazz(String p_clazz)
  {
    getImplData().setClazz(p_clazz);
    return this;
  }

  // Builds an implementation class by reflection through its (TemplateManager, ImplData)
  // constructor. Checked reflection errors are wrapped in RuntimeException, and runtime exceptions
  // pass through unchanged.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(java.lang.Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(
          new Class[] { org.jamon.TemplateManager.class, MenuItems.ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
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
  // Direct construction of the default MenuItemsImpl.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new MenuItemsImpl(getTemplateManager(), getImplData());
  }

  // Captures both arguments for later output through render, which also flushes.
  public org.jamon.Renderer makeRenderer(final List<MenuItem> menuItems, final String selectedTabText) {
    return new org.jamon.AbstractRenderer() {
public void renderTo(Writer jamonWriter) throws IOException {
  render(jamonWriter, menuItems, selectedTabText);
}
    };
  }

  public void render(Writer jamonWriter, List<MenuItem> menuItems, String selectedTabText)
    throws IOException {
    renderNoFlush(jamonWriter, menuItems, selectedTabText);
    jamonWriter.flush();
  }

  // Both required arguments are stored before construction, because MenuItemsImpl copies them in
  // its constructor. An IOException while writing skips the reset call.
  public void renderNoFlush(Writer jamonWriter, List<MenuItem> menuItems, String selectedTabText)
    throws IOException {
    MenuItems.ImplData implData = getImplData();
    implData.setMenuItems(menuItems);
    implData.setSelectedTabText(selectedTabText);
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
