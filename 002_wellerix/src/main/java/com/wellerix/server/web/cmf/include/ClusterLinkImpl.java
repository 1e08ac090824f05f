/*
 * Renders a cluster link by calling LinkWithMenuImpl's renderLink with cluster-specific values and
 * a local fragment class that supplies the link's inner HTML. The constructor first fills in the
 * makeLink default, then copies the arguments into final fields that child_render_1 reads.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.CmfPath;

public class ClusterLinkImpl
  extends com.wellerix.server.web.common.include.LinkWithMenuImpl
  implements com.wellerix.server.web.cmf.include.ClusterLink.Intf
{
  protected static com.wellerix.server.web.cmf.include.ClusterLink.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.include.ClusterLink.ImplData p_implData)
  {
    // makeLink becomes true only when the caller never set it, so an explicit false survives; the
    // parent's defaults are applied afterwards.
    if (! p_implData.getMakeLink__IsNotDefault()) {
      p_implData.setMakeLink(true);
    }
    
    com.wellerix.server.web.common.include.LinkWithMenuImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ClusterLinkImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.include.ClusterLink.ImplData p_implData)
  {
    // The defaults are applied inside the super call so that they are in place before the base
    // constructor and the field copies below read ImplData.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    cluster = p_implData.getCluster();
    dataEventCategory = p_implData.getDataEventCategory();
    makeLink = p_implData.getMakeLink();
  }
  
  private final DbCluster cluster;
  private final String dataEventCategory;
  private final boolean makeLink;
  
  @Override
  protected void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Local class whose instance is passed to renderLink as its content fragment; it reads cluster
    // from the enclosing instance.
    final class __jamon__instanceOf__0__Fragment_renderLink__jamon__content
      extends org.jamon.AbstractTemplateImpl
      implements com.wellerix.server.web.common.include.LinkWithMenuImpl.Fragment_renderLink__jamon__content
    {
      
      public __jamon__instanceOf__0__Fragment_renderLink__jamon__content(org.jamon.TemplateManager p_manager)
      {
        super(p_manager);
      }
      public org.jamon.Renderer makeRenderer()
      {
        return new org.jamon.AbstractRenderer() {
          public void renderTo(java.io.Writer jamonWriter)
            throws java.io.IOException
          {
            __jamon__instanceOf__0__Fragment_renderLink__jamon__content.this.renderNoFlush(jamonWriter);
          }
        };
      }
      public void renderNoFlush(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        
        jamonWriter.write("<span data-cluster-name-for=\"");
        // The cluster name is written with the stricter escaping because it sits inside a
        // double-quoted attribute; the display name below is element text and uses plain HTML
        // escaping.
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( cluster.getName()), jamonWriter);
        jamonWriter.write("\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( cluster.getDisplayName()), jamonWriter);
        jamonWriter.write("</span>");
      }
      
    }
    
    // The positional arguments follow renderLink's declared order: the cluster's default page URL,
    // the category, the event label, no icon class, the display name as title, makeLink, showIcon
    // false, no menu items, showDropdown false, and then the content fragment.
    __jamon_innerUnit__renderLink(jamonWriter, CmfPath.to(CmfPath.Type.DEFAULT, cluster), dataEventCategory, "Cluster Link Clicked", (String) null, cluster.getDisplayName(), makeLink, false, null, false, new __jamon__instanceOf__0__Fragment_renderLink__jamon__content(getTemplateManager()));
    jamonWriter.write("\n");
  }
  
}
