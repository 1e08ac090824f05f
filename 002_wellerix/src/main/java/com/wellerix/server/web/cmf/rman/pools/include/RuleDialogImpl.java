/*
 * Supplies the rule editor dialog's default settings, body, title and footer, plus a client-side
 * template for the rule form, all written as fixed HTML with Knockout bindings. Its constructor
 * first fills any unset optional arguments, then lets ModalDialogBaseImpl apply its own defaults,
 * and only then copies five settings into final fields. The body form hosts the Knockout template
 * tmpl-rman-edit-rule with selectedEntry as its data, and the end unit emits that template as a
 * script block, so both must be on the page for the form to show. The bindings expect a client
 * view model offering names such as isAddMode, isEditMode, onOK, enableOKButton, isSaving and
 * selectedEntry.
 */
package com.wellerix.server.web.cmf.rman.pools.include;

public class RuleDialogImpl
  extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements RuleDialog.Intf
{
  
  /**
   * Applies a default to each of five optional arguments only when its IsNotDefault flag is false,
   * so a value the caller set is kept. For example, an unset id becomes ruleDialog while a
   * caller-set id stays as given. The same holds for the template id, the dialog class, visibility
   * (false) and destroy-on-close (false). The base defaults are applied afterwards, and the same
   * ImplData object is returned so the call fits inside the super argument.
   */
  protected static RuleDialog.ImplData __jamon_setOptionalArguments(RuleDialog.ImplData p_implData)
  {
    if(! p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(false);
    }
    if(! p_implData.getTemplateId__IsNotDefault())
    {
      p_implData.setTemplateId("tmpl-rman-rule-dialog");
    }
    if(! p_implData.getDialogClass__IsNotDefault())
    {
      p_implData.setDialogClass("rule-dialog modal-lg");
    }
    if(! p_implData.getId__IsNotDefault())
    {
      p_implData.setId("ruleDialog");
    }
    if(! p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  /**
   * These fields are read once in the constructor after the defaults are applied, so they hold the
   * filled-in values.
   */
  final private String dialogClass;
  final private String id;
  final private boolean defaultVisible;
  final private String templateId;
  final private boolean destroyOnClose;
  public RuleDialogImpl(org.jamon.TemplateManager p_templateManager, RuleDialog.ImplData p_implData)
  {
    // Java requires the super call to come first, so the defaults are applied inside its argument;
    // this way both the base constructor and the field copies below see the filled-in values.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    dialogClass = p_implData.getDialogClass();
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
    templateId = p_implData.getTemplateId();
    destroyOnClose = p_implData.getDestroyOnClose();
  }
  
  @Override
  protected void child_render_1(final java.io.Writer jamonWriter) throws java.io.IOException
  {
    // The form-horizontal class pairs with the control-group, control-label and controls wrappers
    // used by the rule template from the end unit.
    jamonWriter.write("<form class=\"form-horizontal\">\n  ");
    jamonWriter.write("<!-- ko template: {name: 'tmpl-rman-edit-rule', data: selectedEntry} --><!-- /ko -->");
    jamonWriter.write("\n");
    jamonWriter.write("</form>\n\n");
  }
  
  @Override
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter) throws java.io.IOException
  {
    // Both spans are always written; the isAddMode and isEditMode bindings decide which one is
    // visible, so one dialog serves both creating and editing a rule.
    jamonWriter.write("<span data-bind=\"visible: isAddMode, i18n: 'ui.rman.pool.createSchedulingRule'\"></span>\n<span data-bind=\"visible: isEditMode, i18n: 'ui.rman.pool.editSchedulingRule'\"></span>\n");
  }
  
  @Override
  protected void __jamon_innerUnit__footer(final java.io.Writer jamonWriter) throws java.io.IOException
  {
    // The cancel button is the base dialog's unit, written before the action button.
    __jamon_innerUnit__cancelButton(jamonWriter);
    // enableOKButton both enables the button and adds btn-primary, so a disabled button is shown
    // with plain default styling. The label shows create or save according to the mode, and the
    // spinner turns while isSaving is true.
    jamonWriter.write("\n<button class=\"btn btn-default\" data-bind=\"click: onOK, css: { 'btn-primary': enableOKButton }, enable: enableOKButton\">\n  <!-- ko if: isAddMode --><span data-bind=\"i18n: 'ui.rman.pool.create'\"></span><!-- /ko -->\n  <!-- ko if: isEditMode --><span data-bind=\"i18n: 'ui.rman.pool.save'\"></span><!-- /ko -->\n  <i data-bind=\"spinner: { spin: isSaving }\"></i>\n</button>\n");
  }
  
  @Override
  protected void __jamon_innerUnit__end(final java.io.Writer jamonWriter) throws java.io.IOException
  {
    // The config-set block shows a read-only name in edit mode. In add mode the user either names
    // a new set, cloned from an existing one and flagged when the name is taken, or picks an
    // existing set; that radio is disabled when only one name exists, and its menu hides the
    // default entry. The repeat type decides which block shows: MONTHLY_BY_DATE shows a
    // day-of-month picker, and WEEKLY shows weekday checkboxes valued 1 for Monday through 6 for
    // Saturday and 7 for Sunday. Checking all day hides and disables the from-hour and to-hour
    // selectors.
    jamonWriter.write("<!-- Renders the content of an Add/Edit Rule dialog. $data is a Rule -->\n<script type=\"text/html\" id=\"tmpl-rman-edit-rule\">\n<!-- Enable Schedule    [ Select One v ] -->\n<div class=\"control-group\">\n    <label class=\"control-label\" data-bind=\"i18n: 'ui.rman.pool.configSet'\"></label>\n    <div class=\"controls form-inline\">\n        <!-- ko if: $parent.mode() === 'edit' -->\n        <span class=\"uneditable-input\" data-bind=\"text: scheduleName\"></span>\n        <!-- /ko -->\n        <!-- ko if: $parent.mode() === 'add' -->\n        <div class=\"radio\">\n            <label>\n            <input type=\"radio\" name=\"showingNewScheduleName\" value=\"true\" data-bind=\"checked: showingNewScheduleName.editing\"/>\n            <span data-bind=\"i18n: 'ui.rman.pool.configSet.createNew'\"></span>\n            </label>\n        </div>\n        <p class=\"help-block\" data-bind=\"visible: showingNewScheduleName\">\n            <input type=\"text\" class=\"form-control input-xlarge\" data-bind=\"i18n: {key: 'ui.rman.pool.name', attributeName: 'placeholder'}, textInput: newScheduleName\"/>\n            <span class=\"help-inline\" data-bind=\"i18n: 'ui.rman.pool.configSet.cloneFrom'\"></span>&nbsp;\n            <select class=\"form-control input-xlarge\" data-bind=\"options: existingScheduleNames, value: newScheduleNameSource\"></select>\n            <span class=\"help-block\" data-bind=\"visible: !isNewScheduleNameExisting(), i18n: 'ui.rman.pool.configSet.cloneFrom.tip'\"></span>\n            <span class=\"help-inline error\" data-bind=\"visible: isNewScheduleNameExisting, i18n: 'ui.rman.pool.nameAlreadyExists'\"></span>\n        </p>\n\n        <div class=\"radio\">\n            <label>\n            <input type=\"radio\" name=\"showingNewScheduleName\" value=\"false\" data-bind=\"checked: showingNewScheduleName.editing, disable: existingScheduleNames().length === 1\"/>\n            <span data-bind=\"i18n: 'ui.rman.pool.configSet.existing'\"></span>\n            </label>\n        </div>\n        <div class=\"help-inline btn-group inline-block\" data-bind=\"visible: !showingNewScheduleName()\">\n            <a class=\"btn btn-default dropdown-toggle\" data-toggle=\"dropdown\" href=\"#\" data-bind=\"css: { 'error': !showingNewScheduleName() && scheduleName() === undefined }\">\n                <!-- ko if: scheduleName() !== undefined -->\n                <span data-bind=\"text: scheduleName\"></span>\n                <!-- /ko -->\n\n                <!-- ko if: scheduleName() === undefined -->\n                <span data-bind=\"i18n: 'ui.rman.pool.selectOne'\"></span>\n                <!-- /ko -->\n\n                <span class='caret'></span>\n            </a>\n            <ul class=\"dropdown-menu\">\n                <!-- ko if: existingScheduleNames().length > 1 -->\n                    <!-- ko foreach: existingScheduleNames -->\n                    <!-- ko if: $data !== 'default' -->\n                    <li>\n                        <a href=\"#\" data-bind=\"click: function() { $parent.scheduleName($data); $parent.showingNewScheduleName(false); }\"><span data-bind=\"text: $data\"></span></a>\n                    </li>\n                    <!-- /ko -->\n                    <!-- /ko -->\n                <!-- /ko -->\n            </ul>\n        </div>\n        <!-- /ko -->\n    </div>\n</div>\n\n<!-- [ Daily, Weekly*, Monthly] -->\n<div class=\"control-group\">\n    <label class=\"control-label\" data-bind=\"i18n: 'ui.rman.pool.repeats'\">\n    </label>\n    <div class=\"controls\">\n        <select class=\"form-control input-xlarge\" data-bind=\"options: repeatTypes, optionsText: 'label', optionsValue: 'name', value: repeatSelection\"></select>\n    </div>\n</div>\n\n<!-- Repeat On [ 2 ] -->\n<div class=\"control-group\" data-bind=\"visible: repeatSelection() === 'MONTHLY_BY_DATE'\">\n    <label class=\"control-label\" data-bind=\"i18n: 'ui.rman.pool.rule.repeatOn'\"></label>\n    <div class=\"controls\">\n        <select class=\"form-control input-mini\" data-bind=\"options: datesOfMonth, value: dateOfMonth\"></select>\n    </div>\n</div>\n\n<!-- Repeat On [ ] Sun, [ ] Mon, [ ] Tue ... [ ] Sat -->\n<div class=\"control-group\" data-bind=\"visible: repeatSelection() === 'WEEKLY'\">\n    <label class=\"control-label\" data-bind=\"i18n: 'ui.rman.pool.rule.repeatOn'\"></label>\n    <div class=\"controls\">\n        <label class=\"checkbox-inline checkbox inline\"><input type=\"checkbox\" data-bind=\"checked: daysOfWeek\" value=\"7\"/> <span data-bind=\"i18n: 'ui.rman.pool.weekday.sun'\"></span></label>\n        <label class=\"checkbox-inline checkbox inline\"><input type=\"checkbox\" data-bind=\"checked: daysOfWeek\" value=\"1\"/> <span data-bind=\"i18n: 'ui.rman.pool.weekday.mon'\"></span></label>\n        <label class=\"checkbox-inline checkbox inline\"><input type=\"checkbox\" data-bind=\"checked: daysOfWeek\" value=\"2\"/> <span data-bind=\"i18n: 'ui.rman.pool.weekday.tue'\"></span></label>\n        <label class=\"checkbox-inline checkbox inline\"><input type=\"checkbox\" data-bind=\"checked: daysOfWeek\" value=\"3\"/> <span data-bind=\"i18n: 'ui.rman.pool.weekday.wed'\"></span></label>\n        <label class=\"checkbox-inline checkbox inline\"><input type=\"checkbox\" data-bind=\"checked: daysOfWeek\" value=\"4\"/> <span data-bind=\"i18n: 'ui.rman.pool.weekday.thu'\"></span></label>\n        <label class=\"checkbox-inline checkbox inline\"><input type=\"checkbox\" data-bind=\"checked: daysOfWeek\" value=\"5\"/> <span data-bind=\"i18n: 'ui.rman.pool.weekday.fri'\"></span></label>\n        <label class=\"checkbox-inline checkbox inline\"><input type=\"checkbox\" data-bind=\"checked: daysOfWeek\" value=\"6\"/> <span data-bind=\"i18n: 'ui.rman.pool.weekday.sat'\"></span></label>\n    </div>\n</div>\n\n<!-- [ ] All Day -->\n<div class=\"control-group\">\n    <div class=\"controls\">\n        <div class=\"checkbox\">\n            <label>\n            <input type=\"checkbox\" data-bind=\"checked: isAllDay\"/> <span data-bind=\"i18n: 'ui.rman.pool.rule.allDay'\"></span>\n            </label>\n        </div>\n    </div>\n</div>\n\n<div class=\"control-group\" data-bind=\"visible: !isAllDay()\">\n    <label class=\"control-label\" data-bind=\"i18n: 'ui.rman.pool.between'\">\n    </label>\n    <div class=\"controls form-inline\">\n        <select class=\"form-control input-medium\" data-bind=\"enable: !isAllDay(), options: hours, value: fromHour, optionsText: 'label', optionsValue: 'value'\"></select>\n        <select class=\"form-control input-medium\" data-bind=\"enable: !isAllDay(), options: hours, value: toHour, optionsText: 'label', optionsValue: 'value'\"></select>\n    </div>\n</div>\n</script>\n");
  }
  
}
