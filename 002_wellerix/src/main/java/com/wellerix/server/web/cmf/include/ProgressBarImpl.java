/*
 * Counts the steps that have finished, whether they succeeded or failed. It writes a localized
 * "completed x of y" message and then a bar whose width is that share as a whole percent.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.command.ProgressSummary;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ProgressBarImpl extends
        org.jamon.AbstractTemplateImpl implements
        com.wellerix.server.web.cmf.include.ProgressBar.Intf
{
    /**
     * Make sure the optional arguments are defaulted.
     */
    protected static com.wellerix.server.web.cmf.include.ProgressBar.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.include.ProgressBar.ImplData p_implData)
    {
        return p_implData;
    }
    public ProgressBarImpl(org.jamon.TemplateManager p_templates, com.wellerix.server.web.cmf.include.ProgressBar.ImplData p_implData)
    {
        super(p_templates, __jamon_setOptionalArguments(p_implData));
        progressSummaryList = p_implData.getProgressSummaryList();
    }

        private final java.util.List<com.wellerix.cmf.command.ProgressSummary> progressSummaryList;

    @Override public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException
    {
 int completed = 0; 
 for (ProgressSummary p : progressSummaryList) { 
 // Failed steps count as completed, so the bar reaches 100 percent even when some steps failed.
 if (p.getState() == ProgressSummary.State.SUCCEEDED || p.getState() == ProgressSummary.State.FAILED) { 
 completed++; 
      }; // end of optional section
      }
 int completedPercent = 0; 
 // An empty list leaves the percent at 0 instead of dividing by zero. A null list has already
 // thrown NullPointerException in the loop above.
 if (progressSummaryList.size() > 0) { 
 // Multiplying before dividing keeps integer precision: 3 of 4 gives 300/4 = 75, where dividing
 // first would give 0, and 1 of 3 truncates to 33.
 completedPercent = 100 * completed / progressSummaryList.size(); 
      }; // end of optional section
        jamonWriter.write("<p>");
        Escaping.HTML.write(StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.completed_x_of_y_steps", new Object[] { completed, progressSummaryList.size() })), jamonWriter);
        jamonWriter.write("</p>\n<div class=\"progress\">\n    <div class=\"progress-bar bar\" style=\"width: ");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(completedPercent), jamonWriter);
        jamonWriter.write("%\"></div>\n</div>\n");
    }

}
