/*
 * Fills the ActivityBase layout's content area with a table comparing similar activities, and
 * supplies the page title from the table model. The content is a stylesheet include, then a header
 * with one translated cell per display column. Next comes a graph row: a legend cell followed by a
 * JobComparisonBarTmpl bar for every column after the first. Last comes one row per display
 * context, with each cell drawn by ContextColumn. The selected tab defaults to COMPARE when the
 * caller has not set one.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmon.CMONSchema;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.display.Column;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmon.include.ContextColumn;
import com.wellerix.server.web.cmon.include.JobComparisonBarTmpl;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.Css;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class JobComparisonTmplImpl
  extends ActivityBaseImpl
  implements JobComparisonTmpl.Intf
{
  
    private final CmfPath.Type selectedTab;
    private final DbService service;
    private final JobComparisonTableModel tableModel;
  
  /**
   * This template's default is applied before the parent's defaults, and only when the caller left
   * the tab at its default.
   */
  protected static JobComparisonTmpl.ImplData __jamon_setOptionalArguments(JobComparisonTmpl.ImplData p_implData)
  {
    
      if(!p_implData.getSelectedTab__IsNotDefault())
      {
        p_implData.setSelectedTab(CmfPath.Type.COMPARE);
      }
    ActivityBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public JobComparisonTmplImpl(TemplateManager p_templateManager, JobComparisonTmpl.ImplData p_implData)
  {
    // Defaults are filled in before super and the field reads below, so every layer sees the
    // completed ImplData.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    selectedTab = p_implData.getSelectedTab();
    service = p_implData.getService();
    tableModel = p_implData.getTableModel();
  }
  

  /**
   * Body hook that the layout calls at inheritance depth 4, matching the depth declared on the
   * proxy.
   */
  @Override protected void child_render_4(final Writer jamonWriter)
    throws IOException
  {
     
      Css css = new Css(getTemplateManager());
      css.renderNoFlush(jamonWriter, "/static/cms/css/monitor.css");
    
    jamonWriter.write("\n\n<h2>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.compare")), jamonWriter);
    jamonWriter.write("</h2>\n\n    <div class=\"XScroll\">\n        <table class=\"DataTable CompareStdDev\">\n            <thead>\n                <tr>\n                    ");
    // One header cell per display column, aligned by the column's own text-alignment class, with
    // its name translated through I18n.
    for (Column column : tableModel.getDisplayColumns()) { 
      jamonWriter.write("\n                        <th><div class=\"");
      Escaping.HTML.write(StandardEmitter.valueOf(column.getTextAlignment()), jamonWriter);
      jamonWriter.write("\">\n                            ");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t(column.getDisplayName())), jamonWriter);
      jamonWriter.write("</div></th>\n                    ");
    }
    jamonWriter.write("\n                <tr>\n            </thead>\n            <tbody>\n                <tr class=\"CompareStdDevGraphsTr\">\n                    <td class=\"alignCenter\">\n                        <span class=\"StdDevGraph stdDevGraphLegend\">\n                            <span class=\"positive\" style=\"height: 25%\"></span>\n                            <div class=\"stdDevGraphDemo\">\n                                ");
    
                                    // Written with Escaping.NONE below, so the browser receives
                                    // the character reference as markup rather than escaped
                                    // literal text.
                                    String sigma = "&#963;";
                                
    jamonWriter.write("<label class=\"stdDevGraphTopLabel\">2 ");
    Escaping.NONE.write(StandardEmitter.valueOf(sigma), jamonWriter);
    jamonWriter.write("</label>\n                                <label class=\"stdDevGraphCurrLabel\">selected</label>\n                                <label class=\"stdDevGraphMidLabel\">average</label>\n                                <label class=\"stdDevGraphBotLabel\">-2 ");
    Escaping.NONE.write(StandardEmitter.valueOf(sigma), jamonWriter);
    jamonWriter.write("</label>\n                            </div>\n                            <hr/>\n                        </span>\n                    </td>\n                    ");
    // The first column's slot already holds the legend, so bars start at the second column. The
    // model's 5 descriptive plus 18 compared columns give 23 columns: 22 bars plus the legend.
    for (Column column : tableModel.getDisplayColumns().subList(1, tableModel.getDisplayColumns().size())) {
      jamonWriter.write("\n                        ");
      
        // A new bar template is created for each column; it receives the whole table model along
        // with that column.
        JobComparisonBarTmpl jobComparisonBar = new JobComparisonBarTmpl(getTemplateManager());
        jobComparisonBar.renderNoFlush(jamonWriter, tableModel, column);
      
      jamonWriter.write("\n                    ");
}
    jamonWriter.write("\n                </tr>\n                ");
    // Context order follows the model, whose first context is the activity being compared, so that
    // activity fills the first data row.
    for (NozzleIPCWrapper.DisplayContext ctx : tableModel.getDisplayContexts().getContexts()) {
      jamonWriter.write("\n                    <tr>\n                        ");
      for (Column column : tableModel.getDisplayColumns()) {
        jamonWriter.write("\n                        <td class=\"");
        Escaping.HTML.write(StandardEmitter.valueOf(column.getTextAlignment()), jamonWriter);
        jamonWriter.write("\">\n                        ");
        
            ContextColumn contextColumn = new ContextColumn(getTemplateManager());
            // Each cell is delegated to ContextColumn, with the service, the column, the context
            // and the ACTIVITY metric context kind.
            contextColumn.renderNoFlush(jamonWriter, service, column, ctx, CMONSchema.MetricContextEnum.ACTIVITY, true);
          
        jamonWriter.write("\n                        </td>\n                        ");
}
      jamonWriter.write("\n                    </tr>\n                ");
}
    jamonWriter.write("\n            </tbody>\n        </table>\n    </div>\n");
  }
  
  /**
   * The page title comes from the table model: the similar-activities label applied to the first
   * context's value in the first display column.
   */
  @Override protected void __jamon_innerUnit__title(final Writer jamonWriter)
    throws IOException
  {
    Escaping.HTML.write(StandardEmitter.valueOf(tableModel.getPageTitle()), jamonWriter);
  }
  
}
