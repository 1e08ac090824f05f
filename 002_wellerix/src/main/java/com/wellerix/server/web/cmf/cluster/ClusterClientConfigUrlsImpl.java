/*
 * Writes the client-configuration dialog: a three-column table of name, type and URL, plus a
 * title, with the surrounding modal markup coming from the base implementation. The constructor
 * fills in dialog defaults and copies the services from the proxy's data, and the render methods
 * then read that field.
 */
package com.wellerix.server.web.cmf.cluster;

import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.ControllerUtils;
import com.wellerix.server.web.cmf.include.ServiceLink;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

import java.io.Writer;
import java.util.Collection;

import org.jamon.escaping.Escaping;

public class ClusterClientConfigUrlsImpl
  extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements ClusterClientConfigUrls.Intf
{

  @Override
  protected void child_render_1(final Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<table class=\"table table-striped\">\n    <thead>\n    <tr>\n        <th><div>");
    Escaping.HTML.write(    org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.name") ), jamonWriter);
    jamonWriter.write("</div></th>\n        <th><div>");
    Escaping.HTML.write(    org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.type") ), jamonWriter);
    jamonWriter.write("</div></th>\n        <th><div>");
    Escaping.HTML.write(    org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.url") ), jamonWriter);
    jamonWriter.write("</div></th>\n    </tr>\n    </thead>\n    <tbody id=\"clientConfigUrlsTableBody\">\n    ");
    // services must not be null, since isEmpty is called on it directly. An empty collection gets
    // one placeholder row whose two blank cells keep the three-column layout; the loop below then
    // writes nothing.
    if ( services.isEmpty() ) {
      jamonWriter.write("\n        <tr>\n            <td>");
      Escaping.HTML.write(    org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.noServicesConfigured") ), jamonWriter);
      jamonWriter.write("</td>\n            <td></td>\n            <td></td>\n        </tr>\n    ");
    }
    // end if
    jamonWriter.write("\n    ");
    // One row per service, in the collection's iteration order; each row reads the DbService held
    // by its helper.
    for (ControllerUtils.ServiceTableHelper serviceTableHelper : services) {
      jamonWriter.write("\n    ");
      com.wellerix.cmf.model.DbService service = serviceTableHelper.service;
      jamonWriter.write("<tr class=\"service\">\n            <td>");
      // A fresh ServiceLink proxy per row, built on the same template manager, fills the Name cell
      // for this service.
      ServiceLink serviceLink = new ServiceLink(getTemplateManager());
      serviceLink.renderNoFlush(jamonWriter, service, "Cluster Client Config Urls");
      jamonWriter.write("</td>\n            <td>");
      Escaping.HTML.write(    org.jamon.emit.StandardEmitter.valueOf(  Humanize.humanizeServiceType(service.getServiceType()) ), jamonWriter);
      jamonWriter.write("</td>\n            <td><i aria-hidden=\"true\" class=\"fa fa-download\"></i> <a href=\"");
      // The same client-config path is written twice: STRICT_HTML for the href attribute value and
      // plain HTML escaping for the visible link text.
      Escaping.STRICT_HTML.write(    org.jamon.emit.StandardEmitter.valueOf(  CmfPath.to(CmfPath.Type.CLIENT_CONFIG, service) ), jamonWriter);
      jamonWriter.write("\">");
      Escaping.HTML.write(    org.jamon.emit.StandardEmitter.valueOf(  CmfPath.to(CmfPath.Type.CLIENT_CONFIG, service) ), jamonWriter);
      jamonWriter.write("</a></td>\n        </tr>\n    ");
    } // end for
    jamonWriter.write("\n    </tbody>\n</table>\n");
  } // end child_render_1(Writer)

  @Override
  protected void __jamon_innerUnit__title(final Writer jamonWriter)
    throws java.io.IOException
  {
    Escaping.HTML.write(    org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.clientConfigUrls") ), jamonWriter);
     jamonWriter.write("\n");
  } // end __jamon_innerUnit__title(Writer)

  private final String id;
  private final Collection<ControllerUtils.ServiceTableHelper> services;
  protected static ClusterClientConfigUrls.ImplData __jamon_setOptionalArguments(ClusterClientConfigUrls.ImplData p_implData)
  {
    // Defaults the dialog id to clientConfigUrls only when the caller left it unset, then lets the
    // base class apply its own defaults.
    if (! p_implData.getId__IsNotDefault())
    {
      p_implData.setId("clientConfigUrls");
    }
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ClusterClientConfigUrlsImpl(org.jamon.TemplateManager p_templateManager, ClusterClientConfigUrls.ImplData p_implData)
  {
    // Defaults are applied inside the super call so the base constructor already sees them;
    // services is read only afterwards.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    services = p_implData.getServices();
  }
}
