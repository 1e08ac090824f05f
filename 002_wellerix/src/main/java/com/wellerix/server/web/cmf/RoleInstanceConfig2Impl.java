/*
 * Renders the body of the role instance configuration page. Before construction it fills defaults
 * for every optional argument the caller did not set, then lets the base implementation apply its
 * own. Rendering always emits a generic configuration-and-filters component. When the peerless
 * flag is set, it also emits a dialog that offers a switch to service-level configuration.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.server.web.cmf.include.GenericConfigAndFilters;
import com.wellerix.server.web.cmf.include.SwitchToServiceConfigDialog;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.Set;

import org.jamon.TemplateManager;

public class RoleInstanceConfig2Impl extends RoleInstanceBaseImpl implements RoleInstanceConfig2.Intf
{

  /**
   * Defaults, each applied only when no setter ran: selectedPathType CONFIG, searchQuery "",
   * peerless false, requiredAuthorities null, and title the translation of "label.configuration".
   * For example, a caller that only calls setPeerless(true) gets the translated title, an empty
   * search query and the switch dialog. These are set before delegating to RoleInstanceBaseImpl.
   */
  protected static RoleInstanceConfig2.ImplData __jamon_setOptionalArguments(RoleInstanceConfig2.ImplData p_implData)
  {
    if (!p_implData.getSelectedPathType__IsNotDefault())
    {
      p_implData.setSelectedPathType(CmfPath.Type.CONFIG);
    }
    if (!p_implData.getSearchQuery__IsNotDefault())
    {
      p_implData.setSearchQuery("");
    }
    if (!p_implData.getPeerless__IsNotDefault())
    {
      p_implData.setPeerless(false);
    }
    if (!p_implData.getRequiredAuthorities__IsNotDefault())
    {
      p_implData.setRequiredAuthorities(null);
    }
    if (!p_implData.getTitle__IsNotDefault())
    {
      p_implData.setTitle(I18n.t("label.configuration"));
    }
    RoleInstanceBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  private final DbRole role;
  private final CmfPath.Type selectedPathType;
  private final String metadataJsonUrl;
  private final Map<String,String> userSettings;
  private final String searchQuery;
  private final boolean peerless;
  private final Set<String> requiredAuthorities;
  private final String title;
  public RoleInstanceConfig2Impl(TemplateManager p_templateManager, RoleInstanceConfig2.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    role = p_implData.getRole();
    selectedPathType = p_implData.getSelectedPathType();
    metadataJsonUrl = p_implData.getMetadataJsonUrl();
    userSettings = p_implData.getUserSettings();
    searchQuery = p_implData.getSearchQuery();
    peerless = p_implData.getPeerless();
    requiredAuthorities = p_implData.getRequiredAuthorities();
    title = p_implData.getTitle();
  }

  /**
   * Fills the page's content hook. The configuration component receives the required authorities,
   * a translated default update message and the title, and is then rendered with the metadata URL
   * and user settings.
   */
  @Override
  protected void child_render_4(Writer jamonWriter)
    throws IOException
  {
    GenericConfigAndFilters configAndFilters = new GenericConfigAndFilters(getTemplateManager());
    configAndFilters.setRequiredAuthorities(requiredAuthorities);
    configAndFilters.setDefaultUpdateMessage(I18n.t("message.configRevision.role"));
    configAndFilters.setTitle(title);
    configAndFilters.renderNoFlush(jamonWriter,  metadataJsonUrl,  userSettings );
    jamonWriter.write("\n\n");
    // searchQuery is used only by the switch dialog, so it has no effect when peerless is false.
    if ( peerless )
    {
      jamonWriter.write("\n");
      SwitchToServiceConfigDialog switchDialog = new SwitchToServiceConfigDialog(getTemplateManager());
      switchDialog.renderNoFlush(jamonWriter,  role,  searchQuery );
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n");
  }

}
