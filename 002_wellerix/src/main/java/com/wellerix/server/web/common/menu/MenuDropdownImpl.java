/*
 * Writes the HTML for one dropdown: a toggle anchor built from the menu item's class, icon and
 * text, then a ul holding the item's children, rendered through MenuList. Unset optional arguments
 * get their defaults first, then every argument is copied into final fields once, in the
 * constructor.
 */
package com.wellerix.server.web.common.menu;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;

public class MenuDropdownImpl extends AbstractTemplateImpl implements MenuDropdown.Intf
{
  private final MenuItem menuItem;
  private final String clazz;
  private final boolean showCaret;
  private final boolean addCount;
  /**
   * Defaults are filled in only where the setter was never called: an empty clazz, showCaret true
   * and addCount false. A clazz explicitly set to null stays null and is then skipped in the class
   * attribute.
   */
  protected static MenuDropdown.ImplData __jamon_setOptionalArguments(MenuDropdown.ImplData p_implData)
  {
    if(! p_implData.getClazz__IsNotDefault()) {
      p_implData.setClazz("");
    }
    if(! p_implData.getShowCaret__IsNotDefault()) {
      p_implData.setShowCaret(true);
    }
    if(! p_implData.getAddCount__IsNotDefault()) {
      p_implData.setAddCount(false);
    }
    return p_implData;
  }
  public MenuDropdownImpl(org.jamon.TemplateManager p_templateManager, MenuDropdown.ImplData p_implData)
  {
    // The defaults must be applied before the fields below are read, which is why the static call
    // runs inside the super call.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    menuItem = p_implData.getMenuItem();
    clazz = p_implData.getClazz();
    showCaret = p_implData.getShowCaret();
    addCount = p_implData.getAddCount();
  }

  @Override
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    // The class attribute is built as the item's class, then the template clazz, then
    // dropdown-toggle, each of the first two followed by a space. With item class "x" and the
    // default clazz "", it becomes "x  dropdown-toggle".
    jamonWriter.write("<a role=\"button\" href=\"#\" aria-haspopup=\"true\" class=\"");
    if (menuItem.getClazz() != null) {
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(menuItem.getClazz()), jamonWriter);
      jamonWriter.write(" ");
    }
    if (clazz != null) {
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(clazz), jamonWriter);
      jamonWriter.write(" ");
    }
    jamonWriter.write("dropdown-toggle\" data-toggle=\"dropdown\">");
    __jamon_innerUnit__renderIcon(jamonWriter, menuItem);
    // The text, the count placeholder and the caret are all skipped when the item has no text, so
    // a text-less toggle never gets a caret, even with showCaret true.
    if(menuItem.getText() != null) {
      jamonWriter.write("<span class=\"dropdown-text\">");
      // Text goes through the HTML escaper, while the attribute values above use STRICT_HTML.
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(menuItem.getText()), jamonWriter);
      if (addCount) {
        jamonWriter.write(" <span class=\"count\"></span>");
      }
      jamonWriter.write("</span> ");
      if (showCaret) {
        jamonWriter.write("<b aria-hidden=\"true\" class=\"caret\"></b>");
      }
    }
    jamonWriter.write("</a>\n<ul class=\"dropdown-menu");
    // Only the item's own isAlignRight decides right alignment; the template has no argument for
    // it.
    if (menuItem.isAlignRight()) {
      jamonWriter.write(" dropdown-menu-right");
    }
    jamonWriter.write("\" role=\"menu\">");
    // The children are written inside the ul by MenuList on this template's manager.
    MenuList menuList = new MenuList(getTemplateManager());
    menuList.renderNoFlush(jamonWriter, menuItem.getChildren());
    jamonWriter.write("</ul>\n");
  }
  /**
   * Writes an icon element followed by a space, but only when the item has an icon class.
   */
  private void __jamon_innerUnit__renderIcon(Writer jamonWriter, MenuItem menuItem)
    throws IOException
  {
    if (menuItem.getIconClass() != null) {
      jamonWriter.write("<i aria-hidden=\"true\" class=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(menuItem.getIconClass()), jamonWriter);
      jamonWriter.write("\"></i> ");
    }
  }

}
