/*
 * Writes the HTML for a command's details content. The command's progress summary comes first,
 * then a progress section when there are progress summaries, then an optional child-commands
 * container with filter radio buttons and a child table. A script that publishes the current time
 * comes last. The constructor copies the arguments from ImplData once into final fields. Nested
 * templates share this page's TemplateManager and writer. Translated labels are HTML-escaped, and
 * the time string is escaped for JavaScript.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.cmf.include.ChildCommandsTable;
import com.wellerix.server.web.cmf.include.InstallProgress;
import com.wellerix.server.web.cmf.include.ProgressBar;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;
import org.joda.time.Instant;

public class CommandDetailsContentImpl extends AbstractTemplateImpl
    implements CommandDetailsContent.Intf {

  private final DbCommand command;
  private final ServiceHandlerRegistry shr;
  private final List<ProgressSummary> progressSummaryList;
  private final boolean showChildCommands;
  private final boolean showAbortCommand;
  private final boolean showFailedOnly;
  private final boolean showActiveOnly;

  /**
   * There are no optional arguments to fill in, so the holder passes through unchanged.
   */
  protected static CommandDetailsContent.ImplData __jamon_setOptionalArguments(
      CommandDetailsContent.ImplData p_implData) {
    return p_implData;
  }

  /**
   * Reads the fields after the super call. All seven must already be set on ImplData, which
   * CommandDetailsContent.renderNoFlush does before construction.
   */
  public CommandDetailsContentImpl(TemplateManager p_templateManager,
      CommandDetailsContent.ImplData p_implData) {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    command = p_implData.getCommand();
    shr = p_implData.getShr();
    progressSummaryList = p_implData.getProgressSummaryList();
    showChildCommands = p_implData.getShowChildCommands();
    showAbortCommand = p_implData.getShowAbortCommand();
    showFailedOnly = p_implData.getShowFailedOnly();
    showActiveOnly = p_implData.getShowActiveOnly();
  }

  @Override
  public void renderNoFlush(final Writer jamonWriter) throws IOException {
    // Always written first. The abort flag is passed both to this summary and later to the child
    // table.
    CommandProgressSummary commandProgressSummary = new CommandProgressSummary(getTemplateManager());
    commandProgressSummary.renderNoFlush(jamonWriter, command, shr, showAbortCommand);
    jamonWriter.write("\n\n");
    // An empty list skips the heading, the progress bar and the install progress table, so the
    // page then shows only the summary before the child section.
    if (!progressSummaryList.isEmpty()) {
      jamonWriter.write("\n    <h2>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.commandProgress")), jamonWriter);
      jamonWriter.write("</h2>\n    <div class=\"toolbar\">\n        ");
      ProgressBar progressBar = new ProgressBar(getTemplateManager());
      progressBar.renderNoFlush(jamonWriter, progressSummaryList);
      jamonWriter.write("\n    </div>\n    <div class=\"tableContainer\">\n    ");
      InstallProgress installProgress = new InstallProgress(getTemplateManager());
      installProgress.renderNoFlush(jamonWriter, command, progressSummaryList);
      jamonWriter.write("\n    </div>\n");
    }
    jamonWriter.write("\n\n");

    // See if we're allowed to show the child commands container.
    // We want to show it even if we have no children, as long as we have
    // some filter the user may apply.
    boolean couldHaveChildCommands = !command.getChildren().isEmpty()
        || showFailedOnly || showActiveOnly;
    // Worked cases: with no children and both filters off, nothing is written here. With no
    // children but showFailedOnly true, the container still appears, so a user can switch the
    // filter back to All.
    if (showChildCommands && couldHaveChildCommands) {
      jamonWriter.write("\n<div class=\"child-commands-container\">\n<div class=\"Toggler child-commands-title\"\n    data-command-id=\"");
      // The same command id is written on both the toggler and the content div. Both start hidden
      // with display:none.
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(command.getId()), jamonWriter);
      jamonWriter.write("\" data-element-direction=\"next\" data-element-selector=\"div\"\n    style=\"display:none\">\n    <h2><i class=\"icon-chevron-right\"></i> ");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.childCommands")), jamonWriter);
      jamonWriter.write("</h2>\n</div>\n<div class=\"child-commands-content\"\n    data-command-id=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(command.getId()), jamonWriter);
      jamonWriter.write("\" style=\"display:none\">\n    <div class=\"form-inline\">\n        <label class=\"radio\"><input type=\"radio\" name=\"showFilter\" value=\"all\"\n            ");
      // All is checked only when neither filter flag is set. Each other radio mirrors its own
      // flag.
      if (!showFailedOnly && !showActiveOnly) {
        jamonWriter.write("checked=\"checked\"");
      }
      jamonWriter.write("/> ");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.all")), jamonWriter);
      jamonWriter.write("</label>\n        &nbsp;\n        <label class=\"radio\"><input type=\"radio\" name=\"showFilter\" value=\"failedOnly\"\n            ");
      if (showFailedOnly) {
        jamonWriter.write("checked=\"checked\"");
      }
      jamonWriter.write("/> ");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.failedOnly")), jamonWriter);
      jamonWriter.write("</label>\n        &nbsp;\n        <label class=\"radio\"><input type=\"radio\" name=\"showFilter\" value=\"activeOnly\"\n            ");
      if (showActiveOnly) {
        jamonWriter.write("checked=\"checked\"");
      }
      jamonWriter.write("/> ");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.activeOnly")), jamonWriter);
      jamonWriter.write("</label>\n    </div>\n\n    ");
      // Both filter flags are handed to the table, so selecting child rows happens there, not in
      // this template.
      ChildCommandsTable childCommandsTable = new ChildCommandsTable(getTemplateManager());
      childCommandsTable.renderNoFlush(jamonWriter, command, shr, showAbortCommand,
          showFailedOnly, showActiveOnly);
      jamonWriter.write("\n</div>\n</div><!-- child commands container -->\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/page/CommandDetailsContent\"\n], function(CommandDetailsContent) {\n    jQuery(function($) {\n        var options = {\n            commandId: ");
      // commandId and isSummaryEmpty are written as bare JavaScript literals. For example, command
      // 42 with an empty progress list gives commandId: 42 and isSummaryEmpty: true.
      Escaping.HTML.write(StandardEmitter.valueOf(command.getId()), jamonWriter);
      jamonWriter.write(",\n            isSummaryEmpty: ");
      Escaping.HTML.write(StandardEmitter.valueOf(progressSummaryList.isEmpty()), jamonWriter);
      jamonWriter.write("\n        };\n        var module = new CommandDetailsContent(options);\n    });\n});\n</script>\n");
    }
    // Written even when the child container is skipped, so every render publishes
    // updateLastRefreshed.
    jamonWriter.write("\n\n<script type=\"text/javascript\">\njQuery(function($) {\n    $.publish(\"updateLastRefreshed\", [\"");
    // The time is taken when this template renders, through new Instant(), and not when the
    // command was loaded. It is escaped for use inside a JavaScript string literal.
    Escaping.JAVASCRIPT.write(
        StandardEmitter.valueOf(Humanize.humanizeDateTimeMediumAndTZ(new Instant())),
        jamonWriter);
    jamonWriter.write("\"]);\n});\n</script>\n");
  }
}
