/*
 * Renders the page for creating or editing an alarm trigger. The page has a title bar, a POST form
 * whose fields are driven by client-side Knockout bindings, an optional "apply to" choice for a
 * host or role, a preview pane, and a script block that passes the current trigger settings to a
 * client-side EditTrigger module. The constructor copies every input from the ImplData into final
 * fields, and the two render methods only read those fields. m_overwrite chooses between edit and
 * create wording, and the first non-null of host, role and service sets the trigger type. Help
 * blocks come from a shared helper, and display names are escaped by htmlEscape before they go
 * into translated strings.
 */
package com.wellerix.server.web.cmf.triggers;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmon.AlarmConfig;
import com.wellerix.cmon.alarms.AlarmException;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.cmf.ClustersBaseImpl;
import com.wellerix.server.web.cmf.include.QueryFeedback;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.include.Css;
import com.wellerix.server.web.common.include.TimeRangeSelection;
import com.wellerix.server.web.common.include.TitleBreadcrumbsAndTimeControl;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/**
 * The two overridden methods supply the title bar and the body content. All state is fixed at
 * construction, so an instance renders one page for one trigger configuration.
 */
public class EditRawTriggerImpl extends com.wellerix.server.web.cmf.ClustersBaseImpl implements EditRawTrigger.Intf
{
  /**
   * Lets the parent class fill in its own optional arguments on the shared ImplData. This class
   * adds no optional arguments of its own, so the same object is returned with only the parent's
   * defaults applied.
   */
  protected static EditRawTrigger.ImplData __jamon_setOptionalArguments(EditRawTrigger.ImplData jamonImplData) {
    ClustersBaseImpl.__jamon_setOptionalArguments(jamonImplData);
    return jamonImplData;
  }
  public EditRawTriggerImpl(org.jamon.TemplateManager jamonTemplateManager, EditRawTrigger.ImplData jamonImplData)
  {
    // The optional-argument step runs inside the super call's argument, so the parent sees
    // completed data before its constructor body runs. The fields below are then read from that
    // same ImplData object.
    super(jamonTemplateManager, __jamon_setOptionalArguments(jamonImplData));
    m_timeControlModel = jamonImplData.getTimeControlModel();
    m_alarmConfig = jamonImplData.getAlarmConfig();
    m_overwrite = jamonImplData.getOverwrite();
    m_context = jamonImplData.getContext();
    m_service = jamonImplData.getService();
    m_role = jamonImplData.getRole();
    m_host = jamonImplData.getHost();
    m_createTriggerUrl = jamonImplData.getCreateTriggerUrl();
    m_error = jamonImplData.getError();
    m_showExpressionEditor = jamonImplData.getShowExpressionEditor();
  }

  /**
   * Chooses the heading from m_overwrite: true gives the edit-trigger label and false gives the
   * create-trigger label. It then renders the shared title-bar component with the page's time
   * control model and ends with a newline.
   */
  @Override protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
    String pageTitle;
    if (m_overwrite)
    {
      pageTitle = I18n.t("label.trigger.editTrigger");
    }
    else
    {
      pageTitle = I18n.t("label.trigger.createTrigger");
    }
    
    TitleBreadcrumbsAndTimeControl titleBar = new TitleBreadcrumbsAndTimeControl(getTemplateManager());
    titleBar.setTimeControlModel(m_timeControlModel);
    titleBar.renderNoFlush(jamonWriter, pageTitle);
    jamonWriter.write("\n");
  }

  /**
   * Writes the body in this order: the trigger stylesheet, an optional error alert, the form
   * (name, expression, validity window, stream threshold, enabled, suppressed, optional apply-to,
   * hidden fields, buttons), the preview pane, and a script that starts the client-side editor.
   * The form and preview markup only declare bindings, and nothing is interactive until that final
   * script applies them.
   */
  @Override
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    Css css = new Css(getTemplateManager());
    css.renderNoFlush(jamonWriter, "/static/cms/css/Trigger.css");
    jamonWriter.write("\n\n");

 
    // Like the title, the submit button label follows m_overwrite, so an edit page shows "save"
    // wording and a create page shows "create" wording.
    String actionButtonTitle;
    if (m_overwrite)
    {
      actionButtonTitle = I18n.t("label.trigger.saveTrigger");
    }
    else
    {
      actionButtonTitle = I18n.t("label.trigger.createTriggerButton");
    }

    // Precedence is host, then role, then service. A page given both a host and a role yields
    // "host". If all three are null the type stays the empty string, and the script's triggerType
    // receives exactly that.
    String triggerType = "";
    if (m_host != null)
    {
      triggerType = "host";
    }
    else if (m_role != null)
    {
      triggerType = "role";
    }
    else if (m_service != null)
    {
      triggerType = "service";
    }
    
    jamonWriter.write("<div class=\"edit-trigger-page\">\n\n  ");
 // The alert is written only when an AlarmException was supplied. Its message is HTML-escaped, so
 // markup in the exception text shows as literal characters.
 if (m_error != null) { 
    jamonWriter.write("\n    <div class=\"alert alert-danger alert-block\">\n      <h4>");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.error")), jamonWriter);
    jamonWriter.write("</h4>\n      ");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( m_error.getMessage()), jamonWriter);
    jamonWriter.write("\n    </div>\n  ");
}
    jamonWriter.write("\n\n  <div class=\"row-fluid clearfix\">\n    <div class=\"edit-trigger-pane col-xs-8 span8\">\n      <form action=\"");
// STRICT_HTML escaping is used here and for the other attribute values because the value sits
// inside a double-quoted attribute, so quotes must be escaped as well as angle brackets.
org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( m_createTriggerUrl), jamonWriter);
    // The form starts with display:none and the binding "visible: true", so it stays hidden until
    // the bindings are applied at the end of the script. Users therefore never see the bare,
    // unbound inputs.
    jamonWriter.write("\" method=\"POST\" data-bind=\"visible: true\" style=\"display: none;\" class=\"create-trigger-form form-vertical\">\n        <fieldset>\n          <div class=\"row-fluid clearfix\">\n            <div class=\"col-lg-7 span7\">\n              <div class=\"control-group\">\n                <label class=\"control-label\">");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.alarm.name")), jamonWriter);
    jamonWriter.write("</label>\n                <div class=\"controls\">\n                  <input type=\"text\" class=\"form-control input-xlarge\" name=\"name\" id=\"triggerNameField\"\n                    placeholder=\"");
org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.trigger.name.placeholder")), jamonWriter);
    jamonWriter.write("\"\n                    data-bind=\"value: name\">\n                </div>\n              </div>\n            </div>\n            <div class=\"col-lg-5 span5\">\n              ");
     // Each help call passes a message key, not display text; the helper looks the key up and
     // wraps the result in a help-text block beside the field.
     __jamon_innerUnit__renderHelp(jamonWriter, "message.alarm.edit.name.help");
    // Two links switch between the condition editor and the raw textarea. Their visibility
    // conditions exclude each other: "use editor" shows only when the editor is off and usable,
    // and "edit manually" shows only when it is on.
    jamonWriter.write("\n            </div>\n          </div>\n\n          <div class=\"row-fluid clearfix\">\n            <div class=\"col-lg-7 span7\">\n              <div class=\"control-group\">\n                <a class=\"pull-right\" data-bind=\"click: startSwitchToEditor, visible: !useExpressionEditor() && canUseExpressionEditor()\">");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.alarm.expression.useEditor")), jamonWriter);
    jamonWriter.write("</a>\n                <a class=\"pull-right\" data-bind=\"click: startSwitchToManual, visible: useExpressionEditor()\">");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.alarm.expression.editManually")), jamonWriter);
    jamonWriter.write("</a>\n                <label class=\"control-label\">\n                  ");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.alarm.expression")), jamonWriter);
    // Only the textarea carries name="expression", so the posted expression is the textarea's
    // bound value. The condition rows below have no name attributes and are edited only through
    // the binding model.
    jamonWriter.write("\n                </label>\n                <div class=\"controls\">\n                  <textarea class=\"form-control\" name=\"expression\" rows=\"3\" data-bind=\"value: expression, visible: !useExpressionEditor()\"></textarea>\n                  <div class=\"form-inline expression-editor-container cui-add-remove-list\" data-bind=\"visible: useExpressionEditor\">\n                    <!-- ko foreach: expressionEditorConfig.conditions -->\n                    <div class=\"input-row\">\n                      <div class=\"condition-label\" data-bind=\"visible: $index() === 0\">");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.metricConditions")), jamonWriter);
    // For the first row, the label div shows "metric conditions" and an empty spacer span appears
    // only when there is more than one row. Each later row shows the "and" label instead, so three
    // conditions read as label, and, and.
    jamonWriter.write("</div>\n                      <span class=\"condition-label\" data-bind=\"visible: $index() === 0 && $root.expressionEditorConfig.conditions().length > 1\"></span>\n                      <span class=\"condition-label\" data-bind=\"visible: $index() > 0\">");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.and")), jamonWriter);
    jamonWriter.write("</span>\n                      <select class=\"form-control input-mini\" data-bind=\"options: $root.availableFunctions, optionsText: 'text', optionsValue: 'value', value: func\"></select>\n                      <input class=\"form-control metric-expression-input\" type=\"text\" data-bind=\"value: metricExpression\" placeholder=\"");
org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("ui.metric")), jamonWriter);
    jamonWriter.write("\"></input>\n                      <select class=\"form-control input-mini\" data-bind=\"options: $root.availableOperators, optionsText: 'text', optionsValue: 'value', value: operator\"></select>\n                      <input type=\"text\" class=\"form-control input-mini\" data-bind=\"value: value\" placeholder=\"");
org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.value")), jamonWriter);
    // The remove link appears only while more than one metric condition exists, so this control
    // cannot empty the list. The add link appears only on the last row, which puts a single add
    // button at the bottom.
    jamonWriter.write("\"></input>\n                      <div class=\"add-remove-controls inlineBlock\">\n                        <a href=\"#\" data-bind=\"visible: $root.expressionEditorConfig.conditions().length > 1, click: $root.expressionEditorConfig.removeCondition.bind($root.expressionEditorConfig, $index())\"><i class=\"fa fa-minus-square-o\"></i></a>\n                        <a href=\"#\" data-bind=\"visible: $index() === $root.expressionEditorConfig.conditions().length - 1, click: $root.expressionEditorConfig.addCondition.bind($root.expressionEditorConfig)\"><i class=\"fa fa-plus-square-o add-condition-button\"></i></a>\n                      </div>\n                    </div>\n                    <!-- /ko -->\n                    <!-- ko if: expressionEditorConfig.attributeConditions().length === 0 -->\n                    <div class=\"input-row\">\n                      <div class=\"condition-label\">");
// When there are no attribute conditions, the foreach below renders nothing. This placeholder row
// supplies the label and an add link so the user can create the first condition.
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.attributeConditions")), jamonWriter);
    jamonWriter.write("</div>\n                      <div class=\"add-remove-controls inlineBlock\">\n                        <a href=\"#\" data-bind=\"click: $root.expressionEditorConfig.addAttributeCondition.bind($root.expressionEditorConfig)\"><i class=\"fa fa-plus-square-o add-condition-button\"></i></a>\n                      </div>\n                    </div>\n                    <!-- /ko -->\n                    <!-- ko foreach: expressionEditorConfig.attributeConditions -->\n                    <div class=\"input-row\">\n                      <div class=\"condition-label\" data-bind=\"visible: $index() === 0\">");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.attributeConditions")), jamonWriter);
    jamonWriter.write("</div>\n                      <span class=\"condition-label\" data-bind=\"visible: $index() === 0 && $root.expressionEditorConfig.attributeConditions().length > 1\"></span>\n                      <span class=\"condition-label\" data-bind=\"visible: $index() > 0\">");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.and")), jamonWriter);
    jamonWriter.write("</span>\n                      <input class=\"form-control attribute-name-input input-medium\" type=\"text\" data-bind=\"value: name\" placeholder=\"");
org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.attribute")), jamonWriter);
    jamonWriter.write("\"></input>\n                      <select class=\"form-control input-mini\" data-bind=\"options: $root.availableAttributeOperators, optionsText: 'text', optionsValue: 'value', value: operator\"></select>\n                      <input class=\"form-control input-mini input-value\" type=\"text\" data-bind=\"value: value\" placeholder=\"");
org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.value")), jamonWriter);
    // Unlike metric rows, the attribute remove link has no visibility condition, so the last
    // attribute condition can be removed. When that happens the placeholder row above reappears.
    jamonWriter.write("\"></input>\n                      <div class=\"add-remove-controls inlineBlock\">\n                        <a href=\"#\" data-bind=\"click: $root.expressionEditorConfig.removeAttributeCondition.bind($root.expressionEditorConfig, $index())\"><i class=\"fa fa-minus-square-o\"></i></a>\n                        <a href=\"#\" data-bind=\"visible: $index() === $root.expressionEditorConfig.attributeConditions().length - 1, click: $root.expressionEditorConfig.addAttributeCondition.bind($root.expressionEditorConfig)\"><i class=\"fa fa-plus-square-o add-condition-button\"></i></a>\n                      </div>\n                    </div>\n                    <!-- /ko -->\n                    <div class=\"input-row\">\n                      <div class=\"condition-label\">");
// The action select binds to expressionEditorConfig.action with options from availableActions, and
// it is rendered outside both condition loops, so it always appears exactly once.
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.action")), jamonWriter);
    jamonWriter.write("</div>\n                      <select class=\"form-control\" data-bind=\"options: availableActions, optionsText: 'text', optionsValue: 'value', value: expressionEditorConfig.action\"></select>\n                    </div>\n                  </div>\n                </div>\n              </div><!-- .control-group -->\n            </div>\n            <div class=\"col-lg-5 span5\">\n              ");
     __jamon_innerUnit__renderHelp(jamonWriter, "message.alarm.edit.expression.help");
    jamonWriter.write("\n            </div>\n          </div>\n\n          <div class=\"row-fluid clearfix\">\n            <div class=\"col-lg-7 span7\">\n              <div class=\"control-group\">\n                <label class=\"control-label\">");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.alarm.validityWindowInMs")), jamonWriter);
    // Only the number input has name="validityWindow". The unit select is bound to
    // validityWindowUnit but has no name, so it is not posted as its own field. Its three options
    // are MINUTES, HOURS and DAYS.
    jamonWriter.write("</label>\n                <div class=\"controls form-inline\">\n                  <input class=\"form-control input-small\" type=\"text\" name=\"validityWindow\" data-bind=\"value: validityWindow\">\n                  <select class=\"form-control input-small\" data-bind=\"value: validityWindowUnit\">\n                    <option value=\"MINUTES\">");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.unit.minutes")), jamonWriter);
    jamonWriter.write("</option>\n                    <option value=\"HOURS\">");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.unit.hours")), jamonWriter);
    jamonWriter.write("</option>\n                    <option value=\"DAYS\">");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.unit.days")), jamonWriter);
    jamonWriter.write("</option>\n                  </select>\n                </div>\n              </div>\n            </div>\n            <div class=\"col-lg-5 span5\">\n              ");
     __jamon_innerUnit__renderHelp(jamonWriter, "message.alarm.edit.validityWindowInMs.help");
    jamonWriter.write("\n            </div>\n          </div>\n\n          <div class=\"row-fluid clearfix\">\n            <div class=\"col-lg-7 span7\">\n              <div class=\"control-group\">\n                <label class=\"control-label\">");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.alarm.streamThreshold")), jamonWriter);
    // The number input declares min="0", which limits what the browser's own input control offers;
    // the value itself travels through the streamThreshold binding.
    jamonWriter.write("</label>\n                <div class=\"controls\">\n                  <input class=\"form-control input-small\" type=\"number\" name=\"streamThreshold\" min=\"0\" data-bind=\"value: streamThreshold\">\n                </div>\n              </div>\n            </div>\n            <div class=\"col-lg-5 span5\">\n              ");
     __jamon_innerUnit__renderHelp(jamonWriter, "message.alarm.edit.stream_threshold.help");
    jamonWriter.write("\n            </div>\n          </div>\n\n          <div class=\"row-fluid clearfix\">\n            <div class=\"col-lg-7 span7\">\n              <div class=\"control-group\">\n                <label class=\"control-label\">");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.alarm.enabled")), jamonWriter);
    // The enabled and suppressed checkboxes use "checked" bindings, so their initial state comes
    // from the script's enabled and suppressed values rather than from HTML attributes.
    jamonWriter.write("</label>\n                <div class=\"controls\">\n                  <input type=\"checkbox\" name=\"enabled\" data-bind=\"checked: enabled\">\n                </div>\n              </div>\n            </div>\n            <div class=\"col-lg-5 span5\">\n              ");
     __jamon_innerUnit__renderHelp(jamonWriter, "message.alarm.edit.enabled.help");
    jamonWriter.write("\n            </div>\n          </div>\n\n          <div class=\"row-fluid clearfix\">\n            <div class=\"col-lg-7 span7\">\n              <div class=\"control-group\">\n                <label class=\"control-label\">");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.alarm.suppressed")), jamonWriter);
    jamonWriter.write("</label>\n                <div class=\"controls\">\n                  <input type=\"checkbox\" name=\"suppressed\" data-bind=\"checked: suppressed\">\n                </div>\n              </div>\n            </div>\n            <div class=\"col-lg-5 span5\">\n              ");
     __jamon_innerUnit__renderHelp(jamonWriter, "message.alarm.edit.suppressed.help");
    jamonWriter.write("\n            </div>\n          </div>\n\n          ");
 // The apply-to section follows the same precedence as triggerType. A host gives the allHosts
 // choice, otherwise a role gives the roleConfigGroup choice, and a service-only page or a page
 // with none of the three gets no section.
 if (m_host != null) { 
    jamonWriter.write("\n          <div class=\"row-fluid clearfix\">\n            <div class=\"col-lg-7 span7\">\n              <div class=\"control-group\">\n                <label class=\"control-label\">");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.alarm.applyTo")), jamonWriter);
    // The "all hosts" option is checked by default, so submitting without touching the radios
    // posts allHosts=true.
    jamonWriter.write("</label>\n                <div class=\"controls\">\n                  <div class=\"radio\">\n                    <label>\n                      <input type=\"radio\" name=\"allHosts\" value=\"true\" checked>\n                      ");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.trigger.forAllHosts")), jamonWriter);
    jamonWriter.write("\n                    </label>\n                  </div>\n                  <div class=\"radio\">\n                    <label>\n                      <input type=\"radio\" name=\"allHosts\" value=\"false\">\n                      ");
// The host name is HTML-escaped first and then substituted into the translation, and the result is
// written with no further escaping. This lets markup in the translation render while the name
// appears only as text. For example, a name "a&b" becomes "a&amp;b" once rather than being escaped
// twice.
org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.trigger.forCurrentHost", htmlEscape(m_host.getDisplayName()))), jamonWriter);
    jamonWriter.write("\n                    </label>\n                  </div>\n                </div>\n              </div><!-- .control-group -->\n            </div>\n            <div class=\"col-lg-5 span5\">\n              ");
     __jamon_innerUnit__renderHelp(jamonWriter, "message.alarm.edit.applyTo.host.help");
    jamonWriter.write("\n            </div>\n          </div>\n          ");
} else if (m_role != null) { 
    jamonWriter.write("\n          <div class=\"row-fluid clearfix\">\n            <div class=\"col-lg-7 span7\">\n              <div class=\"control-group\">\n                <label class=\"control-label\">");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.alarm.applyTo")), jamonWriter);
    jamonWriter.write("</label>\n                <div class=\"controls\">\n                  <div class=\"radio\">\n                    <label>\n                      <input type=\"radio\" name=\"roleConfigGroup\" value=\"true\" checked>\n                      ");
// The default-checked first option names the role's config group and posts roleConfigGroup=true.
// The second option names the individual role and posts false. Both names go through htmlEscape
// for the same reason as the host name.
org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.trigger.forAllRoles", htmlEscape(m_role.getRoleConfigGroup().getDisplayName()))), jamonWriter);
    jamonWriter.write("\n                    </label>\n                  </div>\n                  <div class=\"radio\">\n                    <label>\n                      <input type=\"radio\" name=\"roleConfigGroup\" value=\"false\">\n                      ");
org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.trigger.forCurrentRole", htmlEscape(m_role.getDisplayName()))), jamonWriter);
    jamonWriter.write("\n                    </label>\n                  </div>\n                </div>\n              </div>\n            </div>\n            <div class=\"col-lg-5 span5\">\n              ");
     __jamon_innerUnit__renderHelp(jamonWriter, "message.alarm.edit.applyTo.role.help");
    jamonWriter.write("\n            </div>\n          </div>\n          ");
}
    // Overwrite and context travel back with the POST as hidden fields. valueOf turns the Boolean
    // into "true" or "false".
    jamonWriter.write("\n\n          <input type=\"hidden\" name=\"overwrite\" value=\"");
org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( m_overwrite), jamonWriter);
    jamonWriter.write("\">\n          <input type=\"hidden\" name=\"context\" value=\"");
org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( m_context), jamonWriter);
    jamonWriter.write("\">\n          ");
 // The oldName field carries the trigger name from m_alarmConfig. It is written only when m_error
 // is non-null, so a page without an error posts no oldName.
 if (m_error != null) { 
    jamonWriter.write("\n          <input type=\"hidden\" name=\"oldName\" value=\"");
org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( m_alarmConfig.getTriggerName()), jamonWriter);
    jamonWriter.write("\">\n          ");
}
    // The spinner follows the loading observable. Cancel and submit are click bindings handled
    // client-side, and the submit button is enabled only while canSave is true.
    jamonWriter.write("\n\n          <div class=\"buttons\">\n            <i data-bind=\"spinner: { spin: loading }\"></i>\n            <a class=\"btn btn-default\" data-bind=\"click: cancel\">\n              ");
org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.cancel")), jamonWriter);
    jamonWriter.write("\n            </a>\n            <button class=\"btn btn-primary\" data-bind=\"click: submit, enable: canSave\">\n              ");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( actionButtonTitle), jamonWriter);
    jamonWriter.write("\n            </button>\n          </div>\n        </fieldset>\n      </form>\n    </div>\n    <div class=\"preview-pane col-xs-4 span4\">\n      <div class=\"pull-right\">\n        ");
     // The preview pane holds the shared time-range selector and query-feedback components. Its
     // content container is hidden until hasPreview is true, and until then the "preview not
     // available" paragraph shows instead.
     TimeRangeSelection timeRangeSelection = new TimeRangeSelection(getTemplateManager());
    timeRangeSelection.renderNoFlush(jamonWriter);
    jamonWriter.write("\n      </div>\n      <h3>");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.preview")), jamonWriter);
    jamonWriter.write("</h3>\n      ");
     QueryFeedback queryFeedback = new QueryFeedback(getTemplateManager());
    queryFeedback.renderNoFlush(jamonWriter);
    jamonWriter.write("\n      <p data-bind=\"visible: !hasPreview()\">");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.previewNotAvailable")), jamonWriter);
    jamonWriter.write("</p>\n      <div class=\"preview-container\" data-bind=\"visible: hasPreview\" style=\"display:none\">\n        <div class=\"preview-body\">\n          <h3>\n            <i data-bind=\"css: previewStatusClass\"></i>\n            <span data-bind=\"text: previewAlarmName\"></span>\n          </h3>\n          <p data-bind=\"text: previewExplanation\"></p>\n          <code data-bind=\"text: previewExpression\"></code>\n          <br/>\n          <div class=\"filter-container\">\n            <h2>");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.charts")), jamonWriter);
    // The script loads the EditTrigger module and builds it with the page container, the form and
    // the filter-toggle button, followed by the trigger settings. Each string value placed inside
    // single quotes goes through Util.escapeForJS and then Jamon's JAVASCRIPT escaping.
    jamonWriter.write("</h2>\n            <button class=\"toggle-filtered-streams-button btn btn-default\" style=\"display: none;\"></button>\n          </div>\n          <div class=\"preview-view-container\"></div>\n        </div>\n      </div>\n    </div>\n  </div>\n</div>\n<script>\n  require([ 'cloudera/triggers/EditTrigger' ], function(EditTrigger) {\n    var edit = new EditTrigger({\n      container: $('.edit-trigger-page')[0],\n      createTriggerForm: $('.create-trigger-form'),\n      toggleFilteredStreamsButton: $('.toggle-filtered-streams-button'),\n      name: '");
org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJS(m_alarmConfig.getTriggerName())), jamonWriter);
    jamonWriter.write("',\n      triggerType: '");
org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJS(triggerType)), jamonWriter);
    jamonWriter.write("',\n      expression: '");
org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJS(m_alarmConfig.getTriggerExpression())), jamonWriter);
    jamonWriter.write("',\n      streamThreshold: ");
// Numeric and boolean settings are written unquoted, so the script receives them as number and
// boolean literals. valueOf yields only digits or true/false here, so HTML escaping leaves them
// unchanged.
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( m_alarmConfig.getStreamThreshold()), jamonWriter);
    jamonWriter.write(",\n      validityWindowInMs: ");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( m_alarmConfig.getValidityWindowInMs()), jamonWriter);
    jamonWriter.write(",\n      enabled: ");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( m_alarmConfig.isEnabled()), jamonWriter);
    jamonWriter.write(",\n      suppressed: ");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( m_alarmConfig.isSuppressed()), jamonWriter);
    jamonWriter.write(",\n      overwrite: ");
// The same m_overwrite that sets the labels and the hidden field is passed to the script as well,
// so all three agree about whether this is an edit.
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( m_overwrite), jamonWriter);
    jamonWriter.write(",\n      showExpressionEditor: ");
org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( m_showExpressionEditor), jamonWriter);
    jamonWriter.write(",\n      context: '");
org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJS(m_context)), jamonWriter);
    jamonWriter.write("',\n      expressionEditorConfig: ");
// The editor config is serialized with JsonUtil.valueAsString, passed through escapeForJS, and
// written without Jamon escaping and without surrounding quotes, unlike the quoted string fields
// around it.
org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJS(JsonUtil.valueAsString(m_alarmConfig.getExpressionEditorConfig()))), jamonWriter);
    jamonWriter.write(",\n      previewTriggerBaseUrl: '");
// The preview endpoint is a fixed path rather than an input, so every page instance previews
// against the same URL.
org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( "/cmf/triggers/preview"), jamonWriter);
    // applyBindings runs last, after the module is constructed with its settings. That is the
    // point at which the hidden form becomes visible.
    jamonWriter.write("'\n    });\n    edit.applyBindings();\n  });\n</script>\n\n");
  }
  /**
   * Produces an HTML-escaped copy of text by running Jamon's HTML escaping into a StringWriter.
   * The result can then be passed as an argument to I18n.t. IOException is declared only because
   * the escaping API writes to a Writer.
   */
  private static String htmlEscape(String text)
    throws IOException
  {
    StringWriter writer = new StringWriter();
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(text), writer);
    return writer.toString();
  }
  /**
   * Looks up the given message key and writes the translation without escaping, so help messages
   * may contain markup. Callers must therefore pass only message keys, never user-supplied text.
   */
  private void __jamon_innerUnit__renderHelp(Writer jamonWriter, String text)
    throws IOException
  {
    jamonWriter.write("<div class=\"help-text\">\n    ");
org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t(text)), jamonWriter);
    jamonWriter.write("\n  </div>\n");
  }
  private final TimeControlModel m_timeControlModel;
  /**
   * Holds the initial values shown on the page: trigger name, expression, stream threshold,
   * validity window, enabled and suppressed flags, and expression-editor config. It also supplies
   * the oldName hidden field when an error is present.
   */
  private final AlarmConfig m_alarmConfig;
  /**
   * Selects edit wording when true and create wording when false. It is also echoed in the hidden
   * overwrite field and the script settings.
   */
  private final Boolean m_overwrite;
  /**
   * Passed through unchanged, both as the hidden context field and as the script's context string.
   */
  private final String m_context;
  /**
   * Service, role and host determine triggerType and the apply-to section, checked in the order
   * host, role, service.
   */
  private final DbService m_service;
  private final DbRole m_role;
  private final DbHost m_host;
  private final String m_createTriggerUrl;
  /**
   * A non-null error adds the alert at the top of the page and the oldName hidden field.
   */
  private final AlarmException m_error;
  /**
   * Passed only to the script, as its showExpressionEditor setting.
   */
  private final boolean m_showExpressionEditor;
  
}
