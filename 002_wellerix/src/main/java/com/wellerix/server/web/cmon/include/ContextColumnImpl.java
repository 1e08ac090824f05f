package com.wellerix.server.web.cmon.include;

import org.apache.commons.lang.StringUtils;

public class ContextColumnImpl
  extends org.jamon.AbstractTemplateImpl
  implements ContextColumn.Intf
{
  /**
   * Fills in optional arguments the caller left unset: text after the icon defaults to off, and
   * the link to details defaults to on.
   */
  protected static ContextColumn.ImplData __jamon_setOptionalArguments(ContextColumn.ImplData p_implData)
  {
    if (!p_implData.getShowTextAfterIcon__IsNotDefault())
    {
      p_implData.setShowTextAfterIcon(false);
    }
    if (!p_implData.getShowLinkToDetails__IsNotDefault())
    {
      p_implData.setShowLinkToDetails(true);
    }
    return p_implData;
  }
  public ContextColumnImpl(org.jamon.TemplateManager p_templateManager, ContextColumn.ImplData p_implData)
  {
    // Defaults must be applied before the fields below read the flags, which is why this runs
    // inside the super call.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    column = p_implData.getColumn();
    context = p_implData.getContext();
    contextEnum = p_implData.getContextEnum();
    abbreviate = p_implData.getAbbreviate();
    showTextAfterIcon = p_implData.getShowTextAfterIcon();
    showLinkToDetails = p_implData.getShowLinkToDetails();
  }
  
  private final com.wellerix.cmf.model.DbService service;
  private final com.wellerix.cmon.display.Column column;
  private final com.wellerix.cmon.NozzleIPCWrapper.DisplayContext context;
  private final com.wellerix.cmon.CMONSchema.MetricContextEnum contextEnum;
  private final boolean abbreviate;
  private final boolean showTextAfterIcon;
  private final boolean showLinkToDetails;
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    com.wellerix.cmon.display.MetricColumn metricColumn = null;
    // Stays 0 for columns that are not metric columns, so the metric-id branches below apply only
    // to metric columns, as long as no id-based metric has the id 0.
    int metricId = 0;
    if (column instanceof com.wellerix.cmon.display.MetricColumn) {
      metricColumn = (com.wellerix.cmon.display.MetricColumn)column;
      metricId = metricColumn.getMetricSelector().getMetricID();
    }
    // Called with no null check, so a null column fails here for every branch.
    String value = column.getDisplayValue(context);
    
    // Job ids link only in the activity context and only when details links are on; otherwise the
    // value falls through to the later branches.
    if ((metricId == com.wellerix.cmon.MetricEnum.ID.getUniqueMetricId()) && (contextEnum == com.wellerix.cmon.CMONSchema.MetricContextEnum.ACTIVITY) && showLinkToDetails) {
    
      jamonWriter.write("\n    <a href=\"");
    
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.cmf.CmfPath.toJobPage(com.wellerix.server.web.cmf.CmfPath.Type.DEFAULT,service, value)), jamonWriter);
    
      jamonWriter.write("\">");
    
      __jamon_innerUnit__abbreviate(jamonWriter,  value, 32);
    
      jamonWriter.write("</a>\n");
    
    } else if ((metricId == com.wellerix.cmon.MetricEnum.ID.getUniqueMetricId()) && (contextEnum == com.wellerix.cmon.CMONSchema.MetricContextEnum.ATTEMPT) && showLinkToDetails) {
    
      jamonWriter.write("\n    <a href=\"");
    
      // Requires the activity name metric in the context; if it is missing, getMetric's result is
      // dereferenced and the render fails.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.cmf.CmfPath.toAttemptPage(com.wellerix.server.web.cmf.CmfPath.Type.DETAILS, service,
          context.getMetric(com.wellerix.cmon.MetricEnum.ACTIVITY_NAME.getUniqueMetricId()).value.toString(),
          value)), jamonWriter);
    
      jamonWriter.write("\">");
    
      __jamon_innerUnit__abbreviate(jamonWriter,  value, 32);
    
      jamonWriter.write("</a> \n");
    
    } else if (metricId == com.wellerix.cmon.MetricEnum.HOST.getUniqueMetricId()) {
    
      jamonWriter.write("\n    <a target=\"_blank\" href=\"");
    
      // The hostname goes in as a query parameter and the whole URL is escaped strictly because it
      // sits inside an attribute.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/" + com.wellerix.server.web.cmf.CmfPath.buildGetUrl("hardware/host", com.google.common.collect.ImmutableMap.of("hostname", value))), jamonWriter);
    
      jamonWriter.write("\">");
    
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(value), jamonWriter);
    
      jamonWriter.write("</a>\n");
    
    } else if (column instanceof com.wellerix.cmon.display.EnumMetricColumn) {
    
      jamonWriter.write("\n    ");
    
      com.wellerix.cmon.display.EnumMetricColumn emc = (com.wellerix.cmon.display.EnumMetricColumn)column;
      // Resolved before the status branches even though ACTIVITY_STATUS and ATTEMPT_STATUS use it
      // only when text after the icon is on.
      String displayValueForEnum = emc.getDisplayValueForEnum(value);
      if (metricId == com.wellerix.cmon.MetricEnum.ACTIVITY_STATUS.getUniqueMetricId()) {
      
        jamonWriter.write("\n        ");
      
        com.wellerix.server.web.cmon.include.JobStatus __jamon__var_406 = new com.wellerix.server.web.cmon.include.JobStatus(getTemplateManager());
        __jamon__var_406.renderNoFlush(jamonWriter, value);
      
        jamonWriter.write("\n        ");
      
        if (showTextAfterIcon) {
        
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(displayValueForEnum), jamonWriter);
        }
      
        jamonWriter.write("\n    ");
      
      } else if (metricId == com.wellerix.cmon.MetricEnum.ATTEMPT_STATUS.getUniqueMetricId()) {
      
        jamonWriter.write("\n        ");
      
        com.wellerix.server.web.cmon.include.TaskStatus __jamon__var_407 = new com.wellerix.server.web.cmon.include.TaskStatus(getTemplateManager());
        __jamon__var_407.renderNoFlush(jamonWriter, value);
      
        jamonWriter.write("\n        ");
      
        if (showTextAfterIcon) {
        
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(displayValueForEnum), jamonWriter);
        }
      
        jamonWriter.write("\n    ");
      
      } else if (metricId == com.wellerix.cmon.MetricEnum.ACTIVITY_TYPE.getUniqueMetricId()) {
      
        jamonWriter.write("\n        <span class=\"activityType");
      
        // The raw enum value is appended to a CSS class name, so it is escaped strictly; for
        // example the value MAP gives the class activityTypeMAP.
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(value), jamonWriter);
      
        jamonWriter.write("\" title=\"");
      
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(displayValueForEnum), jamonWriter);
      
        jamonWriter.write("\"><span class=\"icon\"></span></span>\n        ");
      
        if (showTextAfterIcon) {
        
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(displayValueForEnum), jamonWriter);
        }
      
        jamonWriter.write("\n        ");
      
      } else {
      
        jamonWriter.write("\n        ");
      
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(displayValueForEnum), jamonWriter);
      
        jamonWriter.write("\n    ");
      
      }

      jamonWriter.write("\n");
    
    } else if (column instanceof com.wellerix.cmon.display.ProgressMetricColumn) {
    
      jamonWriter.write("\n    ");
    
      // An empty or null progress value renders no bar, so Double.parseDouble never sees it; a
      // non-numeric non-empty value still throws here.
      if (StringUtils.isNotEmpty(value)) {
      
        jamonWriter.write("\n      ");
      
        // Progress columns other than map and reduce get an empty color and keep the bar's own
        // styling.
        String color = "";      
          if (metricId == com.wellerix.cmon.MetricEnum.MAP_PROGRESS.getUniqueMetricId()) {
          color = "blue";
        } else if (metricId == com.wellerix.cmon.MetricEnum.REDUCE_PROGRESS.getUniqueMetricId()) {
          color = "green";
        }
      
        com.wellerix.server.web.common.include.ProgressBar __jamon__var_408 = new com.wellerix.server.web.common.include.ProgressBar(getTemplateManager());
        __jamon__var_408.setColor(color);
        
        __jamon__var_408.renderNoFlush(jamonWriter, Double.parseDouble(value));
      
        jamonWriter.write("\n    ");
      
      }

      jamonWriter.write("\n");
      
    } else if (column instanceof com.wellerix.cmon.display.ClassStringColumn) {
    
      jamonWriter.write("\n    ");
    
      com.wellerix.cmon.display.ClassStringColumn csc = (com.wellerix.cmon.display.ClassStringColumn)column;
      jamonWriter.write("<span title=\"");
    
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(csc.getFullClass(context)), jamonWriter);
    
      jamonWriter.write("\">");
    
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(value), jamonWriter);
    
      jamonWriter.write("</span>\n");
    
    } else {
    
      jamonWriter.write("\n    ");
    
      __jamon_innerUnit__abbreviate(jamonWriter,  value, 32);
    
      jamonWriter.write("\n");
    
    }

    jamonWriter.write("\n\n");

  }

  // Writes s, shortened in the middle with the full text as tooltip when abbreviation is on.
  private void __jamon_innerUnit__abbreviate(final java.io.Writer jamonWriter, String s,int len)
    throws java.io.IOException
  {
    // Shortens once the length passes len - 3, so with len 32 a 30-character string is shortened
    // to at most 32 characters with "..." in the middle, and the full text is kept in the title.
    if (abbreviate && s.length() > len - 3) {
      jamonWriter.write("<span class=\"showTooltip\" title=\"");
      
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(s), jamonWriter);
      
      jamonWriter.write("\">");
    
      // abbreviateMiddle keeps both ends, so the start and end of ids stay visible. A null s would
      // already fail on the length check above.
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(StringUtils.abbreviateMiddle(s, "...", len)), jamonWriter);
    
      jamonWriter.write("</span>");
    
    } else {
    
      // Left unshortened when abbreviation is off, whatever its length.
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(s), jamonWriter);
    
    }

    jamonWriter.write("\n");

  }
  
}
