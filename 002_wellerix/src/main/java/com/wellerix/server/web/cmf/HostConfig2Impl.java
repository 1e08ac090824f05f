/*
 * Implementation of the host configuration template: the constructor fills defaults for any
 * optional argument the caller did not set, then copies the values into final fields. Its child
 * section renders the generic configuration-and-filters include in host mode, passing the page's
 * authorities, metadata URL and user settings through.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.server.web.cmf.include.GenericConfigAndFilters;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.Set;

import org.jamon.TemplateManager;

public class HostConfig2Impl
  extends HostBaseImpl
  implements HostConfig2.Intf
{
  private final DbHost host;
  private final CmfPath.Type selectedPathType;
  private final String selectedAppTab;
  private final String metadataJsonUrl;
  private final Map<String,String> userSettings;
  private final Set<String> requiredAuthorities;
  
  /**
   * Runs before the superclass constructor sees the data. Unset values get defaults: path type
   * CONFIG, app tab "config" and null authorities. The HostBase defaults are applied afterwards.
   */
  protected static HostConfig2.ImplData __jamon_setOptionalArguments(HostConfig2.ImplData p_implData) {
    if (!p_implData.getSelectedPathType__IsNotDefault()) {
      p_implData.setSelectedPathType(CmfPath.Type.CONFIG);
    }
    if (!p_implData.getSelectedAppTab__IsNotDefault()) {
      p_implData.setSelectedAppTab("config");
    }
    if (!p_implData.getRequiredAuthorities__IsNotDefault()) {
      p_implData.setRequiredAuthorities(null);
    }
    HostBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  /**
   * Applies the defaults inside the super call so that both the parent and the field copies below
   * see the completed ImplData.
   */
  public HostConfig2Impl(TemplateManager p_templateManager, HostConfig2.ImplData p_implData) { super(p_templateManager, 
      __jamon_setOptionalArguments(p_implData));
    host = p_implData.getHost();
    selectedPathType = p_implData.getSelectedPathType();
    selectedAppTab = p_implData.getSelectedAppTab();
    metadataJsonUrl = p_implData.getMetadataJsonUrl();
    userSettings = p_implData.getUserSettings();
    requiredAuthorities = p_implData.getRequiredAuthorities();
  }
  
  /**
   * Child body hook called by the HostBase layout; writes the configuration editor with its
   * host-config flag on and a localized default message for configuration revisions.
   */
  protected void child_render_4(Writer jamonWriter) throws IOException
  {
    GenericConfigAndFilters __jamon__var_515 = new GenericConfigAndFilters(getTemplateManager());
    __jamon__var_515.setRequiredAuthorities(requiredAuthorities);
    __jamon__var_515.setDefaultUpdateMessage(I18n.t("message.configRevision.host"));
    __jamon__var_515.setIsHostConfig(true);
    __jamon__var_515.renderNoFlush(jamonWriter, metadataJsonUrl, userSettings);
    jamonWriter.write("\n");
  }
}
