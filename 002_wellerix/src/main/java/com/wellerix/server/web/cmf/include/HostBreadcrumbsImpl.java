/*
 * Builds the breadcrumb trail for a host page and hands it, with the time-control model, to the
 * BreadcrumbsAndTimeControl include. The trail begins with an all-hosts link. A link to the host's
 * status page follows unless the page is already the status or default view, and then come the
 * caller's extra breadcrumbs.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.TimeControlModel;
import com.google.common.collect.Lists;

import java.util.List;

public class HostBreadcrumbsImpl extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.include.HostBreadcrumbs.Intf
{
  /**
   * This template has no optional arguments, so the data passes through unchanged.
   */
  protected static HostBreadcrumbs.ImplData __jamon_setOptionalArguments(HostBreadcrumbs.ImplData p_implData)
  {
    return p_implData;
  }
  
  public HostBreadcrumbsImpl(org.jamon.TemplateManager p_templateManager, HostBreadcrumbs.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    host = p_implData.getHost();
    selectedPathType = p_implData.getSelectedPathType();
    timeControlModel = p_implData.getTimeControlModel();
    breadcrumbs = p_implData.getBreadcrumbs();
  }
  
  private final DbHost host;
  private final CmfPath.Type selectedPathType;
  private final TimeControlModel timeControlModel;
  private final List<Link> breadcrumbs;
  
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Initialize breadcrumbs
    List<Link> allBreadcrumbs = Lists.newLinkedList();
    Link allHosts = new Link(I18n.t("label.allHosts"),
        CmfPath.pathsForHardwareHosts.get(CmfPath.Type.STATUS));
    allBreadcrumbs.add(allHosts);
    // For STATUS or DEFAULT, the trail is just the all-hosts link plus any extras; any other type
    // inserts a link to the host's status page. host is read only in this branch, so a null host
    // is tolerated only for STATUS and DEFAULT.
    if (selectedPathType != CmfPath.Type.STATUS &&
        selectedPathType != CmfPath.Type.DEFAULT) {
      Link hostLink = new Link(I18n.t("label.hostAndName", host.getDisplayName()),
          CmfPath.to(CmfPath.Type.STATUS, host));
      allBreadcrumbs.add(hostLink);
    }
    // A null breadcrumbs list is treated as empty, leaving only the links built above.
    if (breadcrumbs != null) {
      allBreadcrumbs.addAll(breadcrumbs);
    }
    // The nested include uses the same template manager and writes into the same writer without
    // flushing.
    com.wellerix.server.web.common.include.BreadcrumbsAndTimeControl __jamon__var_134 = new com.wellerix.server.web.common.include.BreadcrumbsAndTimeControl(getTemplateManager());
    __jamon__var_134.renderNoFlush(jamonWriter, allBreadcrumbs, timeControlModel);
    jamonWriter.write(
      "\n");
  }


}
