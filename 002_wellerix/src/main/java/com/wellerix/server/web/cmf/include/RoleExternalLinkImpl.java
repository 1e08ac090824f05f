/*
 * Renders a role's external link through the shared link renderer, or writes only line breaks when
 * there is no link.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.server.web.common.Link;

public class RoleExternalLinkImpl 
  extends org.jamon.AbstractTemplateImpl
  implements RoleExternalLink.Intf
{

  /**
   * Defaults apply only to arguments the caller never set: url becomes null and suffix becomes the
   * empty string.
   */
  protected static RoleExternalLink.ImplData __jamon_setOptionalArguments(RoleExternalLink.ImplData p_implData)
  {
    if (! p_implData.getUrl__IsNotDefault())
    {
      p_implData.setUrl(null);
    }
    if (! p_implData.getSuffix__IsNotDefault())
    {
      p_implData.setSuffix("");
    }
    return p_implData;
  }
  
  public RoleExternalLinkImpl(org.jamon.TemplateManager p_templateManager, RoleExternalLink.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    role = p_implData.getRole();
    key = p_implData.getKey();
    url = p_implData.getUrl();
    suffix = p_implData.getSuffix();
  }
  
  private final DbRole role;
  private final String key;
  private final String url;
  private final String suffix;
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // EntityLinkHelper builds the link from role, key, url and suffix, and a null result is the
    // only case that skips the link renderer.
    Link link = EntityLinkHelper.getRoleExternalLink(role, key, url, suffix);
    if (link != null) {
      jamonWriter.write("\n");
      com.wellerix.server.web.common.include.LinkRenderer linkRenderer = new com.wellerix.server.web.common.include.LinkRenderer(getTemplateManager());
      // The icon is turned off before renderNoFlush, which is the call that draws the link.
      linkRenderer.setShowIcon(false);
      linkRenderer.renderNoFlush(jamonWriter, link);
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n");
  }
}
