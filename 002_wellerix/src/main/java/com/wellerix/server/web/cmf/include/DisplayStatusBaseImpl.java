package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.include.LinkRenderer;

/**
 * Shared status bar of a cluster, service, role or host: a container div whose class, maintenance
 * mode, commission state, message area and actions menu are filled in by the children overriding
 * the empty inner units below; the child's own body follows the bar.
 */
public abstract class DisplayStatusBaseImpl
  extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.include.DisplayStatusBase.Intf
{
  protected static com.wellerix.server.web.cmf.include.DisplayStatusBase.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.include.DisplayStatusBase.ImplData p_implData)
  {
    return p_implData;
  }

  public DisplayStatusBaseImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.include.DisplayStatusBase.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    currentMode = p_implData.getCurrentMode();
  }

  private final boolean currentMode;

  /**
   * Fixed layout: maintenance mode (CMON only), commission state and message area share the left
   * cell; the actions menu is a dropdown that the children render only when the user has actions
   * on the entity.
   */
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"displayStatus ");
    __jamon_innerUnit__renderContainerClass(jamonWriter);
    jamonWriter.write("\">\n    <table class=\"width1of1\">\n        <tr>\n            <td class=\"width1of1\" style=\"padding-right:6px\">\n                ");
    if (ProductState.hasFeature(ProductState.Feature.CMON)) {
      __jamon_innerUnit__renderMaintenanceMode(jamonWriter);
      jamonWriter.write("\n                ");
    }
    __jamon_innerUnit__renderCommissionState(jamonWriter);
    jamonWriter.write("\n                ");
    __jamon_innerUnit__renderMessageArea(jamonWriter);
    jamonWriter.write("\n            </td>\n");
    // The menu acts on the entity as it is now, so it is marked for current mode only.
    jamonWriter.write("            <td class=\"alignRight nowrap currentModeOnly\"");
    if (!currentMode) {
      jamonWriter.write(" title=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(
          I18n.t("message.menuAvailableInCurrentOnly")), jamonWriter);
      jamonWriter.write("\"");
    }
    jamonWriter.write(">\n                ");
    __jamon_innerUnit__renderActionsMenu(jamonWriter);
    jamonWriter.write("\n            </td>\n");
    jamonWriter.write("        </tr>\n    </table>\n</div>\n");
    child_render_1(jamonWriter);
  }

  /**
   * Subclasses supply what follows the status bar here.
   */
  protected abstract void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException;

  protected void __jamon_innerUnit__renderMessageArea(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
  }

  protected void __jamon_innerUnit__renderContainerClass(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
  }

  protected void __jamon_innerUnit__renderMaintenanceMode(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
  }

  protected void __jamon_innerUnit__renderActionsMenu(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
  }

  protected void __jamon_innerUnit__renderCommissionState(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
  }

  /**
   * The status icon and message. In current mode they link to the entity's status page; when
   * looking at a past time the status shown is still the present one, so it is plain text.
   */
  protected void __jamon_innerUnit__renderMessageAreaContent(final java.io.Writer jamonWriter, final DisplayStatus status, final String url, final String message, final boolean currentMode)
    throws java.io.IOException
  {
    if (currentMode) {
      jamonWriter.write("<a href=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(url), jamonWriter);
      jamonWriter.write("\" class=\"");
    } else {
      jamonWriter.write("<span class=\"");
    }
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(status), jamonWriter);
    jamonWriter.write("DisplayStatus\"><i class=\"icon\"></i>\n<span class=\"summary\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(message), jamonWriter);
    jamonWriter.write("</span>");
    jamonWriter.write(currentMode ? "</a>\n" : "</span>\n");
  }

  /**
   * In current mode a link is rendered if either maintenance flag is set, and nothing otherwise.
   * In historical mode only an icon is shown, with actual maintenance taking precedence over
   * effective when both are true.
   */
  protected void __jamon_innerUnit__renderMaintenanceModeContent(final java.io.Writer jamonWriter, final boolean inEffectiveMaintenanceMode, final boolean inActualMaintenanceMode, final Link maintenanceModeLink)
    throws java.io.IOException
  {
    if (currentMode) {
      if (inEffectiveMaintenanceMode || inActualMaintenanceMode) {
        LinkRenderer linkRenderer = new LinkRenderer(getTemplateManager());
        linkRenderer.renderNoFlush(jamonWriter, maintenanceModeLink);
        jamonWriter.write("\n");
      }
    } else if (inActualMaintenanceMode) {
      jamonWriter.write("<i title=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.maintenanceMode.actual")), jamonWriter);
      jamonWriter.write("\" class=\"showTooltip maintenanceIconActual24x24\"></i>\n");
    } else if (inEffectiveMaintenanceMode) {
      jamonWriter.write("<i title=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.maintenanceMode.effective")), jamonWriter);
      jamonWriter.write("\" class=\"showTooltip maintenanceIconEffective24x24\"></i>\n");
    }
  }

  /**
   * The commission state with its icon; the normal COMMISSIONED state writes nothing.
   */
  protected void __jamon_innerUnit__renderCommissionStateContent(final java.io.Writer jamonWriter, final CommissionState commissionState)
    throws java.io.IOException
  {
    CommissionStateAndIcon commissionStateAndIcon = new CommissionStateAndIcon(getTemplateManager());
    commissionStateAndIcon.renderNoFlush(jamonWriter, commissionState);
  }

  /**
   * An icon per kind of outdated configuration, each linking to the service's stale configuration
   * view: refresh for STALE_REFRESHABLE, restart for STALE, and redeploy when the client
   * configurations are STALE. Fresh configurations write nothing.
   */
  protected void __jamon_innerUnit__renderOutdatedConfig(final java.io.Writer jamonWriter, final ConfigStalenessStatus stalenessStatus, final ConfigStalenessStatus clientConfigsStalenessStatus, final DbService service)
    throws java.io.IOException
  {
    if (stalenessStatus == ConfigStalenessStatus.STALE_REFRESHABLE) {
      renderStalenessLink(jamonWriter, service, "label.needsRefresh",
          "cm-icon-refresh staleness-refresh");
    } else if (stalenessStatus == ConfigStalenessStatus.STALE) {
      renderStalenessLink(jamonWriter, service, "label.needsRestart",
          "cm-icon-restart staleness-stale");
    }
    if (clientConfigsStalenessStatus == ConfigStalenessStatus.STALE) {
      renderStalenessLink(jamonWriter, service, "label.needsClientConfigDeployment",
          "cm-icon-redeploy staleness-client_config_deployable");
    }
  }

  private void renderStalenessLink(final java.io.Writer jamonWriter, final DbService service,
      final String titleKey, final String iconClass)
    throws java.io.IOException
  {
    jamonWriter.write("<a title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t(titleKey)), jamonWriter);
    jamonWriter.write("\" href=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(
        EntityLinkHelper.getStalenessViewLinkForService(service, null).getUrl()), jamonWriter);
    jamonWriter.write("\" class=\"showTooltip config-stale-link\"><i class=\"tiny cm-icon ");
    jamonWriter.write(iconClass);
    jamonWriter.write("\"></i></a>\n");
  }
}
