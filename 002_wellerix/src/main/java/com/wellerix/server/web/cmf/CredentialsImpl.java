/*
 * Renders the body of the Kerberos credentials page. It writes a toolbar with two global commands
 * and two links to the Kerberos wizard, then an alert box when a validation state was given,
 * listing any roles in a bad state. Finally it hands a parameter map to a SimpleKOComponent that
 * loads the client-side credentials table. Defaults for the optional arguments are filled in
 * before the parent constructor runs, and the fields copied in the constructor are what
 * child_render_4 reads.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.inspector.Inspection;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.server.web.cmf.include.GlobalCommand;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Set;

public class CredentialsImpl
  extends com.wellerix.server.web.cmf.KerberosBaseImpl
  implements Credentials.Intf
{

  private final ServiceHandlerRegistry shr;
  private final String selectedTabText;
  private final Map<String,String> userSettings;
  private final String credentialsJsonUrl;
  private final Set<DbRole> badStateRoles;
  private final String message;
  private final Link generateLink;
  private final Validation.ValidationState state;
  private final boolean adKdcType;

  /**
   * The selected tab defaults to the localized Kerberos credentials label; message, link and state
   * default to null. These run before the parent's defaults, so the tab label set here is in place
   * before the parent fills the rest.
   */
  protected static Credentials.ImplData __jamon_setOptionalArguments(Credentials.ImplData p_implData)
  {
    if(!p_implData.getSelectedTabText__IsNotDefault())
    {
      p_implData.setSelectedTabText(I18n.t("label.kerberosCredentials"));
    }
    if(!p_implData.getMessage__IsNotDefault())
    {
      p_implData.setMessage(null);
    }
    if(!p_implData.getGenerateLink__IsNotDefault())
    {
      p_implData.setGenerateLink(null);
    }
    if(!p_implData.getState__IsNotDefault())
    {
      p_implData.setState(null);
    }
    if(!p_implData.getAdKdcType__IsNotDefault())
    {
      // By default the form posts to the plain credentials action; a caller must explicitly
      // pass true to use the AD regenerate-confirm action.
      p_implData.setAdKdcType(false);
    }
    com.wellerix.server.web.cmf.KerberosBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public CredentialsImpl(org.jamon.TemplateManager p_templateManager, Credentials.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    shr = p_implData.getShr();
    selectedTabText = p_implData.getSelectedTabText();
    userSettings = p_implData.getUserSettings();
    credentialsJsonUrl = p_implData.getCredentialsJsonUrl();
    badStateRoles = p_implData.getBadStateRoles();
    message = p_implData.getMessage();
    generateLink = p_implData.getGenerateLink();
    state = p_implData.getState();
    adKdcType = p_implData.getAdKdcType();
  }

  /**
   * Fills the page's content area, reading the saved table settings for the current user and the
   * form action before writing any markup.
   */
  protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    final String settingsKey = UserSettingsEnum.SCM_CREDENTIALS_FILTER_TABLE.toString();
    // Null when the user has no saved filter settings for the credentials table; it is replaced by
    // "{}" below.
    final String settingsJson = userSettings.get(settingsKey);
    // For example, adKdcType true gives "/cmf/cluster/regenerateAdConfirm", and false gives
    // "/cmf/cluster/credentials".
    final String formAction =
        "/cmf/" + (adKdcType ? "cluster/regenerateAdConfirm" : "cluster/credentials");
    // Guava's ImmutableMap.of throws on a null value, so credentialsJsonUrl must not be null;
    // settingsJson is guarded with "{}" for the same reason.
    final Map<String, Object> parameters = ImmutableMap.<String, Object>of(
      "settingsKey", settingsKey,
      "settingsJson", settingsJson != null ? settingsJson : "{}",
      "formAction", formAction,
      "credentialsJsonUrl", credentialsJsonUrl,
      "adKdcType", adKdcType
    );

    jamonWriter.write("<div class=\"table-controls\">\n  ");
    // Separate GlobalCommand instances are used because the second one carries its own parameter
    // and display name.
    GlobalCommand generateCredentialsCommand = new GlobalCommand(getTemplateManager());
    generateCredentialsCommand.renderNoFlush(jamonWriter, "GenerateCredentials", shr);
    jamonWriter.write("\n  ");
    GlobalCommand inspectorCommand = new GlobalCommand(getTemplateManager());
    // Runs the Inspector command with the name of the SECURITY inspection as its parameter.
    inspectorCommand.setParam(Inspection.Inspections.SECURITY.name());
    inspectorCommand.setDisplayName(I18n.t("label.inspector.security"));
    inspectorCommand.renderNoFlush(jamonWriter, "Inspector", shr);
    jamonWriter.write("\n  <a class=\"btn btn-default\" href=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( "/cmf/kerberos/wizard" ), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.setupKDC") ), jamonWriter);
    jamonWriter.write("</a>\n  <a class=\"btn btn-default\" href=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( "/cmf/kerberos/wizard?doImportOnly=true" ), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.enterAdminCredentials") ), jamonWriter);
    jamonWriter.write("</a>\n</div>\n\n");
     // The whole alert is written only when a state was given. Its CSS class is the state's text
     // in lower case, so a state whose toString is WARNING adds the class "warning".
     if (state != null) { 
    jamonWriter.write("\n<div class=\"alert alert-info alert-with-icon ");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( state.toString().toLowerCase() ), jamonWriter);
    jamonWriter.write("\">\n    <a href=\"#\" class=\"heading\">\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( message ), jamonWriter);
    jamonWriter.write("\n        ");
     if (generateLink != null) { 
    jamonWriter.write("\n          <a href=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( generateLink.getUrl() ), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( generateLink.getText() ), jamonWriter);
    jamonWriter.write("</a>\n        ");
     } 
    jamonWriter.write("\n        ");
     // A null or empty set writes no list at all.
     if (badStateRoles != null && !badStateRoles.isEmpty()) { 
    jamonWriter.write("\n          <ul>\n            ");
     for (DbRole r : badStateRoles) { 
    jamonWriter.write("\n              <li>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( r.getDisplayName() ), jamonWriter);
    jamonWriter.write("</li>\n            ");
     } 
    jamonWriter.write("\n          </ul>\n        ");
     } 
    jamonWriter.write("\n    </a>\n</div>\n");
     } 
    jamonWriter.write("\n\n");
    // Passes the parameter map to the client-side CredentialsPage module, rendered under the name
    // "credentialsTable".
    com.wellerix.server.web.cmf.SimpleKOComponent simpleKOComponent = new com.wellerix.server.web.cmf.SimpleKOComponent(getTemplateManager());
    simpleKOComponent.setParameters(parameters);
    simpleKOComponent.setJsPath("cloudera/cmf/credentials/CredentialsPage");
    simpleKOComponent.renderNoFlush(jamonWriter, "credentialsTable");
    jamonWriter.write("\n");
  }

}
