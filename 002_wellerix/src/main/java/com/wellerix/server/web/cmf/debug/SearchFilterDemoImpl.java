/*
 * Writes the search filter demo body: a heading followed by an ActivitySearchFilter for the
 * ACTIVITY metric context. The filter receives the metric filter JSON and a freshly built query
 * model set to the all-activities canned query and default activity parameters.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.cmon.CMONSchema;
import com.wellerix.server.web.cmon.ActivityPageModel;
import com.wellerix.server.web.cmon.ContextTableModel;
import com.wellerix.server.web.cmon.include.ActivitySearchFilter;

public class SearchFilterDemoImpl extends DebugBaseImpl
  implements SearchFilterDemo.Intf
{
  protected static SearchFilterDemo.ImplData __jamon_setOptionalArguments(SearchFilterDemo.ImplData p_implData)  {
    // No own optional arguments, so only the parent's defaults are applied.
    DebugBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public SearchFilterDemoImpl(org.jamon.TemplateManager p_templateManager, SearchFilterDemo.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Computed before any output, so if this call throws, the method has written nothing. The JSON
    // string is passed unchanged to the filter as its rule choices.
    String ruleChoices = ActivityPageModel.getMetricFilterJSON(com.wellerix.cmon.CMONSchema.MetricContextEnum.ACTIVITY);
    jamonWriter.write(
        "<h1>Search Filter Demo</h1>\n");
    {
      com.wellerix.server.web.cmon.ContextQueryModel queryModel;
      // A new model on every render, so no query state carries over between pages.
      queryModel = new com.wellerix.server.web.cmon.ContextQueryModel();
      queryModel.setSelectedQueryName("label.activities.cannedQuery.all");
      queryModel.setParameters(ContextTableModel.DEFAULT_ACTIVITY_QUERY);
      {
        ActivitySearchFilter activitySearchFilter = new ActivitySearchFilter(getTemplateManager());
        // Receives the same ACTIVITY context that was used to build ruleChoices, keeping the rules
        // and the filter consistent.
        activitySearchFilter.renderNoFlush(jamonWriter, CMONSchema.MetricContextEnum.ACTIVITY, ruleChoices, queryModel);
      }
    }
    jamonWriter.write(
        "\n");
  }
}
