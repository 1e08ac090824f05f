/*
 * Renders the activity table section: a title container with the search filter and a column-filter
 * button, followed by a tree table from ContextTreeTableAjax. All three nested templates take
 * their context enum from the same ActivityPageModel. The column filter and the tree table also
 * share the model's table id, and the search filter and tree table share its context query model.
 * The constructor captures the page model and time range from ImplData, and renderNoFlush calls
 * the inner units in place.
 */
package com.wellerix.server.web.cmon.include;

import com.wellerix.server.web.cmon.ActivityPageModel;
import com.wellerix.server.web.common.TimeRange;
import com.wellerix.server.web.common.include.DataGridColumnFilter;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;

public class ActivityTableImpl
        extends AbstractTemplateImpl
        implements ActivityTable.Intf
{

    private final ActivityPageModel pageModel;
    private final TimeRange timeRange;

    protected static ActivityTable.ImplData __jamon_setOptionalArguments(ActivityTable.ImplData p_implData)
      {
         return p_implData;
      }

    public ActivityTableImpl(TemplateManager p_templateManager, ActivityTable.ImplData p_implData)
    {
        super(p_templateManager, __jamon_setOptionalArguments(p_implData));
        pageModel = p_implData.getPageModel();
        timeRange = p_implData.getTimeRange();
    }

    @Override
    public void renderNoFlush(final Writer jamonWriter) throws IOException
    {
        // activityTableTitleContainer is the container selector that the search filter's script
        // passes in its options.
        jamonWriter.write("<div id=\"activityTableTitleContainer\">\n    ");
        __jamon_innerUnit__renderSearchFilter(jamonWriter);
        jamonWriter.write("\n    ");
        __jamon_innerUnit__renderColumnFilterButton(jamonWriter);
        jamonWriter.write("\n</div>\n\n<div class=\"clearBoth\">\n\n    ");
        {
            ContextTreeTableAjax _jamon_include_activityContent = new ContextTreeTableAjax(getTemplateManager());
            // The tree table receives the time range along with the page model's query model,
            // table id, context enum and service id.
            _jamon_include_activityContent.renderNoFlush(jamonWriter,timeRange, pageModel.getContextQueryModel(), pageModel.getTableId(), pageModel.getContextEnum(), pageModel.getServiceId());
        }
        jamonWriter.write("\n</div>\n\n");
    }

    protected void __jamon_innerUnit__renderToolbar(final Writer jamonWriter) throws IOException
    {
        jamonWriter.write("<div class=\"toolbar btn-toolbar\">\n</div>\n");
    }

    protected void __jamon_innerUnit__renderColumnFilterButton(final Writer jamonWriter) throws IOException
    {
        jamonWriter.write("<div class=\"btn-group\">\n    ");
        {
            DataGridColumnFilter __jamon_include_columnFilter = new DataGridColumnFilter(getTemplateManager());
            // Uses the same table id as the tree table below, so the column filter applies to that
            // table.
            __jamon_include_columnFilter.renderNoFlush(jamonWriter,"activityColumnFilter", pageModel.getTableId(), pageModel.getContextEnum());
        }
        jamonWriter.write("\n</div>\n");
    }

    protected void __jamon_innerUnit__renderSearchFilter(final Writer jamonWriter) throws IOException
    {
        {
            ActivitySearchFilter _jamon_include_searchFilter = new ActivitySearchFilter(getTemplateManager());
            // Rule choices come from the static getMetricFilterJSON for the page's context enum.
            // The query model is the same one the tree table uses.
            _jamon_include_searchFilter.renderNoFlush(jamonWriter, pageModel.getContextEnum(), ActivityPageModel.getMetricFilterJSON(pageModel.getContextEnum()), pageModel.getContextQueryModel());
        }
        jamonWriter.write("\n");
    }

}
