/*
 * Writes the HTML for the add-role-instances wizard page. The page contains a title, an upgrade
 * notice listing role types, a host and role table delegated to HostRoleSelector, and a bottom
 * toolbar with a POST form. It also holds a license dialog, a hidden help dialog and, for the MGMT
 * service type, a script linking that dialog to the form. The constructor copies every argument
 * from the proxy's ImplData into final fields, so child_render_3 works from the values present at
 * construction.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.cmf.include.HostRoleSelector;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class RoleInstancesAddImpl
  extends WizardBaseImpl
  implements RoleInstancesAdd.Intf
{

  /**
   * Applies defaults for optional arguments. This page declares none of its own, so it only
   * delegates to the base and returns the same object.
   */
  protected static RoleInstancesAdd.ImplData __jamon_setOptionalArguments(RoleInstancesAdd.ImplData p_implData)
  {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  private final DbService service;
  private final ServiceHandler serviceHandler;
  private final Collection<RoleHandler> roleHandlers;
  private final Collection<DbHost> hosts;
  private final HostHandler hostHandler;
  private final Set<String> roleTypeHostIds;
  private final Map<Long,Map<Boolean,List<String>>> hostsToExistingRoles;
  private final String errorMessage;
  private final boolean isUpgrade;

  public RoleInstancesAddImpl(TemplateManager p_templateManager, RoleInstancesAdd.ImplData p_implData)
  {
    // Defaults are applied inside the super call so the base constructor already receives
    // completed data; the fields below are then read from that same object.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    serviceHandler = p_implData.getServiceHandler();
    roleHandlers = p_implData.getRoleHandlers();
    hosts = p_implData.getHosts();
    hostHandler = p_implData.getHostHandler();
    roleTypeHostIds = p_implData.getRoleTypeHostIds();
    hostsToExistingRoles = p_implData.getHostsToExistingRoles();
    errorMessage = p_implData.getErrorMessage();
    isUpgrade = p_implData.getIsUpgrade();
  }

  /**
   * Escapes text into a string rather than into the page writer, so the result can be passed as a
   * message argument. For example, "a<b" comes back as "a&lt;b".
   */
  private static String htmlText(String text)
    throws IOException
  {
    StringWriter out = new StringWriter();
    Escaping.HTML.write(StandardEmitter.valueOf(text), out);
    return out.toString();
  }

  /**
   * Emits the page body in a single pass in document order, so moving a write moves that part of
   * the page. service is read unconditionally for its display name, path and type.
   */
  protected void child_render_3(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div class=\"Wizard container\">\n\n    <h1>");
      // The display name is substituted into the message first, and the whole resulting title is
      // then HTML-escaped.
      Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("message.addRoleInstances.title", service.getDisplayName()) ), jamonWriter);
      jamonWriter.write("</h1>\n    ");
      
        if (isUpgrade)
        {
          jamonWriter.write("\n        <div class=\"alert alert-standalone alert-info\">\n            ");
          // The display name is escaped by htmlText before substitution. The surrounding message
          // is written with Escaping.NONE, so its own markup is kept while the name still appears
          // as text.
          Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.addRoleInstances.upgrade", htmlText(service.getDisplayName())) ), jamonWriter);
          jamonWriter.write("\n            <ul>\n                ");
          
          // Writes one list item per role handler, labelled by humanizing the name of its role
          // type enum. With isUpgrade true, roleHandlers must be non-null.
          for (RoleHandler rh : roleHandlers)
          {
            jamonWriter.write("\n                    <li>");
            Escaping.HTML.write(StandardEmitter.valueOf(  Humanize.humanizeRoleType(rh.getRoleTypeEnum().name()) ), jamonWriter);
            jamonWriter.write("</li>\n                ");
            
          }
          jamonWriter.write("\n            </ul>\n        </div>\n    ");
          
        }
        
      jamonWriter.write("\n\n    <div class=\"tableContainer\" id=\"Main\">\n        ");
      
        // The nested selector shares this page's TemplateManager and has its JavaScript validation
        // switched off. It receives the same collections, map, service and errorMessage that this
        // page was given.
        HostRoleSelector hostRoleSelector = new HostRoleSelector(getTemplateManager());
        hostRoleSelector.setUseJSValidation(false);
        hostRoleSelector.renderNoFlush(
            jamonWriter,
            roleHandlers,
            hostHandler,
            hosts,
            hostsToExistingRoles,
            roleTypeHostIds,
            service,
            errorMessage,
            false);
        
      jamonWriter.write("\n    </div>\n</div>\n\n    <div id=\"bottomButtons\" class=\"toolbar\">\n        <div class=\"container\">\n            <div class=\"row-fluid\">\n                <div class=\"span6\">\n                    ");
      
                      // The back button is written only outside upgrade mode.
                      if (!isUpgrade)
                      {
                          
      jamonWriter.write("\n                        ");
      __jamon_innerUnit__renderBackButton(jamonWriter);
      jamonWriter.write("\n                    ");
      
                      }
                      
      jamonWriter.write("\n                </div>\n                <div class=\"span6 alignRight\">\n                    <form id=\"instanceSelectionForm\" action=\"");
      
      // The form posts to this service's ADD_INSTANCES path. STRICT_HTML escaping is used for the
      // values written inside quoted attributes.
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf( CmfPath.to(CmfPath.Type.ADD_INSTANCES, service)), jamonWriter);
      jamonWriter.write("\" method=POST>\n                        <input type=\"hidden\" name=\"isUpgrade\" value=\"");
      
      // Writes isUpgrade as the text "true" or "false", so the POST handler receives the same mode
      // this page was rendered in.
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf( isUpgrade), jamonWriter);
      jamonWriter.write("\" />\n                        <button class=\"btn btn-primary\" type=\"submit\" name=\"submit\" value=\"");
      Escaping.HTML.write(StandardEmitter.valueOf( "Continue" ), jamonWriter);
      jamonWriter.write("\">");
      Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.continue") ), jamonWriter);
      // The assignments field is written with an empty value, and nothing in this method sets it.
      jamonWriter.write("</button>\n                        <input type=\"hidden\" name=\"assignments\" value=\"\" />\n                    </form>\n                </div>\n            </div>\n        </div>\n    </div>\n</div>\n\n<div id=\"navigatorLicenseDialog\" class=\"modal hide\">\n  <div class=\"modal-header\">\n    <button type=\"button\" class=\"close\" data-dismiss=\"modal\" aria-hidden=\"true\">&times;</button>\n    <h3>");
      Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.licenseNotice") ), jamonWriter);
      jamonWriter.write("</h3>\n  </div>\n  <div class=\"modal-body\">\n    <p>");
      // The license and help messages are written with Escaping.NONE, so their translated text is
      // emitted as markup.
      Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.package.license.navigator") ), jamonWriter);
      jamonWriter.write("</p>\n  </div>\n  <div class=\"modal-footer\">\n    <a href=\"#\" class=\"accept-agreement btn btn-primary\" data-disable-after-click-once=\"true\">");
      Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.accept") ), jamonWriter);
      jamonWriter.write("</a>\n    <a href=\"#\" data-dismiss=\"modal\" class=\"btn\">");
      Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.cancel") ), jamonWriter);
      jamonWriter.write("</a>\n  </div>\n</div>\n\n<div class=\"hidden\">\n    <div id=\"helpDialog\" class=\"HelpDialog\">\n        <div class=\"HelpDialogContents\">\n            <p>");
      Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.help.addRoleInstances.desc") ), jamonWriter);
      jamonWriter.write("</p>\n            <p>");
      Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.help.addRoleInstances.desc.enterprise") ), jamonWriter);
      jamonWriter.write("</p>\n            <p>");
      Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.help.addRoleInstances.desc2") ), jamonWriter);
      jamonWriter.write("</p>\n\n            ");
      __jamon_innerUnit__wizardHelpBoilerplate(jamonWriter);
      jamonWriter.write("\n\n        </div>\n    </div>\n</div>\n\n");
      
        // The script that binds the license dialog to the form is written only for the MGMT
        // service type. For every other service the dialog markup is still written but not wired
        // up here.
        if (service.getServiceType().equals("MGMT"))
        {
          jamonWriter.write("\n<script type=\"text/javascript\">\n  require(['cloudera/common/LicenseAgreement'], function(LicenseAgreement) {\n    $(function() {\n      var licenseAgreement = new LicenseAgreement({\n        form: '#instanceSelectionForm',\n        dialog: '#navigatorLicenseDialog',\n        radioName: 'NAVIGATOR'\n      });\n    });\n  });\n</script>\n");
          
        }
        
      jamonWriter.write("\n");

  }

}
