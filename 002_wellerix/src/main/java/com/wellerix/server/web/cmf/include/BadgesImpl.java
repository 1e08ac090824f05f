/*
 * Renders the status badges as an HTML unordered list: a health-issues counter, a
 * configuration-issues counter, a configuration staleness icon, and, only when client
 * configuration is stale, a client configuration icon. The constructor first defaults unset
 * optional arguments to null and then copies all template arguments out of ImplData, so
 * renderNoFlush reads only these fields and the badges model. Both issue links share one set of
 * query parameters, built from the service name or, failing that, the cluster filter. CSS classes
 * and tooltips follow the levels in the model, and the staleness icons become links only when the
 * model allows viewing staleness.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.server.cmf.actionables.MessageLevel;
import com.wellerix.server.web.cmf.AggregateStatusController;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class BadgesImpl
         extends org.jamon.AbstractTemplateImpl
      implements com.wellerix.server.web.cmf.include.Badges.Intf
{
    private final AggregateStatusController.BadgesModel badgesModel;
    private final Long clusterId;
    private final String serviceName;
    private final String hostsClusterFilter;

    /**
     * Any optional argument the caller never set (IsNotDefault is false) is forced to null, so
     * rendering can treat null as meaning "no service" or "no cluster filter".
     */
    protected static com.wellerix.server.web.cmf.include.Badges.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.include.Badges.ImplData p_implData)
    {
        if (!p_implData.getServiceName__IsNotDefault())
        {
            p_implData.setServiceName(null);
        }
        if (!p_implData.getHostsClusterFilter__IsNotDefault())
        {
            p_implData.setHostsClusterFilter(null);
        }
        return p_implData;
    }

    public BadgesImpl(org.jamon.TemplateManager p_manager, com.wellerix.server.web.cmf.include.Badges.ImplData p_implData)
    {
        // The optional arguments are defaulted before the fields below are read, so serviceName
        // and hostsClusterFilter come out null when the caller left them unset.
        super(p_manager, __jamon_setOptionalArguments(p_implData));
        badgesModel = p_implData.getBadgesModel();
        clusterId = p_implData.getClusterId();
        serviceName = p_implData.getServiceName();
        hostsClusterFilter = p_implData.getHostsClusterFilter();
    }

    @Override
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException
    {
Escaping jamonEscaping = null;

    // When the health level is not unhealthy, the "off" class dims the health badge; an unhealthy
    // level adds no extra class.
    String issuesOffClass = badgesModel.healthIssuesLevel.isUnhealthy() ? "" : "off";
  boolean canViewStaleness = badgesModel.canViewStaleness;
  Map<String, String> params = null;
  String configIssuesUrl = null;
  String healthIssuesUrl = null;

  // serviceName takes precedence: with serviceName "s1" and filter "c1", params is
  // {serviceName=s1}. With neither, params stays null and is passed as null to both buildGetUrl
  // calls. The null checks also keep null values out of ImmutableMap.of, which rejects them.
  if (serviceName != null) {
    params = ImmutableMap.of("serviceName", serviceName);
  } else if (hostsClusterFilter != null) {
    params = ImmutableMap.of("clusterName", hostsClusterFilter);
  }

  healthIssuesUrl  = CmfPath.AggregateStatus.buildGetUrl("healthIssues", params);
  configIssuesUrl  = CmfPath.AggregateStatus.buildGetUrl("configurationIssues", params);
    jamonWriter.write("<ul class=\"counter-icon-list\">\n    <li>\n        <div class=\"fixed-size\">\n            ");
    // The health link is written only when a URL was built; otherwise this list item holds just an
    // empty div.
    if (healthIssuesUrl != null)  {
    jamonWriter.write("\n            ");
// STRICT_HTML covers the values written inside attributes (href, class, title); the mode switches
// to HTML further down for the counter text between tags.
jamonEscaping = org.jamon.escaping.Escaping.STRICT_HTML;
    jamonWriter.write("<a href=\"");
    jamonEscaping.write(StandardEmitter.valueOf( healthIssuesUrl ), jamonWriter);
    jamonWriter.write("\"\n                    class=\"AjaxLink link-with-counter showTooltip ");
    jamonEscaping.write(StandardEmitter.valueOf( issuesOffClass ), jamonWriter);
    jamonWriter.write("\n                    ");
    // RED adds "error" and YELLOW adds "warning", so at most one of the two words appears; any
    // other level adds neither.
    if ( HealthTestResult.Summary.RED.equals(badgesModel.healthIssuesLevel) )  {
    jamonWriter.write("error");
    }
    jamonWriter.write("\n                    ");
    if ( HealthTestResult.Summary.YELLOW.equals(badgesModel.healthIssuesLevel) )  {
    jamonWriter.write("warning");
    }
    jamonWriter.write("\"\n                    title=\"");
    jamonEscaping.write(StandardEmitter.valueOf( badgesModel.healthIssuesTitle ), jamonWriter);
    jamonWriter.write("\">\n                    <i class=\"fa fa-exclamation-circle\"></i>\n                    <span class=\"counter issues-label\">");
jamonEscaping = org.jamon.escaping.Escaping.HTML;
    jamonEscaping.write(StandardEmitter.valueOf( badgesModel.healthIssuesCount ), jamonWriter);
    jamonWriter.write("</span>\n            </a>\n            ");
    }
    jamonWriter.write("\n        </div>\n    </li>\n\n    ");
    // A null actionablesLevel renders a dimmed placeholder wrench badge with "..." as its count
    // and href "#", and configIssuesUrl goes unused.
    if ( badgesModel.actionablesLevel == null )  {
    jamonWriter.write("\n    <li>\n        <div class=\"fixed-size\">\n            <a href=\"#\" class=\"off\">\n                <i class=\"fa fa-wrench\"></i>\n                <span class=\"counter issues-label\">...</span>\n            </a>\n        </div>\n    </li>\n    ");
    } else  {
    jamonWriter.write("\n    <li>\n        <div class=\"fixed-size\">\n            ");
    // Unlike the health badge, this link never gets the "off" class; only ERROR ("error") and WARN
    // ("warning") change its look.
    if ( configIssuesUrl != null )  {
    jamonWriter.write("\n            ");
jamonEscaping = org.jamon.escaping.Escaping.STRICT_HTML;
    jamonWriter.write("<a href=\"");
    jamonEscaping.write(StandardEmitter.valueOf( configIssuesUrl ), jamonWriter);
    jamonWriter.write("\"\n                    class=\"AjaxLink link-with-counter showTooltip\n                    ");
    if ( MessageLevel.ERROR.equals(badgesModel.actionablesLevel) )  {
    jamonWriter.write("error");
    }
    jamonWriter.write("\n                    ");
    if ( MessageLevel.WARN.equals(badgesModel.actionablesLevel) )  {
    jamonWriter.write("warning");
    }
    jamonWriter.write("\"\n                    title=\"");
    jamonEscaping.write(StandardEmitter.valueOf( badgesModel.configIssuesTitle ), jamonWriter);
    jamonWriter.write("\">\n                <i class=\"fa fa-wrench\"></i>\n                <span class=\"counter issues-label\">");
jamonEscaping = org.jamon.escaping.Escaping.HTML;
    jamonEscaping.write(StandardEmitter.valueOf( badgesModel.actionablesCount ), jamonWriter);
    jamonWriter.write("</span>\n            </a>\n            ");
    } // end if
    jamonWriter.write("\n        </div>\n    </li>\n    ");
    } // end if
    jamonWriter.write("\n\n    <li>\n        ");
// STRICT_HTML is set once here for all of the staleness markup below, because every value written
// in these items sits inside an attribute.
jamonEscaping = org.jamon.escaping.Escaping.STRICT_HTML;
    // STALE_REFRESHABLE shows a refresh icon and STALE a restart icon. Any other status, null
    // included, falls to the else branch, which shows a dimmed restart icon under a "#" link.
    if ( badgesModel.stalenessStatus == ConfigStalenessStatus.STALE_REFRESHABLE )  {
    jamonWriter.write("\n        ");
    // With permission, the icon is wrapped in a link to the staleness view. Without it there is no
    // link; instead the tooltip goes on the icon, with the admin-privilege message added in
    // parentheses. The opening and closing anchor tags test the same flag, so they always come as
    // a pair.
    if ( canViewStaleness )  {
    jamonWriter.write("<a title=\"");
    jamonEscaping.write(StandardEmitter.valueOf( I18n.t("label.needsRefresh") ), jamonWriter);
    jamonWriter.write("\" href=\"");
    // serviceName may be null here when the badges are rendered without a service.
    jamonEscaping.write(StandardEmitter.valueOf( CmfPath.Staleness.buildGetUrl("view", clusterId, serviceName) ), jamonWriter);
    jamonWriter.write("\" class=\"showTooltip config-stale-link link-with-counter\">");
    } // end if
    jamonWriter.write("\n            <span class=\"counter issues-label\">\n              <i ");
    if ( !canViewStaleness )  {
    jamonWriter.write("title=\"");
    jamonEscaping.write(StandardEmitter.valueOf( I18n.t("label.needsRefresh") ), jamonWriter);
    jamonWriter.write(" (");
    jamonEscaping.write(StandardEmitter.valueOf( I18n.t("message.adminPrivilegeRequired") ), jamonWriter);
    jamonWriter.write(")\"");
    }
    jamonWriter.write(" class=\"tiny cm-icon cm-icon-refresh staleness-refresh\"></i>\n            </span>\n        ");
    if ( canViewStaleness )  {
    jamonWriter.write("</a>");
    }
    jamonWriter.write("\n        ");
    } // end if
    else if ( badgesModel.stalenessStatus == ConfigStalenessStatus.STALE )  {
    jamonWriter.write("\n        ");
    if ( canViewStaleness )  {
    jamonWriter.write("<a title=\"");
    jamonEscaping.write(StandardEmitter.valueOf( I18n.t("label.needsRestart") ), jamonWriter);
    jamonWriter.write("\" href=\"");
    jamonEscaping.write(StandardEmitter.valueOf( CmfPath.Staleness.buildGetUrl("view", clusterId, serviceName) ), jamonWriter);
    jamonWriter.write("\" class=\"showTooltip config-stale-link link-with-counter\">");
    } // end if
    jamonWriter.write("\n            <span class=\"counter issues-label\">\n              <i ");
    if ( !canViewStaleness )  {
    jamonWriter.write("title=\"");
    jamonEscaping.write(StandardEmitter.valueOf( I18n.t("label.needsRestart") ), jamonWriter);
    jamonWriter.write(" (");
    jamonEscaping.write(StandardEmitter.valueOf( I18n.t("message.adminPrivilegeRequired") ), jamonWriter);
    jamonWriter.write(")\"");
    }
    jamonWriter.write(" class=\"tiny cm-icon cm-icon-restart staleness-stale\"></i>\n            </span>\n        ");
    if ( canViewStaleness )  {
    jamonWriter.write("</a>");
    }
    jamonWriter.write("\n        ");
    } // end if
    else  {
    jamonWriter.write("\n        <a href=\"#\" class=\"config-stale-link link-with-counter showTooltip off\">\n            <span class=\"counter issues-label\">\n                <i class=\"tiny cm-icon cm-icon-restart staleness-stale\"></i>\n            </span>\n        </a>\n        ");
    } // end
    jamonWriter.write("\n    </li>\n\n    ");
    // This fourth list item appears only when the status is STALE, so the list holds either three
    // or four items.
    if ( badgesModel.clientConfigStalenessStatus == ConfigStalenessStatus.STALE )  {
    jamonWriter.write("\n    <li>\n        ");
    if ( canViewStaleness )  {
    jamonWriter.write("<a title=\"");
    jamonEscaping.write(StandardEmitter.valueOf( I18n.t("label.needsClientConfigDeployment") ), jamonWriter);
    jamonWriter.write("\" href=\"");
    jamonEscaping.write(StandardEmitter.valueOf( CmfPath.Staleness.buildGetUrl("view", clusterId, serviceName) ), jamonWriter);
    jamonWriter.write("\" class=\"showTooltip config-stale-link link-with-counter\">");
    } // end if
    jamonWriter.write("\n            <span class=\"counter issues-label\">\n              <i ");
    if ( !canViewStaleness )  {
    jamonWriter.write("title=\"");
    jamonEscaping.write(StandardEmitter.valueOf( I18n.t("label.needsClientConfigDeployment") ), jamonWriter);
    jamonWriter.write(" (");
    jamonEscaping.write(StandardEmitter.valueOf( I18n.t("message.adminPrivilegeRequired") ), jamonWriter);
    jamonWriter.write(")\"");
    }
    jamonWriter.write(" class=\"tiny cm-icon cm-icon-redeploy staleness-client_config_deployable\"></i>\n            </span>\n        ");
    if ( canViewStaleness )  {
    jamonWriter.write("</a>");
    }
    jamonWriter.write("\n    </li>\n    ");
    }
    jamonWriter.write("\n</ul>\n");
  }

}
