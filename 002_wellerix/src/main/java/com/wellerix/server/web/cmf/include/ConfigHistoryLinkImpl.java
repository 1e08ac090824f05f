/*
 * Renders the History and Rollback link for a configuration page, and only when the FeatureManager
 * reports the CONFIG_HISTORY feature. The target is chosen in order. A non-null service links to
 * that service's revision path; otherwise the host flag links to the hosts revision URL; otherwise
 * the SCM flag links to the settings revision URL. With none of these set, only whitespace is
 * written. Optional arguments are defaulted before the constructor copies them into final fields,
 * and whether the label appears depends on the current user's authorities.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.Set;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ConfigHistoryLinkImpl
  extends AbstractTemplateImpl
  implements ConfigHistoryLink.Intf
{
  
  /**
   * Fills each optional argument the caller never set: required authorities become null and both
   * flags become false, so an omitted flag can never select a link branch.
   */
  protected static ConfigHistoryLink.ImplData __jamon_setOptionalArguments(ConfigHistoryLink.ImplData p_implData)
  {
    if(!p_implData.getRequiredAuthorities__IsNotDefault())
    {
      p_implData.setRequiredAuthorities(null);
    }
    if(!p_implData.getIsHostConfig__IsNotDefault())
    {
      p_implData.setIsHostConfig(false);
    }
    if(!p_implData.getIsScmConfig__IsNotDefault())
    {
      p_implData.setIsScmConfig(false);
    }
    return p_implData;
  }

  public ConfigHistoryLinkImpl(TemplateManager p_templateManager, ConfigHistoryLink.ImplData p_implData)
  {
    // Defaults are applied inside the super call so that the getters read below already return
    // them.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    requiredAuthorities = p_implData.getRequiredAuthorities();
    isHostConfig = p_implData.getIsHostConfig();
    isScmConfig = p_implData.getIsScmConfig();
  }
  
  private final DbService service;
  private final Set<String> requiredAuthorities;
  private final boolean isHostConfig;
  private final boolean isScmConfig;

  @Override public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    FeatureManager fm = AppContext.getBeanByClass(FeatureManager.class);
    // When the feature is off, only the trailing newline is written.
    if(fm.hasFeature(ProductState.Feature.CONFIG_HISTORY))
    {
      jamonWriter.write("\n");
      // A service takes precedence over both flags, so isHostConfig and isScmConfig are consulted
      // only when service is null.
      if (service != null) {
        jamonWriter.write("\n    <a class=\"btn btn-link btn-sm\" data-event-category=\"Configuration Buttons\" data-event=\"History and Rollback Clicked\" href=\"");
        Escaping.STRICT_HTML.write(
          StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.CONFIG_REVISIONS, service)),
          jamonWriter);
        jamonWriter.write("\">");
        // The anchor and its href are written in every case; only the translated label depends on
        // the user holding one of requiredAuthorities for this service.
        if (CurrentUser.hasAnyAuthorityForService(service, requiredAuthorities)) {
          Escaping.HTML.write(
            StandardEmitter.valueOf(I18n.t("label.historyAndRollback")),
            jamonWriter);
        }
        jamonWriter.write("</a>\n");
      } else {
        if (isHostConfig) {
          jamonWriter.write("\n    <a class=\"btn btn-link btn-sm\" data-event-category=\"Configuration Buttons\" data-event=\"History and Rollback Clicked\" href=\"");
          Escaping.STRICT_HTML.write(
            StandardEmitter.valueOf(CmfPath.Hosts.buildGetUrl("hosts/config/revisions")),
            jamonWriter);
          jamonWriter.write("\">");
          // The host and SCM branches check authorities without a service, because this branch is
          // reached only when service is null.
          if (CurrentUser.hasAnyAuthority(requiredAuthorities)) {
            Escaping.HTML.write(
              StandardEmitter.valueOf(I18n.t("label.historyAndRollback")),
              jamonWriter);
          }
          jamonWriter.write("</a>\n");
        } else {
          if (isScmConfig) {
            jamonWriter.write("\n    <a class=\"btn btn-link btn-sm\" data-event-category=\"Configuration Buttons\" data-event=\"History and Rollback Clicked\" href=\"");
            Escaping.STRICT_HTML.write(
              StandardEmitter.valueOf(CmfPath.Settings.buildGetUrl("config/revisions", null)),
              jamonWriter);
            jamonWriter.write("\">");
            if (CurrentUser.hasAnyAuthority(requiredAuthorities)) {
              Escaping.HTML.write(
                StandardEmitter.valueOf(I18n.t("label.historyAndRollback")),
                jamonWriter);
            }
            jamonWriter.write("</a>\n");
          }
        }
      }
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n");
  }
}
