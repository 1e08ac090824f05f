/*
 * Jamon template proxy for a single dropdown. It gathers the template's arguments into an ImplData
 * object and has the template manager build the implementation that writes the HTML. Callers can
 * set the optional clazz, showCaret and addCount through the chained setters, then call render or
 * renderNoFlush with the required menu item. Each render stores the item in the ImplData,
 * constructs the implementation from that data, writes, and then calls the base class reset.
 */
package com.wellerix.server.web.common.menu;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateProxy;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

/**
 * The annotation lists the required argument, menuItem, and the optional ones, clazz, showCaret
 * and addCount. These must match the ImplData fields and the setters below.
 */
@Template(signature = "A0F600339421D4D234370D52FAD9A7C7",
  optionalArguments = {@Argument(name = "clazz", type = "String"),
  @Argument(name = "showCaret", type = "boolean"),
  @Argument(name = "addCount", type = "boolean")},
  requiredArguments = {@Argument(name = "menuItem", type = "MenuItem")})
public class MenuDropdown extends AbstractTemplateProxy {

  protected String clazz;
  protected boolean showCaret;
  protected boolean addCount;

  // MenuItemsImpl uses this constructor so the dropdown shares its caller's template manager.
  public MenuDropdown(org.jamon.TemplateManager p_manager) {
    super(p_manager);
  }
  protected MenuDropdown(String p_path) {
    super(p_path);
  }
  public MenuDropdown() {
    super("/com/wellerix/server/web/common/menu/MenuDropdown");
  }



  // Carries argument values from the proxy setters to MenuDropdownImpl. Each optional argument has
  // an IsNotDefault flag that its setter raises, so an explicit value, even false or null, can be
  // told apart from one that was never set.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData  {


    /**
     * The required argument has no flag; renderNoFlush always sets it before the implementation is
     * built.
     */
    public void setMenuItem(MenuItem p_menuItem) {
      m_menuItem = p_menuItem;
    }
    public MenuItem getMenuItem() {
      return m_menuItem;
    }
    private MenuItem m_menuItem;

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

    public void setShowCaret(boolean p_showCaret) {
      m_showCaret = p_showCaret;
      m_showCaret__IsNotDefault = true;
    }
    public boolean getShowCaret() {
      return m_showCaret;
    }
    public boolean getShowCaret__IsNotDefault() {
      return m_showCaret__IsNotDefault;
    }
    private boolean m_showCaret;
    private boolean m_showCaret__IsNotDefault;

    public void setAddCount(boolean p_addCount) {
      m_addCount = p_addCount;
      m_addCount__IsNotDefault = true;
    }
    public boolean getAddCount() {
      return m_addCount;
    }
    public boolean getAddCount__IsNotDefault() {
      return m_addCount__IsNotDefault;
    }
    private boolean m_addCount;
    private boolean m_addCount__IsNotDefault;

  }
  public interface Intf extends org.jamon.AbstractTemplateProxy.Intf
  {

    public void renderNoFlush(Writer jamonWriter) throws IOException;

  }
  // Lets the base class create this proxy's own ImplData type, which getImplData then casts back.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }

  @Override
  public MenuDropdown.ImplData getImplData() {
    return (MenuDropdown.ImplData) super.getImplData();
  }

  // Each setter returns the proxy so calls can be chained before render, for example
  // setShowCaret(false).setAddCount(true).
  public final MenuDropdown setClazz(String p_clazz)
  {
    getImplData().setClazz(p_clazz);
    return this;
  }

  public final MenuDropdown setShowCaret(boolean p_showCaret)
  {
    getImplData().setShowCaret(p_showCaret);
    return this;
  }

  public final MenuDropdown setAddCount(boolean p_addCount)
  {
    getImplData().setAddCount(p_addCount);
    return this;
  }

  // Builds an implementation class by reflection through its (TemplateManager, ImplData)
  // constructor, so any other implementation class must declare that exact constructor. Checked
  // reflection errors are wrapped in RuntimeException, while runtime exceptions are rethrown
  // unchanged.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(java.lang.Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(
          new Class[] { org.jamon.TemplateManager.class, MenuDropdown.ImplData.class })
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
  // Direct, non-reflective way to build the default MenuDropdownImpl from the same manager and
  // argument data.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new MenuDropdownImpl(getTemplateManager(), getImplData());
  }

  // Captures the menu item so output can be produced later; the renderer goes through render and
  // so also flushes the writer.
  public org.jamon.Renderer makeRenderer(final MenuItem menuItem) {
    return new org.jamon.AbstractRenderer() {
public void renderTo(Writer jamonWriter) throws IOException {
  render(jamonWriter, menuItem);
}
    };
  }

  // Same as renderNoFlush, plus a flush of the writer at the end.
  public void render(Writer jamonWriter, MenuItem menuItem)
    throws IOException {
    renderNoFlush(jamonWriter, menuItem);
    jamonWriter.flush();
  }

  // The menu item must be stored before construction, because MenuDropdownImpl copies every
  // argument in its constructor. reset runs only after the write succeeds, so an IOException skips
  // it.
  public void renderNoFlush(Writer jamonWriter, MenuItem menuItem)
    throws IOException {
    MenuDropdown.ImplData implData = getImplData();
    implData.setMenuItem(menuItem);
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
