/*
 * Renders a modal dialog for creating or editing a snapshot policy, built on the Jamon template
 * classes, whose markup gets its behaviour in the browser from Knockout data-bind attributes. The
 * constructor first fills any optional arguments the caller left unset with this dialog's
 * defaults, then passes them to the modal base class and keeps copies in final fields.
 * child_render_1 writes the body, __jamon_innerUnit__title writes the heading and
 * __jamon_innerUnit__footer writes the buttons; they share nothing but the writer they are given.
 * The body first writes hidden text/html script templates and then a form that pulls them in by
 * id, so the HBASE or HDFS subject section and the schedule pickers are chosen on the client.
 */
package com.wellerix.server.web.cmf.bdr2;

import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

public class CreateSnapshotPolicyDialogImpl extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements CreateSnapshotPolicyDialog.Intf
{

  /**
   * Applies this dialog's defaults to each optional argument the caller did not set explicitly,
   * then lets the base class apply its own defaults. The same ImplData object is changed in place
   * and returned, so the caller's object carries the defaults afterwards.
   */
  protected static CreateSnapshotPolicyDialog.ImplData __jamon_setOptionalArguments(CreateSnapshotPolicyDialog.ImplData p_implData)
  {
    // The __IsNotDefault flag is false when no caller set the value, so only unset arguments are
    // overwritten. An explicit setBodyClass("x") survives, even if it equals the default.
    if(!p_implData.getBodyClass__IsNotDefault())
    {
      p_implData.setBodyClass("create-policy-dialog");
    }
    if(!p_implData.getDefaultVisible__IsNotDefault())
    {
      // Dialog starts hidden unless the caller asks otherwise; it is shown later on the client.
      p_implData.setDefaultVisible(false);
    }
    if(!p_implData.getDialogClass__IsNotDefault())
    {
      // modal-lg widens the dialog to fit the horizontal form and the five schedule blocks.
      p_implData.setDialogClass("modal-lg");
    }
    if(!p_implData.getId__IsNotDefault())
    {
      // This id is the DOM id of the dialog, so the client script can look it up; two dialogs
      // rendered with the default id on one page would share it.
      p_implData.setId("createSnapshotPolicyDialog");
    }
    if(!p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    // Runs after this class's defaults, so those values are already in place when the base class's
    // step sees the data.
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    // Returns the same object it was given, so it can be used inline as the super-constructor
    // argument.
    return p_implData;
  }
  /**
   * Final copies of the resolved optional arguments, read after defaulting. None of them is
   * null-checked here.
   */
  final private String dialogClass;
  final private String bodyClass;
  final private String id;
  final private boolean defaultVisible;
  final private boolean destroyOnClose;
  /**
   * Builds the dialog from a template manager and the argument holder; the optional arguments must
   * be resolved before super runs.
   */
  public CreateSnapshotPolicyDialogImpl(org.jamon.TemplateManager p_templateManager,
    CreateSnapshotPolicyDialog.ImplData p_implData)
  {
    // The static defaulting call runs before super(), since nothing else may run before it in a
    // constructor, so the base class sees the defaulted values.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Read after super returns, so each field holds either the caller's value or the default set
    // above, e.g. dialogClass is "modal-lg" when the caller set nothing.
    dialogClass = p_implData.getDialogClass();
    bodyClass = p_implData.getBodyClass();
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
    destroyOnClose = p_implData.getDestroyOnClose();
  }
  /**
   * Writes the dialog body in a fixed order: the HBASE and HDFS subject templates, five schedule
   * picker templates, an error alert, then the policy form. The templates must be written before
   * the form that names them, because Knockout finds a named template by element id when it binds.
   */
  protected void child_render_1(Writer jamonWriter) throws IOException
  {
    // The script tag with type text/html is not shown by the browser; its id must be
    // 'tmpl-snapshot-subject-' followed by the exact policy type string for the form's template
    // lookup to find it.
    jamonWriter.write("<script id=\"tmpl-snapshot-subject-HBASE\" type=\"text/html\">\n    <div class=\"control-group required-field\">\n        <label class=\"control-label\">\n            ");
    // Plain HTML escaping is used for text placed between tags.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.tables")), jamonWriter);
    jamonWriter.write("\n            <span class=\"showTooltip\" data-placement=\"top\"\n                    title=\"");
    // Strict HTML escaping is used here because the translated text lands inside a double-quoted
    // title attribute.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.snapshots.tableOrRegexHelp")), jamonWriter);
    // One text input per entry of _tableRegExps. The minus link is visible only when the list has
    // more than one entry, so the user can never remove the last row; the plus link inserts a new
    // row after the clicked one.
    jamonWriter.write("\"\n                ><i aria-hidden=\"true\" class=\"fa fa-info-circle\"></i></span>\n        </label>\n        <div class=\"controls form-inline\" data-bind=\"with: schedule\">\n            <ul class=\"paths list-unstyled unstyled cui-add-remove-list\" data-bind=\"foreach: hbaseArguments._tableRegExps\">\n                <li class=\"input-row\">\n                    <input type=\"text\" class=\"form-control input-xlarge\" rows=\"3\" data-bind=\"value: value\" required\n                        placeholder=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.snapshots.tableOrRegex")), jamonWriter);
    // The destination section is written on every render, but the ko if comment keeps it out of
    // the page unless a source is selected and that source's enableS3Stores() is truthy.
    jamonWriter.write("\">\n                    <div class=\"add-remove-controls inlineBlock\">\n                        <a href=\"#\" data-bind=\"click: $parent.hbaseArguments._tableRegExps.removeItem, visible: $parent.hbaseArguments._tableRegExps().length > 1\"><i class=\"fa fa-minus-square-o remove-item\"></i></a>\n                        <a href=\"#\" data-bind=\"click: $parent.hbaseArguments._tableRegExps.insertAfter\"><i class=\"fa fa-plus-square-o add-item\"></i></a>\n                    </div>\n                </li>\n            </ul>\n        </div>\n    </div>\n    <!-- ko if: source() && source().enableS3Stores() -->\n        <div class=\"control-group\" data-bind=\"with: schedule\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.destination")), jamonWriter);
    jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                ");
    // Renders the shared local-or-remote radio buttons inline with the same writer, so their
    // markup lands inside the controls div.
    com.wellerix.server.web.cmf.include.LocalOrRemoteRadioButtons localOrRemoteRadioButtons = new com.wellerix.server.web.cmf.include.LocalOrRemoteRadioButtons(getTemplateManager()     );
    // Binds the buttons' disabled state to $root.isEditing, so the storage choice cannot change
    // while an existing policy is edited.
    localOrRemoteRadioButtons.setDisableBinding("$root.isEditing");
    // The argument is a binding path that resolves inside the surrounding with: schedule context,
    // i.e. schedule.hbaseArguments.storage.
    localOrRemoteRadioButtons.renderNoFlush(jamonWriter, "hbaseArguments.storage");
    // The HDFS block is kept out of the page by the ko if when snapshottableDirs() is empty, so no
    // path selector appears with no options to choose from.
    jamonWriter.write("\n            </div>\n        </div>\n    <!-- /ko -->\n</script>\n\n<script id=\"tmpl-snapshot-subject-HDFS\" type=\"text/html\">\n    <div class=\"control-group\" data-bind=\"with: schedule\">\n        <!-- ko if: $parents[1].snapshottableDirs().length -->\n        <label class=\"control-label\">\n            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.paths")), jamonWriter);
    // Each path row is a select filled from snapshottableDirs(), not free text, so only listed
    // directories can be picked. The plus link also needs canAddPath to be truthy.
    jamonWriter.write("\n        </label>\n        <div class=\"controls form-inline\">\n                <ul class=\"paths list-unstyled unstyled cui-add-remove-list\" data-bind=\"foreach: hdfsArguments._pathPatterns\">\n                    <li class=\"input-row\">\n                        <select class=\"form-control input-xlarge\" data-bind=\"\n                                value: value,\n                                options: $parents[2].snapshottableDirs()\"></select>\n                        <div class=\"add-remove-controls inlineBlock\">\n                            <a href=\"#\" data-bind=\"click: $parent.hdfsArguments._pathPatterns.removeItem, visible: $parent.hdfsArguments._pathPatterns().length > 1\"><i class=\"fa fa-minus-square-o remove-item\"></i></a>\n                            <a href=\"#\" data-bind=\"click: $parent.hdfsArguments._pathPatterns.insertAfter, visible: $parents[2].canAddPath\"><i class=\"fa fa-plus-square-o add-item\"></i></a>\n                        </div>\n                    </li>\n                </ul>\n              <span class=\"help-block\">\n                  ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.snapshots.paths")), jamonWriter);
    // The minute picker is written as a template once and reused by the daily, weekly, monthly and
    // yearly blocks below.
    jamonWriter.write("\n              </span>\n        </div>\n        <!-- /ko -->\n    </div>\n</script>\n\n<script id=\"tmpl-schedule-minute-of-hour\" type=\"text/html\">\n    <select class=\"form-control input-mini\" data-bind=\"value: schedule.minuteOfHour\">\n        ");
    // Arguments are end, start, step: this writes options 00 through 59, sixty in all.
    __jamon_innerUnit__genRange(jamonWriter, 60, 0, 1);
    jamonWriter.write("\n    </select>\n    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.unit.minutes")), jamonWriter);
    jamonWriter.write("\n</script>\n\n<script id=\"tmpl-schedule-hour-of-day\" type=\"text/html\">\n    <select class=\"form-control input-mini\" data-bind=\"value: schedule.hourOfDay\">\n        ");
    // Writes options 00 through 23 for the hour of day, twenty-four in all.
    __jamon_innerUnit__genRange(jamonWriter, 24, 0, 1);
    jamonWriter.write("\n    </select>\n    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.unit.hours")), jamonWriter);
    // Day of week and month of year use option lists held by the schedule model, showing label and
    // storing value. The day-of-month input only hints a range of -28 to 28 to the browser; the
    // value is not checked here. The alert is hidden while errorMessage is empty, and inside the
    // form bindings resolve against policy, with $parent reaching the dialog model.
    jamonWriter.write("\n</script>\n\n<script id=\"tmpl-schedule-day-of-week\" type=\"text/html\">\n    <select class=\"form-control input-small\" data-bind=\"value: schedule.dayOfWeek, options: schedule.DAYS_OF_WEEK,\n                optionsText: 'label', optionsValue: 'value'\">\n    </select>\n</script>\n\n<script id=\"tmpl-schedule-day-of-month\" type=\"text/html\">\n    <input class=\"form-control input-mini\" data-bind=\"value: schedule.dayOfMonth\" type=\"number\" min=\"-28\" max=\"28\">\n</script>\n\n<script id=\"tmpl-schedule-month-of-year\" type=\"text/html\">\n    <select class=\"form-control input-small\" data-bind=\"value: schedule.monthOfYear, options: schedule.MONTHS_OF_YEAR,\n                optionsText: 'label', optionsValue: 'value'\">\n    </select>\n</script>\n\n\n<div class=\"alert alert-danger\" data-bind=\"visible: errorMessage, text: errorMessage\"></div>\n\n<form class=\"form-horizontal\" data-bind=\"with: policy\">\n    <fieldset>\n        <div class=\"control-group\" data-bind=\"css: { error: source.hasError }\">\n            <label for=\"service\" class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.service")), jamonWriter);
    // Service and name are disabled while editing, so an existing policy keeps its source and
    // name. The subject template is picked by name, e.g. policyType() "HDFS" gives
    // 'tmpl-snapshot-subject-HDFS'.
    jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                <select class=\"form-control input-xlarge\" data-bind=\"disable: $parent.isEditing, options: $parent.availableServices, optionsText: 'displayNameFull', value: source\"></select>\n                <p class=\"help-block error\" data-bind=\"visible: source.hasError, safeHTML: source.validationMessage\"></p>\n            </div>\n        </div>\n        <div class=\"control-group required-field\" data-bind=\"css: { error: name.hasError }\">\n            <label for=\"name\" class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.name")), jamonWriter);
    jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                <input type=\"text\" class=\"form-control input-xlarge\" name=\"name\" data-bind=\"disable: $parent.isEditing, textInput: name\" />\n            </div>\n        </div>\n\n        <div class=\"control-group\">\n            <label for=\"description\" class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.description")), jamonWriter);
    jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                <textarea rows=\"3\" class=\"form-control input-xlarge\" data-bind=\"textInput: description\"></textarea>\n            </div>\n        </div>\n\n        <!-- ko template: { name: 'tmpl-snapshot-subject-' + $parent.policyType() } --><!-- /ko -->\n\n        <div class=\"control-group required-field\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.schedule")), jamonWriter);
    jamonWriter.write("\n                <span class=\"showTooltip\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.snapshots.scheduleHelp")), jamonWriter);
    // The error line under the schedule label appears when hasAtLeastOneSchedule reports an error,
    // that is when no schedule type is valid. Each of the five types below has a checkbox and a
    // details panel shown only while that type is enabled.
    jamonWriter.write("\">\n                    <i aria-hidden=\"true\" class=\"fa fa-info-circle\"></i></span>\n            </label>\n            <div class=\"controls form-inline\">\n                <p class=\"help-block error\" data-bind=\"visible: schedule.hasAtLeastOneSchedule.hasError, safeHTML: schedule.hasAtLeastOneSchedule.validationMessage\"></p>\n\n                            <div class=\"checkbox\">\n                                <label data-bind=\"css: { 'active-schedule-type': schedule.hourlyEnabled }\">\n                                <input type=\"checkbox\" data-bind=\"checked: schedule.hourlyEnabled\" />\n                                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.hourly")), jamonWriter);
    jamonWriter.write("\n                                </label>\n                            </div>\n                            <div data-bind=\"visible: schedule.hourlyEnabled\">\n                                <div class=\"control-group schedule-details-controls\">\n                                    <span>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.hourly.label")), jamonWriter);
    jamonWriter.write("</span>\n                                    <!-- ko template: 'tmpl-schedule-minute-of-hour' --><!-- /ko -->\n                                </div>\n                                <div class=\"control-group schedule-details-controls\">\n                                    <span>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.hourly.number")), jamonWriter);
    // Snapshot counts hint a minimum of 1 and are required, but only the browser enforces these
    // attributes here.
    jamonWriter.write("</span>\n                                    <input type=\"number\" class=\"form-control input-mini\" min=\"1\" required data-bind=\"value: schedule.hourlySnapshots\"/ >\n                                </div>\n                            </div>\n                            <hr/>\n                            <div class=\"checkbox\">\n                                <label data-bind=\"css: { 'active-schedule-type': schedule.dailyEnabled }\">\n                                <input type=\"checkbox\" data-bind=\"checked: schedule.dailyEnabled\" />\n                                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.daily")), jamonWriter);
    jamonWriter.write("\n                                </label>\n                            </div>\n                            <div data-bind=\"visible: schedule.dailyEnabled\">\n                                <div class=\"control-group schedule-details-controls\">\n                                    <span>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.daily.label")), jamonWriter);
    // Daily picks hour then minute, reusing the two range templates in that order.
    jamonWriter.write("</span>\n                                    <!-- ko template: 'tmpl-schedule-hour-of-day' --><!-- /ko -->\n                                    <!-- ko template: 'tmpl-schedule-minute-of-hour' --><!-- /ko -->\n                                </div>\n                                <div class=\"control-group schedule-details-controls\">\n                                    <span>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.daily.number")), jamonWriter);
    jamonWriter.write("</span>\n                                    <input type=\"number\" class=\"form-control input-mini\" min=\"1\" required data-bind=\"value: schedule.dailySnapshots\"/ >\n                                </div>\n                            </div>\n                            <hr/>\n                            <div class=\"checkbox\">\n                                <label data-bind=\"css: { 'active-schedule-type': schedule.weeklyEnabled }\">\n                                <input type=\"checkbox\" data-bind=\"checked: schedule.weeklyEnabled\" />\n                                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.weekly")), jamonWriter);
    jamonWriter.write("\n                                </label>\n                            </div>\n                            <div data-bind=\"visible: schedule.weeklyEnabled\">\n                                <div class=\"control-group schedule-details-controls\">\n                                    <span>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.weekly.label")), jamonWriter);
    // Weekly adds a day of week after the time, joined by the translated "on" label.
    jamonWriter.write("</span>\n                                    <!-- ko template: 'tmpl-schedule-hour-of-day' --><!-- /ko -->\n                                    <!-- ko template: 'tmpl-schedule-minute-of-hour' --><!-- /ko -->\n                                    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.on")), jamonWriter);
    jamonWriter.write("\n                                    <!-- ko template: 'tmpl-schedule-day-of-week' --><!-- /ko -->\n                                </div>\n                                <div class=\"control-group schedule-details-controls\">\n                                    <span>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.weekly.number")), jamonWriter);
    jamonWriter.write("</span>\n                                    <input type=\"number\" class=\"form-control input-mini\" min=\"1\" required data-bind=\"value: schedule.weeklySnapshots\"/ >\n                                </div>\n                            </div>\n                            <hr/>\n                            <div class=\"checkbox\">\n                                <label data-bind=\"css: { 'active-schedule-type': schedule.monthlyEnabled }\">\n                                <input type=\"checkbox\" data-bind=\"checked: schedule.monthlyEnabled\" />\n                                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.monthly")), jamonWriter);
    jamonWriter.write("\n                                </label>\n                            </div>\n                            <div data-bind=\"visible: schedule.monthlyEnabled\">\n                                <div class=\"control-group schedule-details-controls\">\n                                    <span>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.monthly.label")), jamonWriter);
    // Monthly picks a day of month instead of a day of week, followed by a translated suffix and a
    // help tooltip.
    jamonWriter.write("</span>\n                                    <!-- ko template: 'tmpl-schedule-hour-of-day' --><!-- /ko -->\n                                    <!-- ko template: 'tmpl-schedule-minute-of-hour' --><!-- /ko -->\n                                    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.on")), jamonWriter);
    jamonWriter.write("\n                                    <!-- ko template: 'tmpl-schedule-day-of-month' --><!-- /ko -->\n                                    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.monthly.daySuffix")), jamonWriter);
    jamonWriter.write("\n                                    <span class=\"showTooltip\" data-placement=\"top\"\n                                            title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.snapshots.monthlyHelp")), jamonWriter);
    jamonWriter.write("\">\n                                        <i aria-hidden=\"true\" class=\"fa fa-info-circle\"></i>\n                                    </span>\n                                </div>\n                                <div class=\"control-group schedule-details-controls\">\n                                    <span>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.monthly.number")), jamonWriter);
    jamonWriter.write("</span>\n                                    <input type=\"number\" class=\"form-control input-mini\" min=\"1\" required data-bind=\"value: schedule.monthlySnapshots\"/ >\n                                </div>\n                            </div>\n                            <hr/>\n                            <div class=\"checkbox\">\n                                <label data-bind=\"css: { 'active-schedule-type': schedule.yearlyEnabled }\">\n                                <input type=\"checkbox\" data-bind=\"checked: schedule.yearlyEnabled\" />\n                                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.yearly")), jamonWriter);
    jamonWriter.write("\n                                </label>\n                            </div>\n                            <div data-bind=\"visible: schedule.yearlyEnabled\">\n                                <div class=\"control-group schedule-details-controls\">\n                                    <span>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.yearly.label")), jamonWriter);
    // Yearly combines time, day of month and month of year in one row.
    jamonWriter.write("</span>\n                                    <!-- ko template: 'tmpl-schedule-hour-of-day' --><!-- /ko -->\n                                    <!-- ko template: 'tmpl-schedule-minute-of-hour' --><!-- /ko -->\n                                    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.on")), jamonWriter);
    jamonWriter.write("\n                                    <!-- ko template: 'tmpl-schedule-day-of-month' --><!-- /ko -->\n                                    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.yearly.daySuffix")), jamonWriter);
    jamonWriter.write("\n                                    <!-- ko template: 'tmpl-schedule-month-of-year' --><!-- /ko -->\n                                </div>\n                                <div class=\"control-group schedule-details-controls\">\n                                    <span>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.yearly.number")), jamonWriter);
    jamonWriter.write("</span>\n                                    <input type=\"number\" class=\"form-control input-mini\" min=\"1\" required data-bind=\"value: schedule.yearlySnapshots\"/ >\n                                </div>\n                            </div>\n            </div>\n        </div>\n\n        <div class=\"control-group\">\n            <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.alerts")), jamonWriter);
    // The four alert checkboxes bind to flags on the schedule via with: schedule, independent of
    // which schedule types are enabled.
    jamonWriter.write("</label>\n            <div class=\"controls\" data-bind=\"with: schedule\">\n                <div class=\"checkbox\">\n                    <label>\n                    <input type=\"checkbox\" data-bind=\"checked: alertOnFail\" />\n                    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.onFailure")), jamonWriter);
    jamonWriter.write("\n                    </label>\n                </div>\n                <div class=\"checkbox\">\n                <label>\n                    <input type=\"checkbox\" data-bind=\"checked: alertOnStart\" />\n                    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.onStart")), jamonWriter);
    jamonWriter.write("\n                </label>\n                </div>\n                <div class=\"checkbox\">\n                <label>\n                    <input type=\"checkbox\" data-bind=\"checked: alertOnSuccess\" />\n                    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.onSuccess")), jamonWriter);
    jamonWriter.write("\n                </label>\n                </div>\n                <div class=\"checkbox\">\n                <label>\n                    <input type=\"checkbox\" data-bind=\"checked: alertOnAbort\" />\n                    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshots.onAbort")), jamonWriter);
    jamonWriter.write("\n                </label>\n                </div>\n            </div>\n        </div>\n\n    </fieldset>\n</form>\n");
  }
  // Writes two-digit <option> entries from start (inclusive) to end (exclusive).
  private void __jamon_innerUnit__genRange(Writer jamonWriter, int end, int start, int granularity) throws IOException {
    // Steps by granularity from start up to but not including end, so (60, 0, 15) writes 00, 15,
    // 30, 45. Granularity must be positive: zero never advances i, and with start below end the
    // loop does not end.
    for (int i=start; i < end; i+=granularity) {
      jamonWriter.write("\n      <option>");
      // %02d pads to two digits, so 5 becomes "05"; with no value attribute on the option, the
      // selected value seen by the binding is that padded text.
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( String.format("%02d", i)), jamonWriter);
      jamonWriter.write("</option>\n    ");
    }
    // The final newline is written even when start is not below end, in which case no options are
    // written at all.
    jamonWriter.write("\n");
  }
  /**
   * Writes both headings and lets isEditing choose between them; the two bindings are opposites,
   * so exactly one is visible at a time.
   */
  protected void __jamon_innerUnit__title(Writer jamonWriter) throws IOException
  {
    jamonWriter.write("<span data-bind=\"visible: !isEditing()\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.createSnapshotPolicy")), jamonWriter);
    jamonWriter.write("</span>\n    <span data-bind=\"visible: isEditing\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.editSnapshotPolicy")), jamonWriter);
    jamonWriter.write("</span>\n");
  }
  /**
   * Writes the cancel button unit first, then the save button. Save is clickable only while
   * canSave is truthy and calls onSaveHandler on the dialog's model.
   */
  protected void __jamon_innerUnit__footer(Writer jamonWriter) throws IOException
  {
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n    <button class=\"btn btn-primary\" data-bind=\"click: onSaveHandler, enable: canSave\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.savePolicy")), jamonWriter);
    jamonWriter.write("</button>\n");
  }
}
