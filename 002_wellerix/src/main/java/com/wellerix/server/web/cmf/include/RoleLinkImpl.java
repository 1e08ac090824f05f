/*
 * Renders a link to one role by filling in the parent link unit's arguments. The constructor first
 * applies defaults to the shared argument data, then copies the role, the event category and three
 * flags into final fields. child_render_1 then calls the parent's renderLink with the role's URL,
 * event names, icon class and title, an empty menu and a fragment that prints the link text. It
 * reads only those fields, so all arguments are set by the time it runs.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.collect.Lists;

import java.util.List;

public class RoleLinkImpl
  extends com.wellerix.server.web.common.include.LinkWithMenuImpl
  implements RoleLink.Intf
{

  /**
   * showIcon, makeLink and showHostname default to true when not set explicitly; the parent's
   * defaults are then applied to the same data.
   */
  protected static RoleLink.ImplData __jamon_setOptionalArguments(RoleLink.ImplData p_implData)
  {
    if(! p_implData.getShowIcon__IsNotDefault())
    {
      p_implData.setShowIcon(true);
    }
    if(! p_implData.getMakeLink__IsNotDefault())
    {
      p_implData.setMakeLink(true);
    }
    if(! p_implData.getShowHostname__IsNotDefault())
    {
      p_implData.setShowHostname(true);
    }
    com.wellerix.server.web.common.include.LinkWithMenuImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public RoleLinkImpl(org.jamon.TemplateManager p_manager, RoleLink.ImplData p_implData)
  {
    // Defaults are applied inside the super call, so both the parent constructor and the field
    // copies below see the filled-in flags rather than unset ones.
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    role = p_implData.getRole();
    dataEventCategory = p_implData.getDataEventCategory();
    showIcon = p_implData.getShowIcon();
    makeLink = p_implData.getMakeLink();
    showHostname = p_implData.getShowHostname();
  }

  @Override protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
// Nothing is added to this list, so the link is passed an empty menu.
final   List<MenuItem> menuItems = Lists.newArrayList();
    // The display name carries the host ("NameNode (host1)"); without the hostname only the
    // role type's label shows, for pages that already sit on one host.
    final String text = showHostname ? role.getDisplayName() : Humanize.humanizeRoleType(role.getRoleType());
    // A local class can read text because the variable is final; each render of the fragment
    // writes the same already-chosen string.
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
        // HTML escaping makes a display name containing a character such as < print literally
        // instead of as markup.
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(text), jamonWriter);
      }
    };
      // For a role type T in a service of type S, the event reads "T Role Link Clicked" and the
      // icon class reads "serviceIcon SServiceIcon"; the title always carries the full display
      // name, even when the text drops the host.
      __jamon_innerUnit__renderLink(jamonWriter,
        CmfPath.to(CmfPath.Type.DEFAULT, role), // url
        dataEventCategory, // dataEventCategory
        role.getRoleType() + " Role Link Clicked", // dataEvent
        "serviceIcon " + role.getService().getServiceType() + "ServiceIcon", // iconClass
        role.getDisplayName(), // title
        makeLink, // makeLink
        showIcon, // showIcon
        menuItems, // menuItems
        __jamon__get_Method_Opt_showDropdown_default(), // showDropdown
        new RenderLinkContentFragment(getTemplateManager()) //  content
        );
    jamonWriter.write("\n");
  }
  /**
   * The fields are set once in the constructor and read only by child_render_1.
   */
  private final DbRole role;
  private final String dataEventCategory;
  private final boolean showIcon;
  private final boolean makeLink;
  private final boolean showHostname;
}
