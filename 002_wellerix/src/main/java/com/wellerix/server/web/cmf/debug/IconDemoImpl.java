/*
 * Writes the body of the icon demo page: an HTML table in which each cell lists every constant of
 * one status enum, in EnumSet.allOf order, beside the icon markup used for it. Some cells build
 * the markup inline from CSS class names. Most delegate to a small icon template per enum, with a
 * fresh proxy created for every constant, all sharing this page's TemplateManager and writer. No
 * state is kept between cells, so a constant added to any of these enums appears here without a
 * code change.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmon.CMONSchema;
import com.wellerix.cmon.domain.ActivityStatus;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.server.web.cmf.include.CommandStateAndIcon;
import com.wellerix.server.web.cmf.include.DisplayStatusAndIcon;
import com.wellerix.server.web.cmf.include.HealthAndIcon;
import com.wellerix.server.web.cmf.include.ProcessStateAndIcon;
import com.wellerix.server.web.cmf.include.RoleStateAndIcon;
import com.wellerix.server.web.cmf.include.ServiceStateAndIcon;
import com.wellerix.server.web.cmon.include.JobStatus;
import com.wellerix.server.web.cmon.include.TaskStatus;

import java.io.IOException;
import java.io.Writer;
import java.util.EnumSet;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class IconDemoImpl
  extends DebugBaseImpl
  implements IconDemo.Intf
{
    
    /**
     * Returns the same object after DebugBaseImpl fills in optional defaults, so the call fits
     * inside super(...).
     */
    protected static IconDemo.ImplData __jamon_setOptionalArguments(IconDemo.ImplData p_implData)
    {
        DebugBaseImpl.__jamon_setOptionalArguments(p_implData);
        return p_implData;
    }
    
    public IconDemoImpl(TemplateManager p_templateManager, IconDemo.ImplData p_implData)
    {
        super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    }
    
    /**
     * The first table row has three cells (progress states, loose icons, an empty cell), and the
     * second has eight, one per enum group. The literal strings open and close tags across loop
     * boundaries, so they have to be edited together.
     */
    @Override
    protected void child_render_3(final Writer jamonWriter)
      throws IOException
    {
        jamonWriter.write("<h1>Icon Demo</h1>\n\n<table>\n    <tr>\n        <td>\n            <h2>FirstRunCommand.ProgressSummary.State</h2>\n            <table class=\"DataTable\">\n                <tbody>\n                ");
        // Each progress state is written twice, HTML-escaped: once as a CSS class on the row and
        // once as visible text. The icon span itself is empty and carries only the Icon24x24
        // class.
        for(ProgressSummary.State state : EnumSet.allOf(ProgressSummary.State.class)) {
            jamonWriter.write("\n                <tr class=\"FirstRunProgressRow ");
            Escaping.HTML.write(StandardEmitter.valueOf( state), jamonWriter);
            jamonWriter.write("\">\n                    <td>");
            Escaping.HTML.write(StandardEmitter.valueOf( state), jamonWriter);
            jamonWriter.write("</td><td class=\"progressCell\"><span class=\"Icon24x24\"></span></td>\n                </tr>\n                ");
        }
        jamonWriter.write("\n                </tbody>\n            </table>\n\n            ");
        // The same states again as div rows instead of table rows, so both layouts appear side by
        // side.
        for(ProgressSummary.State state : EnumSet.allOf(ProgressSummary.State.class)) {
            jamonWriter.write("\n            <div class=\"FirstRunProgressRow ");
            Escaping.HTML.write(StandardEmitter.valueOf( state), jamonWriter);
            jamonWriter.write("\">\n                <span>");
            Escaping.HTML.write(StandardEmitter.valueOf( state), jamonWriter);
            jamonWriter.write(": </span><span class=\"progressCell\"><span class=\"Icon24x24\"></span></span>\n            </div>\n            ");
        }
        // These icons are fixed class names with sample text; nothing in this cell depends on an
        // enum.
        jamonWriter.write("\n        </td>\n        <td>\n\n            <h2>Various inline icons</h2>\n            <p>IconSpinnerLightBlueBg16x16 <span class=\"IconSpinnerLightBlueBg16x16\"></span></p>\n            <p>IconCheckmark16x16 <span class=\"IconCheckmark16x16\"></span> Host ready: 3 ms response time.</p>\n            <p>IconWarning16x16 <span class=\"IconWarning16x16\"></span> display state</p>\n            <p>IconSpinner16x16 <span class=\"IconSpinner16x16\"></span></p>\n            <p>IconError16x16 <span class=\"IconError16x16\"></span></p>\n            <p>IconErase16x16 <span class=\"IconErase16x16\"></span></p>\n\n        </td>\n        <td>\n        </td>\n    </tr>\n    <tr>\n        <td>\n            <h2>Enums.ProcessState</h2>\n            <table class=\"DataTable\">\n                <tbody>\n                ");
        // One new ProcessStateAndIcon per constant, rendered first inside table rows and then, in
        // the next loop, inside paragraphs.
        for(ProcessState state : EnumSet.allOf(ProcessState.class)) {
            jamonWriter.write("\n                <tr>\n                    <td>");
            ProcessStateAndIcon processStateAndIconInTable = new ProcessStateAndIcon(getTemplateManager());
            processStateAndIconInTable.renderNoFlush(jamonWriter, state);
            jamonWriter.write("</td>\n                </tr>\n                ");
        }
        jamonWriter.write("\n                </tbody>\n            </table>\n\n            ");
        for(ProcessState state : EnumSet.allOf(ProcessState.class)) {
            jamonWriter.write("\n            <p>");
            ProcessStateAndIcon processStateAndIcon = new ProcessStateAndIcon(getTemplateManager());
            processStateAndIcon.renderNoFlush(jamonWriter, state);
            jamonWriter.write("</p>\n            ");
        }
        jamonWriter.write("\n        </td>\n        <td>\n            <h2>RoleState</h2>\n            ");
        // Every RoleState is shown with the third argument false. The two calls after the loop
        // repeat only RUNNING and STARTING with it true, so those two states appear twice.
        for(RoleState state : EnumSet.allOf(RoleState.class)) {
            jamonWriter.write("\n            <p>");
            RoleStateAndIcon roleStateAndIcon = new RoleStateAndIcon(getTemplateManager());
            roleStateAndIcon.renderNoFlush(jamonWriter, state, false);
            jamonWriter.write("</p>\n            ");
        }
        jamonWriter.write("\n            <p>");
        RoleStateAndIcon runningRoleStateAndIcon = new RoleStateAndIcon(getTemplateManager());
        runningRoleStateAndIcon.renderNoFlush(jamonWriter, RoleState.RUNNING, true);
        jamonWriter.write("</p>\n            <p>");
        RoleStateAndIcon startingRoleStateAndIcon = new RoleStateAndIcon(getTemplateManager());
        startingRoleStateAndIcon.renderNoFlush(jamonWriter, RoleState.STARTING, true);
        jamonWriter.write("</p>\n        </td>\n        <td>\n            <h2>ServiceState</h2>\n            ");
        // Same pattern as RoleState: all constants with false, then RUNNING and STARTING again
        // with true.
        for(ServiceState state : EnumSet.allOf(ServiceState.class)) {
            jamonWriter.write("\n            <p>");
            ServiceStateAndIcon serviceStateAndIcon = new ServiceStateAndIcon(getTemplateManager());
            serviceStateAndIcon.renderNoFlush(jamonWriter, state, false);
            jamonWriter.write("</p>\n            ");
        }
        jamonWriter.write("\n            <p>");
        ServiceStateAndIcon runningServiceStateAndIcon = new ServiceStateAndIcon(getTemplateManager());
        runningServiceStateAndIcon.renderNoFlush(jamonWriter, ServiceState.RUNNING, true);
        jamonWriter.write("</p>\n            <p>");
        ServiceStateAndIcon startingServiceStateAndIcon = new ServiceStateAndIcon(getTemplateManager());
        startingServiceStateAndIcon.renderNoFlush(jamonWriter, ServiceState.STARTING, true);
        jamonWriter.write("</p>\n        </td>\n        <td>\n            <h2>DisplayStatus</h2>\n            ");
        // DisplayStatusAndIcon takes only the constant, with no extra flag.
        for(DisplayStatus status : EnumSet.allOf(DisplayStatus.class)) {
            jamonWriter.write("\n            <p>");
            DisplayStatusAndIcon displayStatusAndIcon = new DisplayStatusAndIcon(getTemplateManager());
            displayStatusAndIcon.renderNoFlush(jamonWriter, status);
            jamonWriter.write("</p>\n            ");
        }
        jamonWriter.write("\n        </td>\n        <td>\n            <h2>Enums.CommandState</h2>\n            ");
        // CommandStateAndIcon takes the state as a string plus two flags, which the trailing text
        // labels Active and Success. This loop writes the two active variants for each state, and
        // the next loop writes the two inactive ones. With three states, for example, the column
        // shows six active lines and then six inactive ones, rather than grouping all four
        // variants by state.
        for(Enums.CommandState state : EnumSet.allOf(Enums.CommandState.class)) {
            jamonWriter.write("\n            <p>");
            CommandStateAndIcon activeSuccessCommandStateAndIcon = new CommandStateAndIcon(getTemplateManager());
            activeSuccessCommandStateAndIcon.renderNoFlush(jamonWriter, state.toString(), true, true);
            jamonWriter.write(" Active=true, Success=true</p>\n            <p>");
            CommandStateAndIcon activeFailureCommandStateAndIcon = new CommandStateAndIcon(getTemplateManager());
            activeFailureCommandStateAndIcon.renderNoFlush(jamonWriter, state.toString(), true, false);
            jamonWriter.write(" Active=true, Success=false</p>\n            ");
        }
        jamonWriter.write("\n\n            ");
        for(Enums.CommandState state : EnumSet.allOf(Enums.CommandState.class)) {
            jamonWriter.write("\n            <p>");
            CommandStateAndIcon inactiveSuccessCommandStateAndIcon = new CommandStateAndIcon(getTemplateManager());
            inactiveSuccessCommandStateAndIcon.renderNoFlush(jamonWriter, state.toString(), false, true);
            jamonWriter.write(" Active=false, Success=true</p>\n            <p>");
            CommandStateAndIcon inactiveFailureCommandStateAndIcon = new CommandStateAndIcon(getTemplateManager());
            inactiveFailureCommandStateAndIcon.renderNoFlush(jamonWriter, state.toString(), false, false);
            jamonWriter.write(" Active=false, Success=false</p>\n            ");
        }
        jamonWriter.write("\n        </td>\n        <td>\n            <h2>Job Status</h2>\n            ");
        // JobStatus receives the status name, and the same name is then written again as escaped
        // text right after its output.
        for(ActivityStatus status : EnumSet.allOf(ActivityStatus.class)) {
            jamonWriter.write("\n            <p>");
            JobStatus jobStatus = new JobStatus(getTemplateManager());
            jobStatus.renderNoFlush(jamonWriter, status.toString());
            Escaping.HTML.write(StandardEmitter.valueOf( status.toString()), jamonWriter);
            jamonWriter.write("</p>\n            ");
        }
        jamonWriter.write("\n        </td>\n        <td>\n            <h2>Attempt Status</h2>\n            ");
        // Same as the job column, using TaskStatus for each AttemptStatus name.
        for(CMONSchema.AttemptStatus status : EnumSet.allOf(CMONSchema.AttemptStatus.class)) {
            jamonWriter.write("\n            <p>");
            TaskStatus taskStatus = new TaskStatus(getTemplateManager());
            taskStatus.renderNoFlush(jamonWriter, status.toString());
            Escaping.HTML.write(StandardEmitter.valueOf( status.toString()), jamonWriter);
            jamonWriter.write("</p>\n            ");
        }
        jamonWriter.write("\n        </td>\n        <td>\n            <h2>Health</h2>\n            ");
        // HealthAndIcon takes the summary constant itself rather than its string.
        for(HealthTestResult.Summary health : EnumSet.allOf(HealthTestResult.Summary.class)) {
            jamonWriter.write("\n            <p>");
            HealthAndIcon healthAndIcon = new HealthAndIcon(getTemplateManager());
            healthAndIcon.renderNoFlush(jamonWriter, health);
            jamonWriter.write("</p>\n            ");
        }
        // Closes the second row and the outer table opened at the start of this method.
        jamonWriter.write("\n        </td>\n    </tr>\n</table>\n");
    }
    
}
