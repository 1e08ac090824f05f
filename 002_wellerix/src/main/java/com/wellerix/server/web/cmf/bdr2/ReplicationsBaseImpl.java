/*
 * Writes the Knockout client-side templates that the replication pages share, then hands the rest
 * of the page to a subclass. renderNoFlush emits each template as a script block of type
 * text/html. The browser does not run these blocks, and Knockout bindings look them up by id.
 * Labels come from I18n. Text between tags goes through HTML escaping, and text inside
 * double-quoted attributes goes through STRICT_HTML. After the last template, child_render_1
 * supplies the subclass's own markup, so every shared template already sits in the output before
 * it.
 */
package com.wellerix.server.web.cmf.bdr2;

import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;

/**
 * Abstract because the page body is left to child_render_1, which subclasses must implement.
 */
public abstract class ReplicationsBaseImpl extends AbstractTemplateImpl
implements ReplicationsBase.Intf
{
  /**
   * Takes no optional arguments, so the ImplData is returned unchanged.
   */
  protected static ReplicationsBase.ImplData __jamon_setOptionalArguments(ReplicationsBase.ImplData p_implData)
  {
    return p_implData;
  }
  
  public ReplicationsBaseImpl(TemplateManager p_templateManager, ReplicationsBase.ImplData p_implData)
  {
    // The ImplData passes through __jamon_setOptionalArguments before the superclass stores it.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  /**
   * Writes the templates in a fixed sequence and calls child_render_1 last. The writer is neither
   * flushed nor closed here.
   */
  public void renderNoFlush(final Writer jamonWriter)
  throws IOException
  {
    // The peer suffix, "@ peerName", is rendered only when the bound item has a truthy peerName.
    // Otherwise only the service and cluster names show.
    jamonWriter.write("<script type=\"text/html\" id=\"template-service-reference-multiline\">\n    <span class=\"service-name\" data-bind=\"text: serviceDisplayName\"></span>\n    <br>\n    <span class=\"clustername\" data-bind=\"text: clusterDisplayName\"></span>\n    <!-- ko if: $data.peerName -->\n        @ <span class=\"peername\" data-bind=\"text: peerName\"></span>\n    <!-- /ko -->\n</script>\n\n<script id=\"template-format-dry-run-label\" type=\"text/html\">\n    <span class=\"dry-run-label\" data-bind=\"visible: isDryRun\" style=\"display:none\">\n        ");
    // The dry-run label starts with display:none inline, so it stays hidden until the visible
    // binding on isDryRun has been evaluated.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.dryRun") ), jamonWriter);
    jamonWriter.write("\n    </span>\n</script>\n\n\n<script type=\"text/html\" id=\"template-objects-description\">\n\n  <!-- ko with: $data.hdfsArguments -->\n  <dt>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.from") ), jamonWriter);
    jamonWriter.write("</dt>\n  <dd data-bind=\"formattedPath: sourcePath, format: 'full'\" aria-label=\"");
    // aria-label sits inside a double-quoted attribute, so this uses STRICT_HTML, while element
    // text elsewhere uses HTML escaping.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.source") ), jamonWriter);
    jamonWriter.write("\"></dd>\n\n  <dt>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.to") ), jamonWriter);
    jamonWriter.write("</dt>\n  <dd data-bind=\"formattedPath: destinationPath, format: 'full'\" aria-label=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.destination") ), jamonWriter);
    jamonWriter.write("\"></dd>\n  <!-- /ko-->\n\n  <!-- ko with: $data.hiveArguments -->\n  <dt>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.objects") ), jamonWriter);
    // tableFilters is called as an observable, and each span checks that it is truthy first. A
    // non-empty list shows the custom-databases label and an empty list shows the all-databases
    // label. When tableFilters() is null or undefined, neither span renders.
    jamonWriter.write(": </dt>\n  <dd>\n    <span data-bind=\"if: $data.tableFilters() && $data.tableFilters().length > 0\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.customDatabases") ), jamonWriter);
    jamonWriter.write("</span>\n    <span data-bind=\"if: $data.tableFilters() && $data.tableFilters().length === 0\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.allDatabases") ), jamonWriter);
    // Inside the cloud block, each heading depends on its own account. From shows when
    // sourceAccount is set and To shows when destinationAccount is set, and the path dd shows
    // whenever cloudRootPath is truthy. With both accounts set, both headings appear above a
    // single path.
    jamonWriter.write("</span>\n  </dd>\n\n  <!-- ko if: ko.unwrap($data.cloudRootPath) -->\n    <!-- ko if: ko.unwrap($data.sourceAccount) -->\n    <dt>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.from") ), jamonWriter);
    jamonWriter.write("</dt>\n    <!-- /ko -->\n\n    <!-- ko if: ko.unwrap($data.destinationAccount) -->\n    <dt>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.to") ), jamonWriter);
    jamonWriter.write("</dt>\n    <!-- /ko -->\n\n    <dd data-bind=\"text: $data.cloudRootPath\"></dd>\n  <!-- /ko-->\n\n  <!-- /ko-->\n\n</script>\n\n<script type=\"text/html\" id=\"template-hdfs-objects-tooltip-content\">\n  <h4>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.paths") ), jamonWriter);
    jamonWriter.write("</h4>\n  ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.source") ), jamonWriter);
    jamonWriter.write(": <span data-bind=\"text: sourcePath\"></span><br>\n  ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.destination") ), jamonWriter);
    jamonWriter.write(": <span data-bind=\"text: destinationPath\"></span><br>\n</script>\n\n<script type=\"text/html\" id=\"template-hive-objects-tooltip-content\">\n  <h4>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.tables") ), jamonWriter);
    // The disabled label shows when the schedule is paused or its status() is
    // 'disabled-hive-on-tez'.
    jamonWriter.write("</h4>\n  <span data-bind=\"foreach: $data.tableFilters\">\n      <span data-bind=\"text: database\"></span>:<span data-bind=\"text: tableName\"></span><br>\n  </span>\n</script>\n\n<script type=\"text/html\" id=\"template-nextrun-cell\">\n  <!-- ko if: paused || status() === 'disabled-hive-on-tez' -->\n    <i class=\"text-muted fa fa-calendar\" aria-hidden=\"true\"></i>\n    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.state.disabled") ), jamonWriter);
    jamonWriter.write("\n  <!-- /ko -->\n  <!-- ko ifnot: paused -->\n    <span class=\"nextrun-tooltip-container tooltip-trigger nowrap\">\n        <!-- ko if: nextRun -->\n        <span data-bind=\"tooltip: {\n                    titleTemplate: 'template-nextrun-tooltip-content',\n                    titleCssClass: 'nextrun-tooltip',\n                    html: true,\n                    placement: 'bottom',\n                    container: '#' + ");
    // With the default argument this writes 'schedule-id-'+ $data.id(). The container then
    // evaluates to '#' + 'schedule-id-'+ $data.id() + ' .nextrun-tooltip-container'. For a
    // schedule with id 7, that is "#schedule-id-7 .nextrun-tooltip-container".
    __jamon_innerUnit__generateIdFromSchedule(jamonWriter, __jamon__get_Method_Opt_data_default());
    jamonWriter.write(" + ' .nextrun-tooltip-container'\n                }\">\n            <i class=\"fa fa-calendar\" aria-hidden=\"true\"></i>\n            <span data-bind=\"formattedDate: nextRun, formattedDateMethod: 'humanizeDateShort'\"></span>\n        </span>\n        <!-- /ko -->\n        <!-- ko ifnot: nextRun -->\n        <span data-bind=\"tooltip: {\n                    titleTemplate: 'template-nextrun-tooltip-content',\n                    titleCssClass: 'nextrun-tooltip',\n                    html: true,\n                    placement: 'bottom',\n                    container: '#' + ");
    // This is the same container expression as the nextRun branch, so both branches anchor their
    // tooltip to the same element.
    __jamon_innerUnit__generateIdFromSchedule(jamonWriter, __jamon__get_Method_Opt_data_default());
    jamonWriter.write(" + ' .nextrun-tooltip-container'\n                }\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.replication.noneScheduled") ), jamonWriter);
    jamonWriter.write("</span>\n        <!-- /ko -->\n    </span>\n  <!-- /ko -->\n</script>\n\n<script type=\"text/html\" id=\"template-nextrun-tooltip-content\">\n  <h4>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.schedulingInfo") ), jamonWriter);
    jamonWriter.write("</h4>\n  ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.runsFrom") ), jamonWriter);
    jamonWriter.write(": <span data-bind=\"formattedDate: startTime\"></span><br>\n  ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.repeats") ), jamonWriter);
    jamonWriter.write(": <span data-bind=\"text: formattedPeriodicity\"></span><br>\n  <!-- ko if: endTime -->\n    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.runsUntil") ), jamonWriter);
    jamonWriter.write(": <span data-bind=\"formattedDate: endTime\"></span><br>\n  <!-- /ko -->\n  <!-- ko if: nextRun -->\n    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.nextRun") ), jamonWriter);
    // The first test reads success directly and the second calls success(). The second form needs
    // success to be a Knockout observable for the failure icon to evaluate correctly.
    jamonWriter.write(": <span data-bind=\"formattedDate: nextRun\"></span><br>\n  <!-- /ko -->\n</script>\n\n<script type=\"text/html\" id=\"tmpl-icon-lastrun-result\">\n  <!-- ko if: success -->\n  <i class=\"success fa fa-check-circle\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.successful") ), jamonWriter);
    jamonWriter.write("\"></i>\n  <!-- /ko -->\n  <!-- ko if: !success() -->\n  <i class=\"error fa fa-exclamation-circle\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.failed") ), jamonWriter);
    // The progress bar renders only when result.progress is truthy, and its width comes from
    // progress.percent.
    jamonWriter.write("\"></i>\n  <!-- /ko -->\n</script>\n\n<script type=\"text/html\" id=\"template-replication-command-progress\">\n    <!-- ko with: $data.result -->\n      <div class=\"usage\" data-bind=\"if: $data.progress\">\n        <span class=\"usage-reading\" data-bind=\"text: progress.displayString\"></span>\n        <span class=\"usage-bar usage-low\" data-bind=\"style: {width: progress.percent}\"></span>\n        <span class=\"usage-bar-rest\"></span>\n      </div>\n    <!-- /ko -->\n</script>\n\n\n");
    // The subclass content is written after all shared templates, so its bindings can refer to any
    // template id defined above.
    child_render_1(jamonWriter);
    jamonWriter.write("\n");
  }
  
  /**
   * This hook supplies the page-specific markup. It is called exactly once, at the end of
   * renderNoFlush.
   */
  protected abstract void child_render_1(Writer jamonWriter)
  throws IOException;
  
  /**
   * Writes a JavaScript expression, not a literal id. The data argument names the binding-context
   * object whose id() is concatenated at bind time. It is HTML-escaped because the expression
   * lands inside a data-bind attribute.
   */
  protected void __jamon_innerUnit__generateIdFromSchedule(final Writer jamonWriter, final String data)
  throws IOException
  {
    jamonWriter.write("'schedule-id-'+ ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(data), jamonWriter);
    jamonWriter.write(".id()\n");
  }
  /**
   * "$data" makes the generated expression read the id of the current Knockout binding context.
   */
  protected String __jamon__get_Method_Opt_data_default()
  {
    return "$data";
  }
  
  
}
