/*
 * Writes li elements for a list of menu items, choosing the markup by each item's runtime type.
 * Dividers and disabled labels are written directly, composite items produce a header followed by
 * their children through a nested MenuList, and links are delegated to LinkRenderer. Item text is
 * HTML-escaped, and class values use strict HTML escaping. A flag set by a composite item writes a
 * separator before the next item, so no separator trails the last item. An item of any other type
 * produces only a newline.
 */
package com.wellerix.server.web.common.menu;

import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.include.LinkRenderer;

import java.util.List;

public class MenuListImpl
  extends org.jamon.AbstractTemplateImpl
  implements MenuList.Intf
{
  /**
   * Read from ImplData once in the constructor, so each instance renders one fixed list, and a
   * null list fails with NullPointerException when the loop starts.
   */
  private final List<MenuItem> menuItems;
  /**
   * This template has no optional arguments, so implData is returned unchanged.
   */
  protected static MenuList.ImplData __jamon_setOptionalArguments(MenuList.ImplData implData)
  {
    return implData;
  }
  
  public MenuListImpl(org.jamon.TemplateManager templateManager, MenuList.ImplData implData)
  {
    super(templateManager, __jamon_setOptionalArguments(implData));
    menuItems = implData.getMenuItems();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter) throws java.io.IOException
  {
    // The separator is written when the following item is reached. For [composite A, link B] the
    // output is A's header, A's children, a divider, then B, and a composite at the end of the
    // list gets no divider after it.
    boolean needDivider = false;
    for (MenuItem m : menuItems)
    {
      jamonWriter.write("\n");
      if (needDivider)
      {
        jamonWriter.write("<li role=\"separator\" class=\"divider\"></li>");
        needDivider = false;
      }
      
      // Only the first matching branch runs, so the order of these type checks decides which
      // markup an item gets.
      if ((m instanceof DividerMenuItem))
      {
        jamonWriter.write("<li role=\"separator\" class=\"");org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(m.getClazz()), jamonWriter);jamonWriter.write("\"></li>");
      }
      else if ((m instanceof LabelMenuItem))
      {
        jamonWriter.write("<li role=\"presentation\" class=\"");org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(m.getClazz()), jamonWriter);jamonWriter.write("\"><span class=\"disabled\">");
        
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(((LabelMenuItem)m).getText()), jamonWriter);jamonWriter.write("</span>");
        // The icon is written after the label span, and only when an icon class is set.
        if (m.getIconClass() != null)
        {
          jamonWriter.write("<i class=\"");org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(m.getIconClass()), jamonWriter);jamonWriter.write("\"></i>");
        }
        jamonWriter.write("</li>");
      }
      else if ((m instanceof CompositeMenuItem))
      {
        jamonWriter.write("<li role=\"presentation\" class=\"dropdown-header nav-header\"><span class=\"disabled nowrap\">");
        
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(m.getText()), jamonWriter);jamonWriter.write("</span></li>");
        
        // A fresh proxy renders the children into the same writer without flushing, so composites
        // can nest to any depth. The children appear as sibling li elements right after the
        // header, not inside a sub-list.
        MenuList nestedMenuList = new MenuList(getTemplateManager());
        nestedMenuList.renderNoFlush(jamonWriter, ((CompositeMenuItem)m)
          .getChildren());
        needDivider = true;
      }
      else if ((m instanceof LinkMenuItem)) {
        LinkMenuItem lmi = (LinkMenuItem)m;
        Link link = lmi.getLink();
        
        jamonWriter.write("<li role=\"presentation\"");
        // The class attribute is left out only when there is no class and the link is enabled.
        // With both set the output is e.g. class="active disabled", and with only the disabled
        // flag it is class=" disabled".
        if ((lmi.getClazz() != null) || (link.isDisabled()))
        {
          jamonWriter.write(" class=\"");
          if (lmi.getClazz() != null)
          {
            org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(lmi.getClazz()), jamonWriter);
          }
          jamonWriter.write(" ");
          if (link.isDisabled())
          {
            jamonWriter.write("disabled");
          }
          jamonWriter.write("\"");
        }
        
        jamonWriter.write(">");
        LinkRenderer linkRenderer = new LinkRenderer(getTemplateManager());
        // The link must be non-null, since isDisabled was already called on it above.
        linkRenderer.renderNoFlush(jamonWriter, link);
        jamonWriter.write("</li>");
      }
    }
    jamonWriter.write("\n");
  }
}
