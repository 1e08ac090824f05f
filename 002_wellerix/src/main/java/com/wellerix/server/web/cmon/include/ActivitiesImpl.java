/*
 * Writes the activities layout: a center pane holding the activity table, an optional east pane
 * holding the charts, and a script that builds the split layout. The constructor copies both
 * arguments out of ImplData, so renderNoFlush reads only final fields. The page model's
 * isShowCharts flag is tested twice, once for the east pane markup and once for the east pane
 * settings in the script. This keeps the layout settings in step with the panes that exist.
 */
package com.wellerix.server.web.cmon.include;

import com.wellerix.server.web.cmon.ActivityPageModel;
import com.wellerix.server.web.common.TimeControlModel;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;

public class ActivitiesImpl
  extends AbstractTemplateImpl
  implements Activities.Intf
{
  private final TimeControlModel timeControlModel;
  private final ActivityPageModel pageModel;
  
  /**
   * No optional arguments exist, so the data passes through unchanged.
   */
  protected static Activities.ImplData __jamon_setOptionalArguments(Activities.ImplData p_implData)
  {
    return p_implData;
  }
  
  public ActivitiesImpl(TemplateManager p_templateManager, Activities.ImplData p_implData) {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    timeControlModel = p_implData.getTimeControlModel();
    pageModel = p_implData.getPageModel();
  }
  
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div id=\"activitiesLayout\">\n    <div class=\"ui-layout-center pane\" id=\"activityTablePane\">\n        ");
    
    // The table receives the page model and the time range taken from the time-control model; a
    // null timeControlModel throws NullPointerException here.
    ActivityTable __jamon__var_494 = new ActivityTable(getTemplateManager());
    
    __jamon__var_494.renderNoFlush(jamonWriter, pageModel, timeControlModel.getTimeRange());
    jamonWriter.write("\n    </div>\n    ");
    
    if (pageModel.isShowCharts())
    {
      jamonWriter.write("\n    <div class=\"ui-layout-east pane\">\n        ");
      
      // The fixed id cmsCharts becomes the prefix of the chart elements' ids, for example
      // cmsCharts_selection and cmsCharts_charts.
      ActivityChartsV2 __jamon__var_495 = new ActivityChartsV2(getTemplateManager());
      
      __jamon__var_495.renderNoFlush(jamonWriter, "cmsCharts", pageModel.getParentId(), pageModel.getChartModel(), timeControlModel.getTimeRange());
      jamonWriter.write("\n    </div>\n    ");
      
    }
    
    // The selector #activitiesLayout and layoutName must match the id of the outer div written
    // above, or the layout script finds no element.
    jamonWriter.write("\n</div>\n\n<script type=\"text/javascript\">\nvar myActivityLayout;\n\nrequire([\n    \"cloudera/cmf/page/LogsEventsLayout\",\n    \"cloudera/layout/AutoOverFlow3\"\n], function(LogsEventsLayout, AutoOverFlow3) {\n\n    jQuery(function($) {\n        // First horizontal splitters, nested in the right pane of the vertical splitter.\n        $(\"#activitiesLayout\").AutoOverFlow3();\n\n        var resizeLayout = function(name, element) {\n            $.publish(\"layoutResized\", [name, element]);\n        };\n\n        var options = {\n            defaultSettings: {\n               ");
    
    if (pageModel.isShowCharts())
    {
      // Written only when charts are shown: the east pane takes 30% of the width, cannot be
      // closed, and publishes layoutResized on resize, open and show.
      jamonWriter.write("\n                east: {\n                    size: \"30%\",\n                    resizable: true,\n                    closable: false,\n                    onresize: resizeLayout,\n                    onopen: resizeLayout,\n                    onshow: resizeLayout\n                },\n                ");
      
    }
    
    jamonWriter.write("\n            },\n            layoutName: \"myActivityLayout\",\n            layoutSelector: \"#activitiesLayout\"\n        };\n        var layout = new LogsEventsLayout(options);\n    });\n});\n</script>\n");
  }
}
