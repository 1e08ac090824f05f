/*
 * Writes one breadcrumb entry: the constructor takes the link from the ImplData, and renderNoFlush
 * wraps LinkRenderer's output for that link in an li element.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.Link;

/**
 * Renders one breadcrumb: the link inside a list item of the breadcrumb bar.
 */
public class BreadcrumbImpl
  extends org.jamon.AbstractTemplateImpl
  implements Breadcrumb.Intf
{
  protected static Breadcrumb.ImplData __jamon_setOptionalArguments(Breadcrumb.ImplData p_implData)
  {
    return p_implData;
  }

  public BreadcrumbImpl(org.jamon.TemplateManager p_templateManager, Breadcrumb.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Read once at construction; renderNoFlush uses only this field.
    link = p_implData.getLink();
  }

  private final Link link;

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<li>");
    // Writes to the same writer without flushing, so the li tags enclose the link's markup.
    new LinkRenderer(getTemplateManager()).renderNoFlush(jamonWriter, link);
    jamonWriter.write("</li>\n");
  }
}
