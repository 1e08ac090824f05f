/*
 * Writes a list of label-description-link items as an HTML definition list, one dt/dd pair per
 * item. The label and description are HTML-escaped, and any link is rendered through LinkRenderer
 * inside the dt.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.LabelDescriptionAndLink;

import java.util.List;

public class DescriptionListRendererImpl
  extends org.jamon.AbstractTemplateImpl
  implements DescriptionListRenderer.Intf
{

  protected static DescriptionListRenderer.ImplData __jamon_setOptionalArguments(DescriptionListRenderer.ImplData p_implData)
  {
    return p_implData;
  }
  
  public DescriptionListRendererImpl(org.jamon.TemplateManager p_templateManager, DescriptionListRenderer.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    items = p_implData.getItems();
  }

  private final List<LabelDescriptionAndLink> items;

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // A null list writes only the trailing newline and no dl element; an empty list writes an
    // empty dl.
    if ( items != null ) {
      jamonWriter.write("\n<dl>\n  ");
      for (LabelDescriptionAndLink item : items)
      {
        jamonWriter.write("\n  <dt class=\"cui-flex-space-between\"><span>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(item.getLabel()), jamonWriter);
        jamonWriter.write("</span> ");
        // An item without a link gets just the label span in its dt; otherwise a fresh
        // LinkRenderer proxy writes the link inside a small element, sharing this writer and
        // template manager.
        if (item.getLink() != null) {
          jamonWriter.write("<small>");
          {
            LinkRenderer __jamon__var_324 = new LinkRenderer(getTemplateManager());
            __jamon__var_324.renderNoFlush(jamonWriter, item.getLink());
          }
          jamonWriter.write("</small>");
        }
        jamonWriter.write("</dt>\n  <dd class=\"message\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(item.getDescription()), jamonWriter);
        jamonWriter.write("</dd>\n  ");
      }
      jamonWriter.write("\n</dl>\n");
    }
    jamonWriter.write("\n");
  }

}
