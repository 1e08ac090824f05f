/*
 * Writes the heatmap popup's body and title into the modal dialog frame supplied by
 * ModalDialogBaseImpl. The body is a select of chart descriptors followed by a HeatmapChart that
 * starts on the first descriptor's chart. A script republishes the picked option's test name and
 * chart id as a changeHeatmapChart event. Arguments are copied from HeatmapPopup.ImplData into
 * final fields at construction, after defaults for id and dialog class are filled in.
 */
package com.wellerix.server.web.common.charts.include.heatmap;

import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.cmon.HeatmapDescriptor;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;
import org.joda.time.Instant;

public class HeatmapPopupImpl extends ModalDialogBaseImpl implements com.wellerix.server.web.common.charts.include.heatmap.HeatmapPopup.Intf
{

  /**
   * Fills in defaults only where the caller left the value unset, then lets the base dialog apply
   * its own; a caller-supplied id such as "myPopup" is kept as is.
   */
  protected static HeatmapPopup.ImplData __jamon_setOptionalArguments(HeatmapPopup.ImplData p_implData)
  {
    if (!p_implData.getId__IsNotDefault())
    {
      p_implData.setId("heatmapPopup");
    }
    if (!p_implData.getDialogClass__IsNotDefault())
    {
      p_implData.setDialogClass("modal-medium");
    }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public HeatmapPopupImpl(TemplateManager p_templateManager, HeatmapPopup.ImplData p_implData)
  {
    // Defaults must be applied before the fields below are read, which is why the defaulting call
    // runs inside the super call.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    dialogClass = p_implData.getDialogClass();
    entity = p_implData.getEntity();
    testName = p_implData.getTestName();
    descriptors = p_implData.getDescriptors();
    instant = p_implData.getInstant();
    currentMode = p_implData.getCurrentMode();
  }

  @Override
  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    // Requires at least one descriptor: with an empty list, next() throws NoSuchElementException
    // before anything is written.
    HeatmapDescriptor firstDescriptor = descriptors.iterator().next();
    __jamon_innerUnit__renderDescriptors(jamonWriter);
    jamonWriter.write("\n<div class=\"heatmapContainer\">\n    ");
    {
      // The chart gets its data and descriptor URLs from the entity, so the same popup works for
      // services, roles and hosts.
      com.wellerix.server.web.common.charts.include.heatmap.HeatmapChart __jamon_heatmapChart = new com.wellerix.server.web.common.charts.include.heatmap.HeatmapChart(getTemplateManager());
      __jamon_heatmapChart.renderNoFlush(jamonWriter
      ,
      testName
      ,
      firstDescriptor.getChartId()
      ,
      entity.buildGetUrl("data", null)
      ,
      entity.buildGetUrl("descriptor", null)
      ,
      instant
      ,
      currentMode
      );
    }
    jamonWriter.write("\n</div>\n\n");
    // switches the shown chart when another descriptor is picked
    jamonWriter.write("<script type=\"text/javascript\">\njQuery(function($) {\n    $('#heatmaps').change(function(e) {\n        var chart = JSON.parse($(this).val());\n        $.publish(\"changeHeatmapChart\", [chart.testName, chart.chartId]);\n    });\n});\n</script>\n\n");
  }

  private void __jamon_innerUnit__renderDescriptor(Writer jamonWriter, HeatmapDescriptor d, boolean active)
    throws IOException
  {
    // The option value is a JSON object with testName and chartId, the two fields the change
    // handler reads back; strict escaping keeps its quotes from ending the attribute.
    java.util.Map<String, String> optionValue = Maps.newHashMap();
    optionValue.put("testName", testName);
    optionValue.put("chartId", d.getChartId());
    jamonWriter.write("<option ");
    if(active) {
      jamonWriter.write("selected=\"selected\"");
    }
    jamonWriter.write("\n        value=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(JsonUtil.mapToJsonString(optionValue)), jamonWriter);
    jamonWriter.write("\"\n    >");
    Escaping.HTML.write(StandardEmitter.valueOf(d.getChartTitle()), jamonWriter);
    jamonWriter.write("</option>\n");
  }

  private void __jamon_innerUnit__renderDescriptors(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<select id=\"heatmaps\">\n");
    // Only the first option is marked selected, matching the chart shown initially; for
    // descriptors [A, B], A is selected and B is not.
    boolean active = true;
    for(HeatmapDescriptor d : descriptors) {
      jamonWriter.write("\n    ");
      {
        __jamon_innerUnit__renderDescriptor(jamonWriter, d, active);
      }
      jamonWriter.write("\n    ");
      active = false;
    }
    jamonWriter.write("\n</select>\n");
  }

  @Override
  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    Escaping.HTML.write(StandardEmitter.valueOf(
                I18n.t("label.heatmap")),
            jamonWriter
        );
    // Only the title text is HTML-escaped; the span markup after it is written raw.
    jamonWriter.write("<span class=\"selectedTimeEndTimeLabel\"></span>\n");
  }

  private final String id;
  private final String dialogClass;
  private final HeatmapEntity entity;
  private final String testName;
  private final List<HeatmapDescriptor> descriptors;
  private final Instant instant;
  private final boolean currentMode;

}
