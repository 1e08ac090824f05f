/*
 * Renders the header shared by all pages of one host. Construction fills unset optional arguments,
 * then those of HostsBaseImpl, and keeps the host, path type and time control model. The title-bar
 * hook writes the host's name under a home breadcrumb and then a row of host tabs. child_render_3
 * passes the body on to the subclass's child_render_4.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.cmf.menu.HostMenuBuilder;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.include.TitleBreadcrumbsAndTimeControl;
import com.wellerix.server.web.common.menu.MenuItems;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.Writer;

/**
 * The header for all pages of one host: its name, its tabs, then the page's own body.
 */
public abstract class HostBaseImpl
  extends HostsBaseImpl
  implements HostBase.Intf
{

  private final DbHost host;
  private final CmfPath.Type selectedPathType;
  private final TimeControlModel timeControlModel;

  /**
   * Fills in defaults only for arguments never set: path type STATUS, no time control model. The
   * parent's defaults are applied afterwards.
   */
  protected static HostBase.ImplData __jamon_setOptionalArguments(
    final HostBase.ImplData p_implData)
  {
    // An explicit setSelectedPathType call raises the flag even with null, and so skips this
    // default.
    if (!p_implData.getSelectedPathType__IsNotDefault())
    {
      p_implData.setSelectedPathType(CmfPath.Type.STATUS);
    }
    if (!p_implData.getTimeControlModel__IsNotDefault())
    {
      p_implData.setTimeControlModel(null);
    }
    HostsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public HostBaseImpl(org.jamon.TemplateManager p_templateManager,
                      HostBase.ImplData p_implData)
  {
    // Defaults come first, so the fields below read STATUS or null when the caller set nothing.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    host = p_implData.getHost();
    selectedPathType = p_implData.getSelectedPathType();
    timeControlModel = p_implData.getTimeControlModel();
  }

  @Override
  protected void child_render_3(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("\n  ");
    child_render_4(jamonWriter);
    jamonWriter.write("\n");
  }

  protected abstract void child_render_4(final Writer jamonWriter)
    throws IOException;

  @Override
  protected void __jamon_innerUnit__renderTitleBar(final Writer jamonWriter)
    throws IOException
  {
    TitleBreadcrumbsAndTimeControl titleBreadcrumbsAndTimeControl = new TitleBreadcrumbsAndTimeControl(getTemplateManager());
    // Tags the title with the host id as text; the concatenation with the empty string does the
    // conversion. For example, id 42 gives data-host-id-for="42".
    titleBreadcrumbsAndTimeControl.setTitleAttrs(ImmutableMap.of("data-host-id-for", "" + host.getId()));
    titleBreadcrumbsAndTimeControl.setHideHealthIcon(false);
    titleBreadcrumbsAndTimeControl.setTimeControlModel(timeControlModel);
    // The home link is the only breadcrumb shown before the host name.
    titleBreadcrumbsAndTimeControl.setBreadcrumbs(ImmutableList.of(EntityLinkHelper.getHomeLink()));
    titleBreadcrumbsAndTimeControl.renderNoFlush(jamonWriter, host.getDisplayName());
    jamonWriter.write("\n\n<div class=\"page-header cmf-page-nav\">\n  ");
    MenuItems menuItems = new MenuItems(getTemplateManager());
    menuItems.setClazz("inlineBlock nav nav-tabs");
    HostMenuBuilder menuBuilder = new HostMenuBuilder();
    // The tab list depends on the host alone. Which tab is marked selected is looked up from the
    // host and selectedPathType, which is STATUS unless the caller chose another.
    menuItems.renderNoFlush(jamonWriter, menuBuilder.getTopLevelMenuItems(host),
                            menuBuilder.getTopLevelSelectedTabText(host, selectedPathType));
    jamonWriter.write("\n</div>\n");
  }
}
