/*
 * Renders a health-history panel with a heading and loading spinner. Its table rows are bound
 * client-side to a list of health events, and each row can expand to show that event's checks.
 * Fallback rows cover no events, errors and loading. A closing script creates a HealthHistory
 * module from the element id, an end time, an event query URL and at most one of a role, service
 * or host name. The constructor fills optional defaults and copies every argument into final
 * fields; renderNoFlush then writes everything in one pass, using healthCheckCount for the
 * per-status count items.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeControlModel;

public class HealthHistoryImpl extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.include.HealthHistory.Intf
{
  /**
   * Optional arguments that were never set become null, so the null checks in renderNoFlush mean
   * "not supplied". A supplied value, including an explicit null, is left as it is.
   */
  protected static HealthHistory.ImplData __jamon_setOptionalArguments(HealthHistory.ImplData p_implData)
  {
    if (!p_implData.getRole__IsNotDefault())
    {
      p_implData.setRole(null);
    }
    if (!p_implData.getHost__IsNotDefault())
    {
      p_implData.setHost(null);
    }
    if (!p_implData.getService__IsNotDefault())
    {
      p_implData.setService(null);
    }
    return p_implData;
  }
  
  public HealthHistoryImpl(org.jamon.TemplateManager p_templateManager, HealthHistory.ImplData p_implData)
  {
    // Defaults are applied before the field reads below, so role, host and service are never left
    // unset.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    healthHistoryElementId = p_implData.getHealthHistoryElementId();
    timeControlModel = p_implData.getTimeControlModel();
    role = p_implData.getRole();
    host = p_implData.getHost();
    service = p_implData.getService();
  }
  
  private final String healthHistoryElementId;
  private final TimeControlModel timeControlModel;
  private final DbRole role;
  private final DbHost host;
  private final DbService service;
  
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The id is written with strict HTML escaping inside the attribute. The same id is later
    // JavaScript-escaped into the script options, so both refer to one element.
    jamonWriter.write(
      "<div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(healthHistoryElementId), jamonWriter);
    jamonWriter.write(
      "\">\n  <h2>\n    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.healthHistory")), jamonWriter);
    // The tbody starts hidden by an inline style, and its binding visible: true shows it only once
    // bindings are applied. Each event row gets a class from its health value. The checks cell
    // shows the single test's short name when there is exactly one test, otherwise the per-status
    // counts written below.
    jamonWriter.write(
      "\n    <i class=\"IconSpinner16x16\" data-bind=\"visible: loading\"></i>\n  </h2>\n  <div class=\"health-history-container\">\n    <table class=\"health-history-table\">\n        <tbody style=\"display: none;\" data-bind=\"visible: true\">\n            <!-- ko foreach: events -->\n              <tr data-bind=\"css: {\n                  goodHealth: health === 'good',\n                  concerningHealth: health === 'concerning',\n                  badHealth: health === 'bad',\n                  unknownHealth: health === 'unknown'\n              }\">\n                  <td>\n                     <a href=\"#\" class=\"expansion-link\" data-bind=\"click: toggleExpansion\">\n                         <i class=\"icon-chevron-right\" data-bind=\"visible: !expanded()\"></i>\n                         <i class=\"icon-chevron-down\" data-bind=\"visible: expanded()\"></i>\n                     </a>\n                     <span data-bind=\"text: formattedTimestamp\"></span>\n                  </td>\n                  <td data-bind=\"text: healthText\"></td>\n                  <td>\n                     <ul class=\"health-checks\">\n                         <!-- ko if: healthTests.length === 1 -->\n                             <li data-bind=\"text: healthTests[0].shortName\"></li>\n                         <!-- /ko -->\n                         <!-- ko if: healthTests.length > 1 -->\n                             "
    );
    // Counts are emitted in the order bad, concerning, unknown, good, disabled. Each item is
    // visible only when its count is above zero, so an event with 2 bad and 3 good checks shows
    // two items.
    __jamon_innerUnit__healthCheckCount(jamonWriter, "bad");
    jamonWriter.write(
      "\n                             "
    );
    __jamon_innerUnit__healthCheckCount(jamonWriter, "concerning");
    jamonWriter.write(
      "\n                             "
    );
    __jamon_innerUnit__healthCheckCount(jamonWriter, "unknown");
    jamonWriter.write(
      "\n                             "
    );
    __jamon_innerUnit__healthCheckCount(jamonWriter, "good");
    jamonWriter.write(
      "\n                             "
    );
    __jamon_innerUnit__healthCheckCount(jamonWriter, "disabled");
    jamonWriter.write(
      "\n                         <!-- /ko -->\n                     </ul>\n                  </td>\n                  <td>\n                     <a data-bind=\"click: show\">"
    );
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.show")), jamonWriter);
    jamonWriter.write(
      "</a>\n                  </td>\n              </tr>\n              <tr data-bind=\"if: expanded()\">\n                 <td colspan=\"4\">\n                     <h4>"
    );
    // The expanded row spans four columns to match the four cells of the event row above it.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.healthChecks")), jamonWriter);
    jamonWriter.write(
      ":</h4>\n                     <ul data-bind=\"foreach: healthTests\">\n                         <li data-bind=\"text: content, css: {\n                             badHealth: status == 'bad',\n                             concerningHealth: status == 'concerning',\n                             unknownHealth: status == 'unknown',\n                             goodHealth: status == 'good',\n                             disabledHealth: status == 'disabled'\n                         }\"></li>\n                     </ul>\n                 </td>\n              </tr>\n            <!-- /ko -->\n            <!-- ko if: events().length === 0 && !loading() -->\n                <tr data-bind=\"visible: errors().length === 0\">\n                    <td colspan=\"4\">"
    );
    // When no events exist and nothing is loading, the "no changes" row shows only while the
    // errors list is empty. Otherwise each error gets its own row, bound with html, so its string
    // is inserted as markup rather than text.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.noHealthChanges")), jamonWriter);
    jamonWriter.write(
      "</td>\n                </tr>\n                <!-- ko foreach: errors -->\n                    <tr>\n                        <td colspan=\"4\" data-bind=\"html: $data\"></td>\n                    </tr>\n                <!-- /ko -->\n            <!-- /ko -->\n            <!-- ko if: events().length ===0 && loading -->\n                <tr>\n                  <td colspan=\"4\">"
    );
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.loading")), jamonWriter);
    jamonWriter.write(
      "</td>\n                </tr>\n            <!-- /ko -->\n        </tbody>\n    </table>\n  </div>\n</div>\n\n"
    );
    // The end time is the single timestamp of timeControlModel in milliseconds, so
    // timeControlModel must be non-null here. A value of 1700000000000 is emitted as new
    // Date(1700000000000).
    Long endTime = timeControlModel.getSingleTimestamp().getMillis();
    jamonWriter.write(
      "<script type=\"text/javascript\">\n    // Called as a data bound click handler to show events.\n    function show(event) {\n        event.showEvent();\n        $('.health-history-container').scrollTop(0);\n    };\n    \n    require([\n        'cloudera/health/HealthHistory'\n    ], function(HealthHistory) {\n        jQuery(function() {\n            var options = {\n                id: '"
    );
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(healthHistoryElementId), jamonWriter);
    jamonWriter.write(
      "',\n                endTime: new Date("
    );
    // HTML escaping leaves the digits of a Long unchanged, so the value reaches the script as a
    // plain numeric literal.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(endTime), jamonWriter);
    jamonWriter.write(
      "),\n                eventSearchUrl: '"
    );
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/events/query"), jamonWriter);
    jamonWriter.write(
      "',\n                "
    );
    // Only one scope key is emitted, checked in the order role, service, host. If both role and
    // host are set, only role reaches the script; if none is set, the options carry just id,
    // endTime and eventSearchUrl.
    if (role != null)
    {
      jamonWriter.write(
        "\n                    role: '"
      );
      // Each name is JavaScript-escaped because it is placed inside a single-quoted JS string.
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(role.getName()), jamonWriter);
      jamonWriter.write(
        "'\n                "
      );
    }
    else if (service != null)
    {
      jamonWriter.write(
        "\n                    service: '"
      );
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(service.getName()), jamonWriter);
      jamonWriter.write(
        "'\n                "
      );
    }
    else if (host != null)
    {
      jamonWriter.write(
        "\n                    host: '"
      );
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(host.getName()), jamonWriter);
      jamonWriter.write(
        "'\n                "
      );
    }
    jamonWriter.write(
      "\n            };\n            var healthHistory = new HealthHistory(options);\n            healthHistory.applyBindings();\n        });\n    });\n</script>\n"
    );
  }
  /**
   * Writes one list item whose bindings use the status as a property name. For example, "bad"
   * yields visible: statusCounts.bad > 0, text: formattedStatusCounts.bad. Strict HTML escaping
   * keeps the status within the attribute.
   */
  private void __jamon_innerUnit__healthCheckCount(final java.io.Writer jamonWriter, final String status)
    throws java.io.IOException
  {
    jamonWriter.write(
      "<li data-bind=\"visible: statusCounts.");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(status), jamonWriter);
    jamonWriter.write(
      " > 0, text: formattedStatusCounts.");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(status), jamonWriter);
    jamonWriter.write(
      "\"></li>\n");
  }


}
