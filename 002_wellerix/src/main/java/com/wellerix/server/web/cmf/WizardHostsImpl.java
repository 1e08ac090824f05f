/*
 * Writes the body of the host-discovery wizard step: a heading with the localized product name and
 * a host count, a localized tip, the shared `HostsTable` include built from the same handler and
 * list, and a POST form containing the default `WizardButtons`. Both arguments are read from
 * `ImplData` once, when the instance is built.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.server.web.cmf.include.HostsTable;
import com.wellerix.server.web.cmf.include.WizardButtons;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

import java.util.List;

public class WizardHostsImpl
  extends WizardBaseImpl implements WizardHosts.Intf
{

   private final HostHandler hostHandler;
   /**
    * The same list drives both the count in the heading and the rows in the table, so the two
    * always agree for a given render.
    */
   private final List<DbHost> hosts;

  protected static WizardHosts.ImplData __jamon_setOptionalArguments(WizardHosts.ImplData p_implData)
  {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public WizardHostsImpl(org.jamon.TemplateManager p_templateManager, WizardHosts.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    hostHandler = p_implData.getHostHandler();
    hosts = p_implData.getHosts();
  }
  
  @Override
  protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h1>");
    // The product name comes from a message key returned by `ProductState`, and the same lookup is
    // reused as the message parameter below.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t(ProductState.getNameId()) ), jamonWriter);
    jamonWriter.write(" has identified ");
    // The count is `hosts.size()`, so an empty list passes 0, and a null list throws
    // `NullPointerException` before the table is reached.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( Humanize.formatQuantity(hosts.size(), "host") ), jamonWriter);
    jamonWriter.write(".</h1>\n\n<p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizardHostsTip1", new Object[] { I18n.t(ProductState.getNameId()) }) ), jamonWriter);
    jamonWriter.write("</p>\n\n<div class=\"tableContainer\">\n    ");
       
      HostsTable hostsTable = new HostsTable(getTemplateManager());
    // Add links are turned off before rendering, and the table receives the very handler and list
    // this step was given.
    hostsTable.setAddLinks(false);
    hostsTable.renderNoFlush(jamonWriter, hostHandler, hosts);
    
    // The relative action "hosts" is resolved against the current page's URL.
    jamonWriter.write("\n</div>\n\n<form action=\"hosts\" method=POST>\n    ");
       
      WizardButtons wizardButtons
       = new WizardButtons(getTemplateManager());
    // Unlike the finish step, the buttons are left at their defaults.
    wizardButtons.renderNoFlush(jamonWriter);
    
    jamonWriter.write("\n</form>\n");
  }

}
