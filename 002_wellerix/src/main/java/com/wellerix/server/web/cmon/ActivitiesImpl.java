/*
 * Renders the activities page body for one service. The body is an HTML-escaped heading built from
 * a localized label and the service's display name, followed by the activities include. That
 * include is driven by an ActivityPageModel built from the query model, chart model and table id
 * found in Activities.ImplData. This layer adds no optional arguments of its own, so only the
 * parent defaults are applied before the fields are read.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmon.CMONSchema;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeControlModel;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ActivitiesImpl
  extends ActivitiesBaseImpl
  implements com.wellerix.server.web.cmon.Activities.Intf
{

  /**
   * Adds no defaults of its own and only runs the parent's, so the ImplData passed in comes back
   * filled.
   */
  protected static com.wellerix.server.web.cmon.Activities.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmon.Activities.ImplData p_implData)
  {
    ActivitiesBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  private final TimeControlModel timeControlModel;
  private final DbService service;
  private final ContextQueryModel queryModel;
  private final ContextChartModel chartModel;
  private final String tableId;

  public ActivitiesImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmon.Activities.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    timeControlModel = p_implData.getTimeControlModel();
    service = p_implData.getService();
    queryModel = p_implData.getQueryModel();
    chartModel = p_implData.getChartModel();
    tableId = p_implData.getTableId();
  }

  @Override
  protected void child_render_3(java.io.Writer jamonWriter) throws java.io.IOException
  {
    jamonWriter.write("<div class=\"PageTitle\">\n    <h1>");
    __jamon_innerUnit__title(jamonWriter);
    jamonWriter.write("</h1>\n</div>\n\n");
    // The service id comes from chartModel, not from the service field, so chartModel must be
    // non-null here or a NullPointerException follows. The metric context is fixed to ACTIVITY.
    ActivityPageModel pageModel = new ActivityPageModel(queryModel, chartModel, CMONSchema.MetricContextEnum.ACTIVITY, tableId, chartModel.getService().getId());
    pageModel.setTableRegionTitle(I18n.t("label.activities"));
    com.wellerix.server.web.cmon.include.Activities activities = new com.wellerix.server.web.cmon.include.Activities(getTemplateManager());
    // The include receives the time control model that was copied in the constructor, which is
    // null when the caller left it unset.
    activities.renderNoFlush(jamonWriter, timeControlModel, pageModel);
    jamonWriter.write("\n");

  }

  @Override
  protected void __jamon_innerUnit__title(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The title is the label, " : " and the display name, for example "Activities : mr1" when the
    // label resolves to "Activities". Any markup characters in the name are HTML-escaped.
    Escaping.HTML.write(
      StandardEmitter.valueOf(
        I18n.t("label.activities")
          + " : "
          + service.getDisplayName()),
      jamonWriter);
  }

}
