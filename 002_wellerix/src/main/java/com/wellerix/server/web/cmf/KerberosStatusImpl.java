/*
 * Renders the body of the security status page inside the KerberosBase layout. The body holds a
 * control bar whose buttons depend on the admin and tool-run flags, a global Inspector command,
 * and a script-driven table component. The constructor applies the tab-text default before the
 * parent chain runs, then copies the arguments into final fields that child_render_4 reads.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.inspector.Inspection;
import com.wellerix.server.web.cmf.config.CommonConfigOperation;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.cmf.include.GlobalCommand;
import com.wellerix.server.web.common.I18n;

@SuppressWarnings("all")
public class KerberosStatusImpl
  extends KerberosBaseImpl
  implements KerberosStatus.Intf
{
  public KerberosStatusImpl(org.jamon.TemplateManager p_templateManager, KerberosStatus.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    shr = p_implData.getShr();
    selectedTabText = p_implData.getSelectedTabText();
    hasAdminAuthority = p_implData.getHasAdminAuthority();
    isCertManagerToolRun = p_implData.getIsCertManagerToolRun();
  }
  
  private final com.wellerix.cmf.service.ServiceHandlerRegistry shr;
  private final String selectedTabText;
  private final boolean hasAdminAuthority;
  private final boolean isCertManagerToolRun;
  
  /**
   * The default is the label.status message. Setting it also marks the value as not default, so
   * KerberosBaseImpl's null default is skipped. Example: with no setSelectedTabText call the tab
   * reads the status label; an explicit null stays null.
   */
  protected static KerberosStatus.ImplData __jamon_setOptionalArguments(KerberosStatus.ImplData p_implData)
  {
    if (! p_implData.getSelectedTabText__IsNotDefault())
    {
      p_implData.setSelectedTabText(I18n.t("label.status"));
    }
    KerberosBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  protected void child_render_4(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Built before any output and handed to the table component at the end; the boolean is
    // autoboxed, so ImmutableMap.of never sees a null value.
    final java.util.Map<String, Object> parameters = com.google.common.collect.ImmutableMap.<String, Object>of("globalAutoTLSEnabled", isCertManagerToolRun);
    jamonWriter.write("<div class=\"table-controls\">\n  ");
    // Non-admins get only the Inspector command and the table. For admins, a tool run switches
    // from the enable link to an escaped completion message plus a rotate link; the
    // all-TLS-settings link is shown either way.
    if (hasAdminAuthority) {
      {
        jamonWriter.write("\n\n    ");
        if (isCertManagerToolRun) {
          {
            jamonWriter.write("\n    ");
            // The translated message is HTML-escaped before it is written.
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.wizard.completedAutoTLS")), jamonWriter);
            jamonWriter.write(" ");
            com.wellerix.server.web.common.include.ButtonLinkRenderer __jamon__var_495 = new com.wellerix.server.web.common.include.ButtonLinkRenderer(getTemplateManager());
            __jamon__var_495.renderNoFlush(jamonWriter, EntityLinkHelper.getRotateAutoTLSWizardLink());
            jamonWriter.write("\n    ");
          }
        } else {
          {
            jamonWriter.write("\n    ");
            com.wellerix.server.web.common.include.ButtonLinkRenderer __jamon__var_496 = new com.wellerix.server.web.common.include.ButtonLinkRenderer(getTemplateManager());
            __jamon__var_496.renderNoFlush(jamonWriter, EntityLinkHelper.getEnableAutoTLSWizardLink());
            jamonWriter.write("\n    ");
          }
        }
        jamonWriter.write("\n\n    ");
        com.wellerix.server.web.common.include.ButtonLinkRenderer __jamon__var_497 = new com.wellerix.server.web.common.include.ButtonLinkRenderer(getTemplateManager());
        // Both the link text and its URL come from the ALL_TLS_SETTINGS operation.
        __jamon__var_497.renderNoFlush(jamonWriter, new com.wellerix.server.web.common.Link(CommonConfigOperation.ALL_TLS_SETTINGS.getI18nName(), CmfPath.GenericConfig.buildUrlForAllConfig(CommonConfigOperation.ALL_TLS_SETTINGS)));
        jamonWriter.write("\n  ");
      }
    }
    jamonWriter.write("\n  ");
    GlobalCommand __jamon__var_498 = new GlobalCommand(getTemplateManager());
    // The security inspection's enum constant name is the command parameter, labelled with the
    // label.inspector.security message.
    __jamon__var_498.setParam(Inspection.Inspections.SECURITY.name());
    __jamon__var_498.setDisplayName(I18n.t("label.inspector.security"));
    __jamon__var_498.renderNoFlush(jamonWriter, "Inspector", shr);
    jamonWriter.write("\n</div>\n");
    // Loads the page script with the parameter map built at the top, so the script receives the
    // tool-run flag as globalAutoTLSEnabled.
    com.wellerix.server.web.cmf.SimpleKOComponent __jamon__var_499 = new com.wellerix.server.web.cmf.SimpleKOComponent(getTemplateManager());
    __jamon__var_499.setParameters(parameters);
    __jamon__var_499.setJsPath("cloudera/cmf/security/SecurityStatusPage");
    __jamon__var_499.renderNoFlush(jamonWriter, "securityStatusTable");
    jamonWriter.write("\n\n\n");
  }
}
