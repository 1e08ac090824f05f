/*
 * Fills in the host link's option defaults, then renders the link through LinkWithMenu's
 * renderLink unit. The unit receives the host's default CMF path as URL, the host's display name
 * as title and its short display name as escaped link text.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.collect.Lists;

import java.util.List;

public class HostLinkImpl
  extends com.wellerix.server.web.common.include.LinkWithMenuImpl
  implements HostLink.Intf
{
  
  
  /**
   * Unset options default to true; the parent's defaults are applied afterwards to the same
   * ImplData.
   */
  protected static HostLink.ImplData __jamon_setOptionalArguments(HostLink.ImplData p_implData)
  {
    if(! p_implData.getShowIcon__IsNotDefault())
    {
      p_implData.setShowIcon(true);
    }
    if(! p_implData.getMakeLink__IsNotDefault())
    {
      p_implData.setMakeLink(true);
    }
    com.wellerix.server.web.common.include.LinkWithMenuImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public HostLinkImpl(org.jamon.TemplateManager p_manager, HostLink.ImplData p_implData)
  {
    // Defaults are applied before super and before the fields are read, so the fields see the
    // final values.
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    host = p_implData.getHost();
    dataEventCategory = p_implData.getDataEventCategory();
    showIcon = p_implData.getShowIcon();
    makeLink = p_implData.getMakeLink();
  }
  
  @Override protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
// An empty list gives renderLink no menu items to offer in a dropdown.
final   List<MenuItem> menuItems = Lists.newArrayList(); 
    // Link content: the host's short display name
    class RenderLinkContentFragment extends org.jamon.AbstractTemplateImpl
        implements com.wellerix.server.web.common.include.LinkWithMenuImpl.Fragment_renderLink__jamon__content {
      public RenderLinkContentFragment(org.jamon.TemplateManager p_manager) {
        super(p_manager);
      }
      @Override
      public org.jamon.Renderer makeRenderer() {
        return new org.jamon.AbstractRenderer() {
          @Override
          public void renderTo(final java.io.Writer jamonWriter)
              throws java.io.IOException {
            renderNoFlush(jamonWriter);
          }
        };
      }
      @Override
      public void renderNoFlush(final java.io.Writer jamonWriter)
          throws java.io.IOException
      {
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
                                host.getShortDisplayName()), jamonWriter);
      }
    };
      // The icon flag is passed as false with an empty icon class, the fixed event label pairs
      // with the caller's category, and showDropdown takes the method's own default.
      __jamon_innerUnit__renderLink(jamonWriter, 
        CmfPath.to(CmfPath.Type.DEFAULT, host), // url
        dataEventCategory, // dataEventCategory
        "Host Link Clicked", // dataEvent
        "", // iconClass
        host.getDisplayName(), // title
        makeLink, // makeLink
        false, // showIcon
        menuItems, // menuItems
        __jamon__get_Method_Opt_showDropdown_default(), // showDropdown
        new RenderLinkContentFragment(getTemplateManager()) //  content 
        
        ); 
    jamonWriter.write("\n");
  }
  private final DbHost host;
  private final String dataEventCategory;
  private final boolean showIcon;
  private final boolean makeLink;
}
