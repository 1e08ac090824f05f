/*
 * Writes a ul of menu entries, choosing for each item a dropdown li, a separator li or a plain li,
 * and marking as active the entry whose text equals selectedTabText. Dropdowns are passed to
 * MenuDropdown and links to LinkRenderer, both on this template's manager.
 */
package com.wellerix.server.web.common.menu;

import com.wellerix.server.web.common.include.LinkRenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jamon.AbstractTemplateImpl;

public class MenuItemsImpl extends AbstractTemplateImpl implements MenuItems.Intf
{
  private final List<MenuItem> menuItems;
  private final String selectedTabText;
  private final String clazz;
  /**
   * The ul class defaults to "nav nav-tabs" only when setClazz was never called; an explicit null
   * is kept.
   */
  protected static MenuItems.ImplData __jamon_setOptionalArguments(MenuItems.ImplData p_implData)
  {
    if(! p_implData.getClazz__IsNotDefault()) {
      p_implData.setClazz("nav nav-tabs");
    }
    return p_implData;
  }
  public MenuItemsImpl(org.jamon.TemplateManager p_templateManager, MenuItems.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    menuItems = p_implData.getMenuItems();
    selectedTabText = p_implData.getSelectedTabText();
    clazz = p_implData.getClazz();
  }

  @Override
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<ul class=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(clazz), jamonWriter);
    jamonWriter.write("\" role=\"menu\">\n");
    // A null menuItems list throws NullPointerException here; an empty list writes an empty ul.
    for (MenuItem menuItem : menuItems) {
      __jamon_innerUnit__renderMenuItem(jamonWriter, menuItem, selectedTabText);
    }
    jamonWriter.write("\n</ul>");
  }
  private void __jamon_innerUnit__renderMenuItem(Writer jamonWriter, MenuItem menuItem, String selectedTabText)
    throws IOException
  {
    // Selection is an exact, case-sensitive match on text, so every item whose text equals
    // selectedTabText is marked active.
    boolean selected = selectedTabText != null &&
      selectedTabText.equals(menuItem.getText());
    // The branch order sets the rules. Any non-null child list, even an empty one, is taken first,
    // so only items returning null children reach the divider check, and everything else falls to
    // the last branch.
    if (menuItem.getChildren() != null) {
      jamonWriter.write("<li role=\"presentation\" class=\"dropdown");
      if (selected) {
        jamonWriter.write(" active");
      }
      jamonWriter.write("\"");
      // An id attribute is written only when the id is neither null nor empty.
      if (!StringUtils.isEmpty(menuItem.getId())) {
        jamonWriter.write(" id=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(menuItem.getId()), jamonWriter);
        jamonWriter.write("\"");
      }
      jamonWriter.write(">");
      MenuDropdown menuDropdown = new MenuDropdown(getTemplateManager());
      menuDropdown.renderNoFlush(jamonWriter, menuItem);
      jamonWriter.write("</li>");
    } else if (menuItem instanceof DividerMenuItem) {
      jamonWriter.write("<li role=\"separator\" class=\"divider\"></li>");
    } else {
      jamonWriter.write("<li role=\"presentation\"");
      if (selected) {
        jamonWriter.write(" class=\"active\"");
      }
      jamonWriter.write(">");
      // Items that are neither dropdowns nor links produce an empty li.
      if (menuItem instanceof LinkMenuItem) {
        LinkRenderer linkRenderer = new LinkRenderer(getTemplateManager());
        linkRenderer.renderNoFlush(jamonWriter, ((LinkMenuItem) menuItem).getLink());
      }
      jamonWriter.write("</li>");
    }
  }

}
