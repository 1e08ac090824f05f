/*
 * Renders the HTML summary of managed hosts: a bold count header, an unstyled inline list with one
 * item per display status, and optional items for decommissioned hosts and hosts in maintenance
 * mode. A single pass over the host-status map produces the per-status counts and both special
 * counts before any output is written. Each status item is drawn by the DisplayStatusAndIcon
 * sub-template, and showText decides whether localized labels or bare numbers go next to the
 * icons.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;
import com.wellerix.server.web.cmf.include.DisplayStatusAndIcon;
import com.wellerix.server.web.common.EnumToClassHelper;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.I18nHelper;
import com.google.common.collect.Maps;

import java.util.Map;

public class HostsSummaryImpl
  extends org.jamon.AbstractTemplateImpl
  implements HostsSummary.Intf
{
  /**
   * Runs before the superclass constructor receives the data, so showText defaults to true unless
   * the caller set it explicitly, even to false.
   */
  protected static HostsSummary.ImplData __jamon_setOptionalArguments(HostsSummary.ImplData p_implData)
  {
    if (!p_implData.getShowText__IsNotDefault())
    {
      p_implData.setShowText(true);
    }
    return p_implData;
  }

  public HostsSummaryImpl(org.jamon.TemplateManager p_templateManager, HostsSummary.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    hostStatus = p_implData.getHostStatus();
    showText = p_implData.getShowText();
  }

  private final Map<DbHost, HostStatus> hostStatus;
  private final boolean showText;

  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Counts hosts per display status; for example, statuses A, A, B give {A=2, B=1}. Because this
    // is a HashMap, the list items come out in no fixed order.
    Map<DisplayStatus, Integer> dsCount = Maps.newHashMap();
    int maintenanceModeCount = 0;
    int decommissionedCount = 0;
    // An empty map yields 0, which takes the plural branch below and renders the
    // hostsUnderManagement message with "0".
    int hostCount = hostStatus.size();

    for (DbHost host : hostStatus.keySet()) {
      // Each key must map to a non-null status; a null value would throw a NullPointerException
      // here.
      DisplayStatus ds = hostStatus.get(host).getDisplayStatus();
      if (dsCount.get(ds) != null) {
        dsCount.put(ds, dsCount.get(ds) + 1);
      } else {
        dsCount.put(ds, 1);
      }
      // Maintenance mode and decommissioning are counted independently of the status, so one host
      // can add to a status count and to both special counts.
      if (host.checkMaintenanceMode().isOn()) {
        maintenanceModeCount++;
      }
      if (CommissionState.DECOMMISSIONED.equals(host.getCommissionState())) {
        decommissionedCount++;
      }
    }
    // Only exactly one host uses the singular message key, with the literal "1".
    if (hostCount == 1)
    {
      jamonWriter.write("\n    <strong>");
      final Object hostCountLabel = I18n.t("message.hostUnderManagement", "1");
      {
        String emitter = org.jamon.emit.StandardEmitter.valueOf(hostCountLabel);
        org.jamon.escaping.Escaping.HTML.write(emitter, jamonWriter);
      }
      jamonWriter.write(":</strong>\n");
    }
    else
    {
      jamonWriter.write("\n    <strong>");
      final Object hostCountLabel = I18n.t("message.hostsUnderManagement", Integer.toString(hostCount));
      {
        String emitter = org.jamon.emit.StandardEmitter.valueOf(hostCountLabel);
        org.jamon.escaping.Escaping.HTML.write(emitter, jamonWriter);
      }
      jamonWriter.write(":</strong>\n");
    }
    jamonWriter.write("\n<ul class=\"list-unstyled unstyled inline\">\n");
    for (DisplayStatus ds : dsCount.keySet()) {
      jamonWriter.write("\n    <li class=\"inlineWide\">");
      {
        // A fresh sub-template is created for each status, because proxies are reset after
        // rendering and cannot carry arguments over to the next item.
        final DisplayStatusAndIcon displayStatusAndIcon = new DisplayStatusAndIcon(getTemplateManager());
        displayStatusAndIcon.setShowText(showText);
        displayStatusAndIcon.setCount(dsCount.get(ds));
        displayStatusAndIcon.renderNoFlush(jamonWriter, ds);
        jamonWriter.write(" ");
      }
      // When text is hidden, the count is also written as a plain number after the icon.
      if (!showText) {
        final Object statusCount = dsCount.get(ds);
        {
          String emitter = org.jamon.emit.StandardEmitter.valueOf(statusCount);
          org.jamon.escaping.Escaping.HTML.write(emitter, jamonWriter);
        }
      }
      jamonWriter.write("</li>\n");
    }
    jamonWriter.write("\n");
    // The decommissioned item appears only when at least one host is decommissioned; its CSS class
    // comes from the enum and uses strict escaping because it sits inside an attribute.
    if (decommissionedCount > 0) { jamonWriter.write("\n    <li class=\"inlineWide\"><span class=\"");
      final Object decommissionedClass = EnumToClassHelper.t(CommissionState.DECOMMISSIONED);
      {
        String emitter = org.jamon.emit.StandardEmitter.valueOf(decommissionedClass);
        org.jamon.escaping.Escaping.STRICT_HTML.write(emitter, jamonWriter);
      }
      jamonWriter.write("\"><span class=\"icon\"></span> ");
      final Object decommissionedText = decommissionedCount;
      {
        String emitter = org.jamon.emit.StandardEmitter.valueOf(decommissionedText);
        org.jamon.escaping.Escaping.HTML.write(emitter, jamonWriter);
      }
      jamonWriter.write(" ");
      // The number is always shown, and the localized "decommissioned" label follows only when
      // text is enabled.
      if (showText) {
        final Object decommissionedLabel = I18nHelper.t(CommissionState.DECOMMISSIONED);
        {
          String emitter = org.jamon.emit.StandardEmitter.valueOf(decommissionedLabel);
          org.jamon.escaping.Escaping.HTML.write(emitter, jamonWriter);
        }
      }
      jamonWriter.write("</li>\n");
    }
jamonWriter.write("\n");
// The maintenance item works the same way: it appears only when the count is positive, and its
// label depends on showText.
if (maintenanceModeCount > 0) { jamonWriter.write("\n    <li class=\"inlineWide\"><span><i class=\"small maintainence cm-icon cm-icon-maintainence\"></i> ");
      final Object maintenanceText = maintenanceModeCount;
      {
        String emitter = org.jamon.emit.StandardEmitter.valueOf(maintenanceText);
        org.jamon.escaping.Escaping.HTML.write(emitter, jamonWriter);
      }
      jamonWriter.write(" ");
      if (showText) {
        final Object maintenanceLabel = I18n.t("label.maintenanceMode");
        {
          String emitter = org.jamon.emit.StandardEmitter.valueOf(maintenanceLabel);
          org.jamon.escaping.Escaping.HTML.write(emitter, jamonWriter);
        }
      }
      jamonWriter.write("</span></li>\n");
    }
// The special items and the status items share one list, so this single closing tag ends all of
// them.
jamonWriter.write("\n</ul>\n");
  }
}
