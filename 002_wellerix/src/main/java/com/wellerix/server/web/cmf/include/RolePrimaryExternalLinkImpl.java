/*
 * Writes the role's primary external link when EntityLinkHelper returns one, delegating the markup
 * to LinkRenderer on the same writer. When no link is returned, only a newline is written, so
 * callers get near-empty output rather than an error.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.include.LinkRenderer;

import java.io.IOException;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;

public class RolePrimaryExternalLinkImpl
  extends AbstractTemplateImpl
  implements RolePrimaryExternalLink.Intf
{
  
  protected static RolePrimaryExternalLink.ImplData __jamon_setOptionalArguments(RolePrimaryExternalLink.ImplData p_implData)
  {
    return p_implData;
  }
  
  public RolePrimaryExternalLinkImpl(TemplateManager p_templateManager, RolePrimaryExternalLink.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    role = p_implData.getRole();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws IOException
  {
    // A null result means the role has no primary external link, and the block below is skipped.
    Link link = EntityLinkHelper.getRolePrimaryExternalLink(role);
    if (link != null) {
      jamonWriter.write("\n    ");
      LinkRenderer linkRenderer = new LinkRenderer(getTemplateManager());
      // Renders without flushing, leaving the flush to the caller of this template.
      linkRenderer.renderNoFlush(jamonWriter, link);
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n");
  }
  
  private final DbRole role;
}
