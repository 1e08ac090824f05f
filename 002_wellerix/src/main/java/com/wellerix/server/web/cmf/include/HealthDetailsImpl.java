/*
 * Renders the detail page for one health test or alarm: an HTML fragment whose visible state is
 * driven by client-side data-bind bindings, followed by a script that builds a client
 * HealthDetails object. The constructor copies every argument from the ImplData into final fields,
 * and renderNoFlush then writes its parts in a fixed order: a stylesheet include, an admin-only
 * trigger menu, a summary block, optional charts, action links and advice, and the script. Whether
 * AlarmHelper.isAlarm(healthTest) is true decides which not-found text, menu and trigger-state
 * options appear. Each private inner-unit method writes one fragment to the same writer and reads
 * the shared fields.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmon.AlarmConfig;
import com.wellerix.cmon.AlarmHelper;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.cmf.view.ViewContainer;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.include.Css;
import com.wellerix.server.web.kaiser.ActionItem;
import com.wellerix.server.web.kaiser.HealthAdvice;

import java.util.List;
import java.util.Map;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class HealthDetailsImpl
  extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.include.HealthDetails.Intf
{
  // Optional arguments that were not supplied default to null.
  protected static com.wellerix.server.web.cmf.include.HealthDetails.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.include.HealthDetails.ImplData p_implData)
  {
    // An IsNotDefault flag is false when the matching setter was never called. In that case the
    // field is forced to null, so the render code can test view, alarmConfig, nameserviceName and
    // the two state URLs against null instead of reading flags.
    if (!p_implData.getView__IsNotDefault())
    {
      p_implData.setView(null);
    }
    if (!p_implData.getSetEnabledTriggerUrl__IsNotDefault())
    {
      p_implData.setSetEnabledTriggerUrl(null);
    }
    if (!p_implData.getSetSuppressedTriggerUrl__IsNotDefault())
    {
      p_implData.setSetSuppressedTriggerUrl(null);
    }
    if (!p_implData.getNameserviceName__IsNotDefault())
    {
      p_implData.setNameserviceName(null);
    }
    if (!p_implData.getAlarmConfig__IsNotDefault())
    {
      p_implData.setAlarmConfig(null);
    }
    return p_implData;
  }
  
  public HealthDetailsImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.include.HealthDetails.ImplData p_implData)
  {
    // Defaults are applied before super receives the data, so the getters below already return
    // null for any optional argument that was left unset.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    healthTest = p_implData.getHealthTest();
    advice = p_implData.getAdvice();
    actionItems = p_implData.getActionItems();
    healthCheckJsonUrl = p_implData.getHealthCheckJsonUrl();
    viewContext = p_implData.getViewContext();
    isAdmin = p_implData.getIsAdmin();
    checkStatusHeaderKey = p_implData.getCheckStatusHeaderKey();
    checkStatusMessageKey = p_implData.getCheckStatusMessageKey();
    editTriggerUrl = p_implData.getEditTriggerUrl();
    deleteTriggerUrl = p_implData.getDeleteTriggerUrl();
    entityPageUrl = p_implData.getEntityPageUrl();
    checkStatusUrl = p_implData.getCheckStatusUrl();
    timeControlModel = p_implData.getTimeControlModel();
    view = p_implData.getView();
    setEnabledTriggerUrl = p_implData.getSetEnabledTriggerUrl();
    setSuppressedTriggerUrl = p_implData.getSetSuppressedTriggerUrl();
    nameserviceName = p_implData.getNameserviceName();
    alarmConfig = p_implData.getAlarmConfig();
  }
  
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The Trigger stylesheet include is written before any markup that uses its classes.
    Css css = new Css(getTemplateManager());
    css.renderNoFlush(jamonWriter, "/static/cms/css/Trigger.css");
    jamonWriter.write("\n\n");
    
    // These keys start with the health-test wording. For an alarm they switch to the trigger
    // wording, so the client shows label.healthDetails.triggerNotFound instead of
    // label.healthDetails.healthTestNotFound.
    String notFoundLabelKey = "label.healthDetails.healthTestNotFound";
    String notFoundMessageKey = "message.healthDetails.healthTestNotFound";
    if (AlarmHelper.isAlarm(healthTest)) {
      notFoundLabelKey = "label.healthDetails.triggerNotFound";
      notFoundMessageKey = "message.healthDetails.triggerNotFound";
    }
    
    // For an alarm the title is its alarm name. Otherwise it is the localized short description.
    final String pageTitle = healthTest.isAlarm()
                       ? healthTest.getAlarmName()
                       : I18n.t(healthTest.getShortDescriptionKey());
    // This writes the menu only for an admin viewing an alarm. The script below finds it by its
    // trigger-state-management class.
    __jamon_innerUnit__renderTriggerStateManagement(jamonWriter, isAdmin);
    jamonWriter.write("\n<div class=\"health-test-summary\">\n  ");
    // Only a non-alarm health test gets the localized description paragraph.
    if ( !AlarmHelper.isAlarm(healthTest)) {
      jamonWriter.write("\n  <p>\n    <span>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t(healthTest.getDescriptionKey())), jamonWriter);
      jamonWriter.write("</span>\n  </p>\n  ");
    } 
    // Both warning boxes start with display:none. The client reveals them only when its notFound()
    // or monitoringDown() binding is true.
    jamonWriter.write("\n\n  <div class=\"alert alert-warning\" data-bind=\"visible: notFound()\" style=\"display: none;\">\n    <h4>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t(notFoundLabelKey)), jamonWriter);
    jamonWriter.write("</h4>\n    ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t(notFoundMessageKey)), jamonWriter);
    jamonWriter.write("\n  </div>\n  <div class=\"alert alert-warning\" data-bind=\"visible: monitoringDown()\" style=\"display: none;\">\n    <h4>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t(checkStatusHeaderKey)), jamonWriter);
    jamonWriter.write("</h4>\n    <a href=\"");
    // Attribute values such as this href use STRICT_HTML escaping, while element text uses HTML
    // escaping.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(checkStatusUrl), jamonWriter);
    jamonWriter.write("\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t(checkStatusMessageKey)), jamonWriter);
    // The css binding maps status to a box colour: 'good' gives alert-success, 'concerning' gives
    // alert-warning and 'bad' gives alert-danger. Any other value, such as 'unknown' or
    // 'disabled', keeps alert-info.
    jamonWriter.write("</a>\n  </div>\n  <div class=\"health-explanation alert alert-info\" data-bind=\"css: { 'alert-info': status() !== 'bad' && status() !== 'good' && status() !== 'concerning', 'alert-success': status() === 'good', 'alert-warning': status() === 'concerning', 'alert-danger': status() === 'bad'}\">\n    <span data-bind=\"visible: loading\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.loading")), jamonWriter);
    jamonWriter.write("</span>\n    <span data-bind=\"visible: !loading()\" style=\"display: none\">");
    // Every possible status label is written here, and the client keeps only the one matching
    // status(). The colon after it introduces the explanation text.
    __jamon_innerUnit__renderAllStatus(jamonWriter);
    jamonWriter.write(":</span>\n    <span data-bind=\"text: explanation\" class=\"bold\"></span>\n  </div>\n</div>\n\n<div class=\"clearfix tg-container\">\n  ");
    // The chart cell exists only when a view was supplied. An alarmConfig without a view shows
    // neither the expression nor the charts.
    if (view != null) {
      jamonWriter.write("\n    <div class=\"tg-cell\">\n      ");
      if (alarmConfig != null) {
        jamonWriter.write("\n        <h2>");
        Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.alarm.expression")), jamonWriter);
        jamonWriter.write("</h2>\n        <code>");
        Escaping.HTML.write(StandardEmitter.valueOf(alarmConfig.getTriggerExpression()), jamonWriter);
        jamonWriter.write("</code>\n        <br/>\n      ");
      } 
      jamonWriter.write("\n      ");
      // A non-null alarmConfig is passed as the isAlarm flag, which turns chart editing on and
      // per-chart triggers off.
      __jamon_innerUnit__renderCharts(jamonWriter, view, viewContext, alarmConfig != null);
      jamonWriter.write("\n    </div>\n  ");
    } 
    jamonWriter.write("\n  <div class=\"tg-cell\">\n    <div class=\"tg-module\">\n      ");
    // actionItems is dereferenced with no null check, so it must be non-null. An empty list leaves
    // this module div empty, with no heading.
    if ( !actionItems.isEmpty()) {
      jamonWriter.write("\n        ");
      __jamon_innerUnit__renderActionItems(jamonWriter, actionItems);
      jamonWriter.write("\n      ");
    } 
    jamonWriter.write("\n    </div>\n    <div class=\"tg-module\">\n      <h2>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.advice")), jamonWriter);
    jamonWriter.write("</h2>\n      ");
    Escaping.NONE.write(StandardEmitter.valueOf(advice.getAdvice()), jamonWriter);
    // The HealthDetails module is loaded asynchronously, and the options object below is written
    // out as a JavaScript object literal.
    jamonWriter.write("\n    </div>\n  </div>\n</div>\n\n<script>\n  require([ 'cloudera/health/HealthDetails' ], function(HealthDetails) {\n    var healthDetails = new HealthDetails({\n      ");
    // Trigger state wiring is emitted only for an alarm that has both state URLs. In every other
    // case the client gets fixed defaults: enabled true and suppressed false.
    // An alarm whose trigger config is missing (alarmConfig null) gets the defaults as well.
    if ( AlarmHelper.isAlarm(healthTest) && alarmConfig != null && setEnabledTriggerUrl != null
        && setSuppressedTriggerUrl != null) {
      // triggerStateContainer takes the first element with the menu's class. That element exists
      // only when the admin menu was rendered.
      jamonWriter.write("\n        triggerStateContainer: $('.trigger-state-management')[0],\n        setEnabledTriggerUrl: '");
      Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(setEnabledTriggerUrl), jamonWriter);
      jamonWriter.write("',\n        setSuppressedTriggerUrl: '");
      Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(setSuppressedTriggerUrl), jamonWriter);
      jamonWriter.write("',\n        test: true,\n        triggerEnabled: ");
      // Booleans are written without quotes, so the client receives the literals true or false
      // rather than strings.
      Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(alarmConfig.isEnabled()), jamonWriter);
      jamonWriter.write(",\n        triggerSuppressed: ");
      Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(alarmConfig.isSuppressed()), jamonWriter);
      jamonWriter.write(",\n      ");
    } else {
      jamonWriter.write("\n        triggerEnabled: true,\n        triggerSuppressed: false,\n      ");
    } 
    jamonWriter.write("\n      ");
    // When nameserviceName is null, the nameserviceName key is left out of the options entirely.
    if (nameserviceName != null) {
      jamonWriter.write("\n        nameserviceName: '");
      // Util.escapeForJS runs first, and Jamon's JAVASCRIPT escaping is applied to its output.
      // Changing either step changes the text inside the quoted literal.
      Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(Util.escapeForJS(nameserviceName)), jamonWriter);
      jamonWriter.write("',\n      ");
    } 
    jamonWriter.write("\n      healthTestName: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(Util.escapeForJS(healthTest.getUniqueName())), jamonWriter);
    jamonWriter.write("',\n      healthCheckJsonUrl: '");
    // Each URL sits inside single quotes, and JAVASCRIPT escaping keeps its characters inside that
    // string literal.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(healthCheckJsonUrl), jamonWriter);
    jamonWriter.write("',\n      deleteTriggerUrl: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(deleteTriggerUrl), jamonWriter);
    jamonWriter.write("',\n      entityPageUrl: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(entityPageUrl), jamonWriter);
    // healthCheckContainer points at the summary div written above. applyBindings is called only
    // after the object is constructed with all its options.
    jamonWriter.write("',\n      healthCheckContainer: $('.health-test-summary')[0]\n    });\n    healthDetails.applyBindings();\n  });\n</script>\n\n");
  }
  
  private final com.wellerix.cmon.kaiser.HealthTestDescriptor healthTest;
  private final HealthAdvice advice;
  private final List<ActionItem> actionItems;
  private final String healthCheckJsonUrl;
  private final Map<String, String> viewContext;
  private final boolean isAdmin;
  private final String checkStatusHeaderKey;
  private final String checkStatusMessageKey;
  private final String editTriggerUrl;
  private final String deleteTriggerUrl;
  private final String entityPageUrl;
  private final String checkStatusUrl;
  private final TimeControlModel timeControlModel;
  private final View view;
  private final String setEnabledTriggerUrl;
  private final String setSuppressedTriggerUrl;
  private final String nameserviceName;
  private final AlarmConfig alarmConfig;
  
  /**
   * This writes a Charts heading and a hidden toggle button, then hands the view to a
   * ViewContainer. The parameters shadow the fields of the same name. The button's CSS selector is
   * passed to the container, which is the only link between the two. With isAlarm true, editing is
   * enabled and triggers are disabled. With isAlarm false, the reverse holds.
   */
  private void __jamon_innerUnit__renderCharts(final java.io.Writer jamonWriter, final View view, final Map<String, String> viewContext, final boolean isAlarm)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"filter-container\">\n    <h2>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.charts")), jamonWriter);
    jamonWriter.write("</h2>\n    <button class=\"toggle-filtered-streams-button btn btn-default\" style=\"display: none;\"></button>\n  </div>\n  ");
    ViewContainer viewContainer = new ViewContainer(getTemplateManager());
    viewContainer.setContext(viewContext);
    viewContainer.setEnableEditing(isAlarm);
    viewContainer.setShowFilteredStreams(false);
    viewContainer.setEnableLoadAll(true);
    viewContainer.setToggleFilteredStreamsButton(".toggle-filtered-streams-button");
    viewContainer.setEnableTriggers( !isAlarm);
    viewContainer.renderNoFlush(jamonWriter, "health-details-charts", view);
    jamonWriter.write("\n");
  }
  
  private void __jamon_innerUnit__renderTriggerStateManagement(final java.io.Writer jamonWriter, final boolean isAdmin)
    throws java.io.IOException
  {
    // Both conditions are needed. A non-admin viewing an alarm, or an admin viewing a plain health
    // test, gets only the trailing newline.
    if (isAdmin && AlarmHelper.isAlarm(healthTest)) {
      jamonWriter.write("\n  <div>\n    <span class=\"trigger-state-management buttonbar\">\n      <div class=\"btn-group\">\n        <a href=\"#\" class=\"btn btn-default dropdown-toggle\" data-toggle=\"dropdown\">\n          ");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.actions")), jamonWriter);
      // Every menu item is greyed out while working() is true. Enable and disable have opposite
      // visible bindings, as do suppress and unsuppress, so exactly one item of each pair shows
      // for a given state.
      jamonWriter.write("\n          <span class=\"caret\"></span>\n        </a>\n        <ul class=\"dropdown-menu\">\n          <li data-bind=\"css: { disabled: working() }\">\n            <a href=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(editTriggerUrl), jamonWriter);
      jamonWriter.write("\">\n              ");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.trigger.editTrigger")), jamonWriter);
      jamonWriter.write("\n            </a>\n          </li>\n          <li data-bind=\"visible: !enabled(), css: { disabled: working()}\">\n            <a data-bind=\"click: enable\">\n              ");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.triggers.enable")), jamonWriter);
      jamonWriter.write("\n            </a>\n          </li>\n          <li data-bind=\"visible: enabled(), css: { disabled: working() }\">\n            <a data-bind=\"click: disable\">\n              ");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.triggers.disable")), jamonWriter);
      jamonWriter.write("\n            </a>\n          </li>\n          <li data-bind=\"visible: !suppressed(), css: { disabled: working() }\">\n            <a data-bind=\"click: suppress\">\n              ");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.triggers.suppress")), jamonWriter);
      jamonWriter.write("\n            </a>\n          </li>\n          <li data-bind=\"visible: suppressed(), css: { disabled: working() }\">\n            <a data-bind=\"click: unsuppress\">\n              ");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.triggers.unsuppress")), jamonWriter);
      jamonWriter.write("\n            </a>\n          </li>\n          <li class=\"divider\"></li>\n          <li data-bind=\"css: { disabled: working() }\">\n            <a data-bind=\"click: deleteClicked\">\n              ");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.triggers.delete")), jamonWriter);
      jamonWriter.write("\n            </a>\n          </li>\n        </ul>\n      </div>\n    </span>\n  </div>\n  ");
    } 
    jamonWriter.write("\n");
  }
  
  /**
   * This writes the suppressed icon, a disabled label and four status blocks. Every block except
   * the icon requires !error() && !notFound(). Each block compares status() to a different value,
   * so at most one of them renders at a time.
   */
  private void __jamon_innerUnit__renderAllStatus(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<i class=\"fa fa-eye-slash showTooltip\" data-bind=\"visible: !_.isUndefined(notification()) && notification().suppressed\" title=\"");
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("label.suppressed")), jamonWriter);
    jamonWriter.write("\" style=\"display:none;\"></i>\n  <!-- ko if: !error() && !notFound() && status() === 'disabled' -->\n  <span class=\"bold\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.state.disabled")), jamonWriter);
    jamonWriter.write("</span>\n  <!-- /ko -->\n  ");
    // The status blocks are written in the order unknown, good, concerning, bad. Because the
    // conditions exclude each other, this order affects only the markup, not what is shown.
    __jamon_innerUnit__renderStatus(jamonWriter, "unknown");
    jamonWriter.write("\n  ");
    __jamon_innerUnit__renderStatus(jamonWriter, "good");
    jamonWriter.write("\n  ");
    __jamon_innerUnit__renderStatus(jamonWriter, "concerning");
    jamonWriter.write("\n  ");
    __jamon_innerUnit__renderStatus(jamonWriter, "bad");
    jamonWriter.write("\n");
  }
  
  private void __jamon_innerUnit__renderActionItems(final java.io.Writer jamonWriter, final List<ActionItem> actionItems)
    throws java.io.IOException
  {
    jamonWriter.write("<h2>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.actions")), jamonWriter);
    jamonWriter.write("</h2>\n  <ul>\n    ");
    // Each item becomes one list entry. Items with isAjax() true get the AjaxLink class. getName()
    // is looked up as an i18n key rather than shown raw.
    for (final ActionItem actionItem : actionItems) { jamonWriter.write("\n      <li>\n        <a ");
      if (actionItem.isAjax()) { jamonWriter.write("class=\"AjaxLink\"");
       } jamonWriter.write(" href=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(actionItem.getUrl()), jamonWriter);
      jamonWriter.write("\">");
      Escaping.NONE.write(StandardEmitter.valueOf(I18n.t(actionItem.getName())), jamonWriter);
      jamonWriter.write("</a>\n      </li>\n    ");
     }
    
    jamonWriter.write("\n    </ul>\n");
  }
  
  /**
   * The status string is used twice. Lowercased, it is the value compared with status(). As
   * passed, it is the suffix of the label key. For example, "good" is compared with 'good' and
   * shows label.good.
   */
  private void __jamon_innerUnit__renderStatus(final java.io.Writer jamonWriter, final String status)
    throws java.io.IOException
  {
    jamonWriter.write("<!-- ko if: !error() && !notFound() && status() === '");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(status.toLowerCase()), jamonWriter);
    jamonWriter.write("' -->\n  <span class=\"bold\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label." + status)), jamonWriter);
    jamonWriter.write("</span>\n  <!-- /ko -->\n");
  }
}
