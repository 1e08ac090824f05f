/*
 * Writes the HTML table for one alert item type across a set of AlertData entries. The constructor
 * applies the hidden default and copies type, data and hidden from the proxy's ImplData into final
 * fields. renderNoFlush then writes one header, and after it either a single "no alerts" body or
 * one tbody per AlertData. Each tbody lists the enabled and disabled alert items for the type,
 * with an override link on any item that has overrides. Rows appear in the Set's iteration order,
 * and items in the order the AlertData methods return them.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.AlertData;
import com.wellerix.server.web.cmf.AlertData.AlertItemData;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Set;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;

public class AllAlertsConfigsTableImpl
  extends AbstractTemplateImpl
  implements AllAlertsConfigsTable.Intf
{

  private final AlertData.AlertItemType type;
  private final Set<AlertData> data;
  private final boolean hidden;

  /**
   * Makes the table hidden unless the caller set hidden explicitly. For example, setHidden(false)
   * on the proxy keeps the flag false here.
   */
  protected static AllAlertsConfigsTable.ImplData __jamon_setOptionalArguments(final AllAlertsConfigsTable.ImplData p_implData)
  {
    if (!p_implData.getHidden__IsNotDefault())
    {
      p_implData.setHidden(true);
    }
    return p_implData;
  }

  public AllAlertsConfigsTableImpl(final TemplateManager p_templateManager, final AllAlertsConfigsTable.ImplData p_implData)
  {
    // Defaults are applied inside the super call so that the ImplData is complete before the
    // fields below are read.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    type = p_implData.getType();
    data = p_implData.getData();
    hidden = p_implData.getHidden();
  }

  @Override
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<table class=\"DataTable alertsTable ");
    // The hidden flag only adds a CSS class; the table and its rows are written in full either
    // way.
    if (hidden) {
      jamonWriter.write("hidden");
    }
    jamonWriter.write("\" id=\"");
    // The table id is the type's string form followed by "-table", which lets each type's table be
    // addressed separately on the page.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(type), jamonWriter);
    jamonWriter.write("-table\">\n    <thead>\n        <tr>\n            <th colspan=2>");
    // The header text is the label.alertSettings translation filled with the title-cased form of
    // the type's name, as produced by Humanize.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.alertSettings", Humanize.getTitleCase(type.toString()))), jamonWriter);
    jamonWriter.write("</th>\n        </tr>\n    </thead>\n    ");
    // An empty set gives one body row with the noAlerts message instead of any per-entry bodies.
    if (data.isEmpty()) {
      jamonWriter.write("\n        <tbody>\n            <tr>\n                <td colspan=2>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.allAlerts.noAlerts")), jamonWriter);
      jamonWriter.write("</td>\n            </tr>\n        </tbody>\n    ");
    } else {
      jamonWriter.write("\n        ");
      for (AlertData ad : data) {
        jamonWriter.write("\n            ");
        // Both lists are fetched for the current type, so each entry shows only its alert items of
        // that type.
        List<AlertItemData> enabledAlertItems = ad.getSortedEnabledAlertDescriptionsForType(type);
        List<AlertItemData> disabledAlertItems = ad.getSortedDisabledAlertDescriptionsForType(type);
        // The body id joins type and entry id with a hyphen, which keeps it unique per type and
        // entry.
        jamonWriter.write("<tbody id=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(type), jamonWriter);
        jamonWriter.write("-");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(ad.getID()), jamonWriter);
        jamonWriter.write("\">\n                <tr>\n                    <td colspan=\"2\" class=\"toolbar\">\n                        ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(ad.getContextName()), jamonWriter);
        jamonWriter.write("\n                        (<a href=\"");
        // The wrench icon links to the entry's configuration page, and its tooltip is the
        // translated "edit" label.
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(ad.getConfigUrl()), jamonWriter);
        jamonWriter.write("\"><i class=\"icon-wrench\" title=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.edit")), jamonWriter);
        jamonWriter.write("\"></i></a>)\n                    </td>\n                </tr>\n                <tr>\n                    <td class=\"field-label\">\n                        ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.alertsEnabledFor")), jamonWriter);
        jamonWriter.write(":\n                    </td>\n                    <td class=\"field-value\">\n                        ");
        // An empty enabled list shows the translated "none" label in place of item lines.
        if (enabledAlertItems.isEmpty()) {
          jamonWriter.write("\n                            ");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.none")), jamonWriter);
          jamonWriter.write("\n                        ");
        } else {
          jamonWriter.write("\n                            ");
          for (AlertItemData aid : enabledAlertItems) {
            jamonWriter.write("\n                                ");
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(aid.getMessage()), jamonWriter);
            jamonWriter.write("\n                                ");
            // The override link is added only when the count is above zero. For example, a count
            // of 3 becomes the string "3" and fills message.configOverrideMsg.
            if (aid.numOverrides() > 0) {
              jamonWriter.write("\n                                    -\n                                    <a href=\"");
              org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(aid.getOverridePageUrl()), jamonWriter);
              jamonWriter.write("\">\n                                        ");
              org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.configOverrideMsg", "" + aid.numOverrides())), jamonWriter);
              jamonWriter.write("</a>\n                                ");
            }
            jamonWriter.write("\n                                <br />\n                            ");
          }
          jamonWriter.write("\n                        ");
        }
        jamonWriter.write("\n                    </td>\n                </tr>\n                <tr>\n                    <td class=\"field-label\">\n                        ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.alertsDisabledFor")), jamonWriter);
        jamonWriter.write(":\n                    </td>\n                    <td class=\"field-value\">\n                        ");
        // The disabled row repeats the enabled row's layout, "none" label and override-link rule,
        // but uses the disabled items.
        if (disabledAlertItems.isEmpty()) {
          jamonWriter.write("\n                            ");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.none")), jamonWriter);
          jamonWriter.write("\n                        ");
        } else {
          jamonWriter.write("\n                            ");
          for (AlertItemData aid : disabledAlertItems) {
            jamonWriter.write("\n                                ");
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(aid.getMessage()), jamonWriter);
            jamonWriter.write("\n                                ");
            if (aid.numOverrides() > 0) {
              jamonWriter.write("\n                                    -\n                                    <a href=\"");
              org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(aid.getOverridePageUrl()), jamonWriter);
              jamonWriter.write("\">\n                                        ");
              org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.configOverrideMsg", "" + aid.numOverrides())), jamonWriter);
              jamonWriter.write("</a>\n                                ");
            }
            jamonWriter.write("\n                                <br />\n                            ");
          }
          jamonWriter.write("\n                        ");
        }
        jamonWriter.write("\n                    </td>\n                </tr>\n            </tbody>\n        ");
      }
      jamonWriter.write("\n    ");
    }
    // The table is closed whether the no-alerts body or the per-entry bodies were written.
    jamonWriter.write("\n</table>\n");
    return;
  }

}
