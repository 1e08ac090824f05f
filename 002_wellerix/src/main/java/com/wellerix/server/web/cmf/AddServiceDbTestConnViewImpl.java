/*
 * Writes the body of the add-service database connection test page: a POST form to autoconfig that
 * embeds the shared DbTestConnView. The form carries the wizard's earlier values forward as hidden
 * inputs, then places the back button and the DbTestConnButtons fragment in a toolbar, followed by
 * a hidden help dialog. The constructor copies every argument from the proxy's ImplData into final
 * fields. child_render_3 then reads only those fields, while the WizardBaseImpl parent produces
 * the surrounding page.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.server.web.cmf.include.DbTestConnButtons;
import com.wellerix.server.web.cmf.include.DbTestConnView;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

public class AddServiceDbTestConnViewImpl
  extends com.wellerix.server.web.cmf.WizardBaseImpl
  implements com.wellerix.server.web.cmf.AddServiceDbTestConnView.Intf
{

  /**
   * This page declares no optional arguments of its own, so it only hands the holder to the
   * parent's version, which handles the inherited optional ones, and returns the same holder.
   */
  protected static com.wellerix.server.web.cmf.AddServiceDbTestConnView.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.AddServiceDbTestConnView.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public AddServiceDbTestConnViewImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.AddServiceDbTestConnView.ImplData p_implData) {
    // The holder passes through the optional-argument step inside the super call, before the
    // parent sees it. The copies below are taken once, so later changes to the holder do not reach
    // this instance.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    configLocator2DbTestConnInfo = p_implData.getConfigLocator2DbTestConnInfo();
    useEmbeddedDb = p_implData.getUseEmbeddedDb();
    clusterId = p_implData.getClusterId();
    serviceType = p_implData.getServiceType();
    serviceVersion = p_implData.getServiceVersion();
    dependencies = p_implData.getDependencies();
    roleTypeHostIds = p_implData.getRoleTypeHostIds();
    configLocator2DbTypes = p_implData.getConfigLocator2DbTypes();
  }

  private final Map<ConfigLocator,DbTestConnInfo> configLocator2DbTestConnInfo;
  private final boolean useEmbeddedDb;
  private final long clusterId;
  private final String serviceType;
  private final Long serviceVersion;
  private final String dependencies;
  private final List<String> roleTypeHostIds;
  private final Multimap<ConfigLocator,DbType> configLocator2DbTypes;
  /**
   * Supplies this page's content through the hook WizardBaseImpl declares. Output order follows
   * the calls, so moving a write moves that piece in the HTML.
   */
  @Override
  protected void child_render_3(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<form action=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( "autoconfig" ), jamonWriter);
    jamonWriter.write("\" method=\"POST\" class=\"form-horizontal\" id=\"mainForm\">\n\n    ");
    // The nested view gets only the connection-info map, the embedded-database flag and the type
    // multimap; the remaining arguments go into hidden inputs.
    DbTestConnView dbTestConnView = new DbTestConnView(getTemplateManager());
    dbTestConnView.renderNoFlush(jamonWriter, configLocator2DbTestConnInfo, useEmbeddedDb, configLocator2DbTypes);
    // The hidden inputs send the earlier wizard values back with the POST, so the autoconfig
    // request receives them again.
    jamonWriter.write("\n\n    <input type=\"hidden\" name=\"serviceType\" value=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( serviceType ), jamonWriter);
    jamonWriter.write("\" />\n    <input type=\"hidden\" name=\"serviceVersion\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( serviceVersion ), jamonWriter);
    jamonWriter.write("\">\n    <input type=\"hidden\" name=\"clusterId\" value=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( clusterId ), jamonWriter);
    jamonWriter.write("\">\n    <input type=\"hidden\" name=\"dependencies\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( dependencies ), jamonWriter);
    jamonWriter.write("\">\n\n    ");
    // A null list writes no assignment inputs. Otherwise one input named assignments is written
    // per entry, in list order; two ids, for example, give two inputs with the same name.
    if ( roleTypeHostIds != null )
    {
      jamonWriter.write("\n        ");
      for (String roleTypeHostId : roleTypeHostIds) {
        jamonWriter.write("\n            <input type=\"hidden\" name=\"assignments\" value=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( roleTypeHostId ), jamonWriter);
        jamonWriter.write("\">\n        ");
      }
      jamonWriter.write("\n    ");
    }
    jamonWriter.write("\n\n    <div id=\"bottomButtons\" class=\"toolbar\">\n        <div class=\"container\">\n            <div class=\"row-fluid\">\n                <div class=\"span6\">\n                    ");
    // Inherited fragment listed among the template's methods, placed in the left half of the
    // toolbar.
    __jamon_innerUnit__renderBackButton(jamonWriter);
    jamonWriter.write("\n                </div>\n                <div class=\"span6 alignRight\">\n                    ");
    DbTestConnButtons dbTestConnButtons = new DbTestConnButtons(getTemplateManager());
    dbTestConnButtons.renderNoFlush(jamonWriter);
    jamonWriter.write("\n                </div>\n            </div>\n        </div>\n    </div>\n</form>\n\n<div class=\"hidden\">\n    <div id=\"helpDialog\" class=\"HelpDialog\">\n        <div class=\"HelpDialogContents\">\n            <p>");
    // Translated help text is written with no escaping, so any markup inside a message reaches the
    // page as it is. The five keys appear in this fixed order.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.dbConectionSetupHelp1") ), jamonWriter);
    jamonWriter.write("</p>\n            <p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.dbConectionSetupHelp2") ), jamonWriter);
    jamonWriter.write("</p>\n            <p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.dbConectionSetupHelp3") ), jamonWriter);
    jamonWriter.write("</p>\n            <p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.dbConectionSetupHelp4") ), jamonWriter);
    jamonWriter.write("</p>\n            <p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.dbConectionSetupHelp5") ), jamonWriter);
    jamonWriter.write("</p>\n            ");
    // Adds the inherited wizardHelpBoilerplate fragment after the five help paragraphs, inside the
    // same dialog.
    __jamon_innerUnit__wizardHelpBoilerplate(jamonWriter);
    jamonWriter.write("\n        </div>\n    </div>\n</div>\n\n");
  }

}
