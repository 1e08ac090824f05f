/*
 * Writes the markup for the report configuration edit dialog within the modal dialog base layout:
 * a form body, a title, a footer of buttons and a closing script. The server emits static HTML
 * with translated labels and data-bind attributes. Values, visibility and enabled state come from
 * the browser-side EditReportConfigurationDialog module, which the end section loads with the
 * configs and the selected config serialized to JSON. The id argument ties the footer buttons and
 * the script's container to this dialog instance.
 */
package com.wellerix.server.web.reports;

import com.wellerix.enterprise.JsonUtil;
import com.wellerix.reports.UtilizationReportConfig;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;
import com.wellerix.server.web.common.Util;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class EditReportConfigurationDialogImpl extends ModalDialogBaseImpl implements EditReportConfigurationDialog.Intf
{

  private final String id;
  private final boolean defaultVisible;
  private final boolean focusFooterButton;
  private final boolean destroyOnClose;
  private final List<UtilizationReportConfig> configs;
  private final UtilizationReportConfig selectedConfig;

  /**
   * Gives three optional flags a false default when the caller left them unset, then applies the
   * base dialog's defaults; it is static so it runs inside the super call before any field is
   * assigned.
   */
  protected static EditReportConfigurationDialog.ImplData __jamon_setOptionalArguments(EditReportConfigurationDialog.ImplData p_implData)
  {
    if(! p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(false);
    }
    if(! p_implData.getFocusFooterButton__IsNotDefault())
    {
      p_implData.setFocusFooterButton(false);
    }
    if(! p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public EditReportConfigurationDialogImpl(TemplateManager p_templateManager, EditReportConfigurationDialog.ImplData p_implData)
  {
    // The defaults are filled before the base constructor sees the ImplData, and the fields are
    // then copied from that same object.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
    focusFooterButton = p_implData.getFocusFooterButton();
    destroyOnClose = p_implData.getDestroyOnClose();
    configs = p_implData.getConfigs();
    selectedConfig = p_implData.getSelectedConfig();
  }

  @Override
  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
// The error alert shows only while errorMessage() is not null. The whole form is rendered only
// while editedConfig has a value, so the field bindings below are not evaluated without a config.
jamonWriter.write("<div class=\"alert alert-danger\" data-bind=\"visible: errorMessage() !== null, text: errorMessage\"></div>\n\n<form class=\"form-horizontal\" method=\"POST\" data-bind=\"submit: submit, if: editedConfig\">\n    <div class=\"control-group\">\n        <label class=\"control-label\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.report.configuration.name")), jamonWriter);
// The name field writes back after every keystroke rather than on leaving the field.
jamonWriter.write("</label>\n        <div class=\"controls\">\n            <input type=\"text\" class=\"form-control input-large\" data-bind=\"value: editedConfig().name, valueUpdate: 'afterkeydown'\"/>\n        </div>\n    </div>\n\n    <!-- Tenant type -->\n    <div class=\"control-group\">\n        <label class=\"control-label\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.report.configuration.tenantType")), jamonWriter);
// The option values POOL and USER are what tenantType receives; the visible labels are translated
// separately.
jamonWriter.write("</label>\n        <div class=\"controls\">\n            <select class=\"form-control input-small\" data-bind=\"value: editedConfig().tenantType\">\n                <option value=\"POOL\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.pool")), jamonWriter);
jamonWriter.write("</option>\n                <option value=\"USER\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.user")), jamonWriter);
jamonWriter.write("</option>\n            </select>\n        </div>\n    </div>\n\n    <!-- Days of the week -->\n    <div class=\"control-group\">\n        <label class=\"control-label\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.report.configuration.days")), jamonWriter);
// All seven checkboxes bind to the same daysOfWeek list, so each ticked box contributes its value
// attribute. Sunday carries 7 and Monday through Saturday carry 1 to 6, so ticking Sunday and
// Monday yields the values 7 and 1.
jamonWriter.write("</label>\n        <div class=\"controls\">\n            <label class=\"checkbox-inline checkbox inline\"><input type=\"checkbox\" data-bind=\"checked: editedConfig().daysOfWeek\" value=\"7\"/> <span>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.weekday.sun")), jamonWriter);
jamonWriter.write("</span></label>\n            <label class=\"checkbox-inline checkbox inline\"><input type=\"checkbox\" data-bind=\"checked: editedConfig().daysOfWeek\" value=\"1\"/> <span>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.weekday.mon")), jamonWriter);
jamonWriter.write("</span></label>\n            <label class=\"checkbox-inline checkbox inline\"><input type=\"checkbox\" data-bind=\"checked: editedConfig().daysOfWeek\" value=\"2\"/> <span>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.weekday.tue")), jamonWriter);
jamonWriter.write("</span></label>\n            <label class=\"checkbox-inline checkbox inline\"><input type=\"checkbox\" data-bind=\"checked: editedConfig().daysOfWeek\" value=\"3\"/> <span>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.weekday.wed")), jamonWriter);
jamonWriter.write("</span></label>\n            <label class=\"checkbox-inline checkbox inline\"><input type=\"checkbox\" data-bind=\"checked: editedConfig().daysOfWeek\" value=\"4\"/> <span>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.weekday.thu")), jamonWriter);
jamonWriter.write("</span></label>\n            <label class=\"checkbox-inline checkbox inline\"><input type=\"checkbox\" data-bind=\"checked: editedConfig().daysOfWeek\" value=\"5\"/> <span>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.weekday.fri")), jamonWriter);
jamonWriter.write("</span></label>\n            <label class=\"checkbox-inline checkbox inline\"><input type=\"checkbox\" data-bind=\"checked: editedConfig().daysOfWeek\" value=\"6\"/> <span>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.weekday.sat")), jamonWriter);
jamonWriter.write("</span></label>\n        </div>\n    </div>\n\n    <!-- All Day -->\n    <div class=\"control-group\">\n        <div class=\"controls\">\n            <div class=\"checkbox\">\n                <label>\n                <input type=\"checkbox\" data-bind=\"checked: editedConfig().isAllDay\"/>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.rman.rule.allDay")), jamonWriter);
// This row is hidden and both selects disabled while isAllDay is true. Start and end hours draw
// from the same hours list, showing each entry's label and storing its value.
jamonWriter.write("\n                </label>\n            </div>\n        </div>\n    </div>\n\n    <div class=\"control-group\" data-bind=\"visible: !editedConfig().isAllDay()\">\n        <label class=\"control-label\">\n            ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.between")), jamonWriter);
jamonWriter.write("\n        </label>\n        <div class=\"controls\">\n            <select class=\"form-control input-medium\" data-bind=\"enable: !editedConfig().isAllDay(), options: hours, value: editedConfig().startHourOfDay, optionsText: 'label', optionsValue: 'value'\"></select>\n            <select class=\"form-control input-medium\" data-bind=\"enable: !editedConfig().isAllDay(), options: hours, value: editedConfig().endHourOfDay, optionsText: 'label', optionsValue: 'value'\"></select>\n        </div>\n    </div>\n</form>\n\n");
  }

  @Override
  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
// The title text is bound to dialogTitle, so it is filled in the browser rather than here.
jamonWriter.write("<span data-bind=\"text: dialogTitle\"></span>\n");
  }

  @Override
  protected void __jamon_innerUnit__footer(Writer jamonWriter)
    throws IOException
  {
// Delete shows only for the edit action. Save and Create are separate buttons shown for edit and
// create respectively, so one submit button is visible for either action, and both are disabled
// while canSubmit() is false.
jamonWriter.write("<button class=\"btn btn-danger pull-left\"\n                data-bind=\"click: startDeleteReportConfiguration, visible: action() === 'edit'\">\n                ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.delete")), jamonWriter);
jamonWriter.write("\n        </button>\n        ");
    __jamon_innerUnit__cancelButton(jamonWriter);
jamonWriter.write("\n        <button class=\"btn btn-primary FormSubmitLink\"\n                data-bind=\"attr: {'disabled': !canSubmit()}, visible: action() === 'edit'\"\n                data-form-selector=\"#");
    // The selector is '#' plus the dialog id plus ' form', so it targets the form inside this
    // dialog's element; the id is STRICT_HTML-escaped because it sits inside an attribute.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(id), jamonWriter);
jamonWriter.write(" form\">\n                ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.save")), jamonWriter);
jamonWriter.write("\n        </button>\n        <button class=\"btn btn-primary FormSubmitLink\"\n                data-bind=\"attr: {'disabled': !canSubmit()}, visible: action() === 'create'\"\n                data-form-selector=\"#");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(id), jamonWriter);
jamonWriter.write(" form\">\n                ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.create")), jamonWriter);
jamonWriter.write("\n        </button>\n");
  }

  @Override
  protected void __jamon_innerUnit__end(Writer jamonWriter)
    throws IOException
  {
// The script loads the client module, passes it the container selector and the data, constructs it
// and then calls applyBindings on it.
jamonWriter.write("<script type=\"text/javascript\">\n        require([ \"cloudera/cmf/reports/EditReportConfigurationDialog\" ], function(EditReportConfigurationDialog) {\n            var options = {\n                container: \"#");
    // The id is JavaScript-escaped because it lands inside a string literal.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(id), jamonWriter);
jamonWriter.write("\",\n                configs: ");
    // The configs are serialized to JSON, passed through escapeForJS and written with no further
    // escaping, so they appear in the script as a literal value rather than a quoted string.
    Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJS(JsonUtil.valueAsString(configs))), jamonWriter);
jamonWriter.write(",\n                selectedConfig: ");
    // The selected config goes through the same serialization and escaping.
    Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJS(JsonUtil.valueAsString(selectedConfig))), jamonWriter);
jamonWriter.write("\n            };\n\n            var module = new EditReportConfigurationDialog(options);\n            module.applyBindings();\n        });\n    </script>\n");
  }
}
