/*
 * Renders a menu entry by handing the Link, with an ellipsis added to its text, to LinkRenderer.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.Link;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

public class MenuLinkRendererImpl
  extends org.jamon.AbstractTemplateImpl
  implements MenuLinkRenderer.Intf
{
  protected static MenuLinkRenderer.ImplData __jamon_setOptionalArguments(
    MenuLinkRenderer.ImplData p_implData)
  {
    return p_implData;
  }
  private final Link link;
  public MenuLinkRendererImpl(
    TemplateManager p_templateManager,
    MenuLinkRenderer.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Copied once here, so later changes to ImplData do not affect this instance.
    link = p_implData.getLink();
  }

  @Override
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    // Appends "..." to the caller's Link text only while rendering, then restores it.
    String originalText = link.getText();
    // For example, text "Open" is rendered as "Open...".
    link.setText(originalText + "...");
    try
    {
      LinkRenderer linkRenderer = new LinkRenderer(getTemplateManager());
      linkRenderer.renderNoFlush(jamonWriter, link);
    }
    finally
    {
      // The finally block restores the text even when rendering throws, so the caller's Link never
      // keeps the ellipsis.
      link.setText(originalText);
    }
    jamonWriter.write("\n");
  }
}
