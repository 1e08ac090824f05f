/*
 * Renders one service link. The constructor fills unset optional flags with defaults and copies
 * every argument into final fields. child_render_1 then works out the visible label and the
 * tooltip title, and hands the URL, icon class, title and a label fragment to renderLink from the
 * link-with-menu template.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.CmfPath;

/**
 * A link to a service, with an optional dropdown menu.
 */
public class ServiceLinkImpl
  extends com.wellerix.server.web.common.include.LinkWithMenuImpl
  implements ServiceLink.Intf
{

  /**
   * Fills only the flags the caller never set: showInternalName becomes false, showIcon true and
   * makeLink true. It then lets LinkWithMenuImpl default its own options. It runs inside the
   * super(...) call, so the data is complete before any field below is read.
   */
  protected static ServiceLink.ImplData __jamon_setOptionalArguments(ServiceLink.ImplData p_implData)
  {
    if (!p_implData.getShowInternalName__IsNotDefault())
    {
      p_implData.setShowInternalName(false);
    }
    if (!p_implData.getShowIcon__IsNotDefault())
    {
      p_implData.setShowIcon(true);
    }
    if (!p_implData.getMakeLink__IsNotDefault())
    {
      p_implData.setMakeLink(true);
    }
    com.wellerix.server.web.common.include.LinkWithMenuImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ServiceLinkImpl(org.jamon.TemplateManager p_templateManager, ServiceLink.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    dataEventCategory = p_implData.getDataEventCategory();
    showInternalName = p_implData.getShowInternalName();
    showIcon = p_implData.getShowIcon();
    makeLink = p_implData.getMakeLink();
  }

  private final com.wellerix.cmf.model.DbService service;
  private final String dataEventCategory;
  private final boolean showInternalName;
  private final boolean showIcon;
  private final boolean makeLink;

  @Override
  protected void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Passed to renderLink still empty; no menu entries are added in this method.
    java.util.List<com.wellerix.server.web.common.menu.MenuItem> menuItems = com.google.common.collect.Lists.newArrayList();

    final String serviceName = service.getName();

    final String displayName = service.getDisplayName();
    // With showInternalName the label combines the internal name and the display name; otherwise
    // only the display name appears.
    final String text = showInternalName ? com.wellerix.server.web.common.Humanize.makeCombinedServiceName(serviceName, displayName) : displayName;
    java.lang.String title = displayName;

    /* Add service type to the title, unless it's already there. */
    String displayType = com.wellerix.server.web.common.Humanize.humanizeServiceType(service.getServiceType());
    // The check is case-insensitive. Display name "Main Store" with type "Storage" becomes
    // "Storage: Main Store", while "storage-main" already contains "storage" and stays as it is.
    if (!title.toLowerCase().contains(displayType.toLowerCase())) {
        title = displayType + ": " + title;
    }

  // Label fragment given to renderLink as its content. It reads the service field and the text
  // computed in the enclosing method.
  class __jamon__instanceOf__0__Fragment_renderLink__jamon__content extends org.jamon.AbstractTemplateImpl  implements Fragment_renderLink__jamon__content {

  public __jamon__instanceOf__0__Fragment_renderLink__jamon__content(org.jamon.TemplateManager p_manager)  {
    super(p_manager);
  }

  public org.jamon.Renderer makeRenderer()  {
    return new org.jamon.AbstractRenderer()
    {

      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        renderNoFlush(jamonWriter);
      }

    };
  }


  public  void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write(" <span data-service-name-for=\"");
    // The service name uses strict HTML escaping because it sits inside an attribute value. The
    // label text uses ordinary HTML escaping because it is element content.
    org.jamon.escaping.Escaping.STRICT_HTML
        .write(org.jamon.emit.StandardEmitter.valueOf(service.getName()), jamonWriter);
    jamonWriter.write("\">");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(text), jamonWriter);
    jamonWriter.write("</span>");
  }

  }

    // The data event is the service type followed by " Service Link Clicked". The icon class adds
    // a type-specific class next to serviceIcon, e.g. type X gives "serviceIcon XServiceIcon". The
    // dropdown flag takes renderLink's own default.
    __jamon_innerUnit__renderLink(jamonWriter,
                                  CmfPath.to(CmfPath.Type.DEFAULT, service),
                                  dataEventCategory,
                                  service.getServiceType() + " Service Link Clicked",
                                  "serviceIcon " + service.getServiceType().toString() + "ServiceIcon",
                                  title,
                                  makeLink,
                                  showIcon,
                                  menuItems,
                                  __jamon__get_Method_Opt_showDropdown_default(),
                                  new __jamon__instanceOf__0__Fragment_renderLink__jamon__content(getTemplateManager()));
    jamonWriter.write("\n");
  }




}
