/*
 * Renders the role config group page body: a heading with the group's display name, followed by
 * the shared GenericConfigAndFilters include. The include is set up with the service, the required
 * authorities and a default update message. The constructor applies defaults first, then copies
 * the arguments it needs into final fields.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.I18n;

public class RoleConfigGroupConfig2Impl
  extends ServiceBaseImpl
  implements RoleConfigGroupConfig2.Intf
{
  /**
   * Sets unset selectedPathType to CONFIG and unset requiredAuthorities to null, then lets
   * ServiceBaseImpl fill its own defaults. It returns the same ImplData for use inside super(...).
   */
  protected static RoleConfigGroupConfig2.ImplData __jamon_setOptionalArguments(RoleConfigGroupConfig2.ImplData p_implData)
  {
    if(!p_implData.getSelectedPathType__IsNotDefault()) {
      p_implData.setSelectedPathType(CmfPath.Type.CONFIG);
    }
    if(!p_implData.getRequiredAuthorities__IsNotDefault()) {
      p_implData.setRequiredAuthorities(null);
    }
    ServiceBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public RoleConfigGroupConfig2Impl(org.jamon.TemplateManager p_templateManager, RoleConfigGroupConfig2.ImplData p_implData)
  {
    // The defaults must be applied before the base constructor reads the ImplData, which is why
    // the static call sits inside super(...).
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    selectedPathType = p_implData.getSelectedPathType();
    group = p_implData.getGroup();
    metadataJsonUrl = p_implData.getMetadataJsonUrl();
    userSettings = p_implData.getUserSettings();
    requiredAuthorities = p_implData.getRequiredAuthorities();
  }
  
  private final DbService service;
  private final CmfPath.Type selectedPathType;
  private final DbRoleConfigGroup group;
  private final String metadataJsonUrl;
  private final java.util.Map<String, String> userSettings;
  private final java.util.Set<String> requiredAuthorities;
  @Override protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h2>");
    // HTML escaping makes a display name containing < or & show literally instead of becoming
    // markup.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( group.getDisplayName() ), jamonWriter);
    jamonWriter.write("</h2>\n");
    {
      com.wellerix.server.web.cmf.include.GenericConfigAndFilters genericConfigAndFilters = null;
      // A new include proxy is built for each render. Its optional values must be set before
      // renderNoFlush, which takes the metadata URL and user settings as its required arguments. A
      // null requiredAuthorities is passed on as it is.
      genericConfigAndFilters = new com.wellerix.server.web.cmf.include.GenericConfigAndFilters(getTemplateManager());
      genericConfigAndFilters.setService(service);
      genericConfigAndFilters.setRequiredAuthorities(requiredAuthorities);
      genericConfigAndFilters.setDefaultUpdateMessage(I18n.t("message.configRevision.serviceAndRoleType"));
      genericConfigAndFilters.renderNoFlush(jamonWriter,metadataJsonUrl,userSettings);
      jamonWriter.write("\n");
    }
  }
  
}
