/*
 * Renders, with the Jamon template library, the modal dialog where a user collects diagnostic data
 * and can choose to send it on. The constructor first fills unset optional arguments with this
 * dialog's defaults, then copies each argument into a final field, so the render methods read only
 * fields. child_render_1 writes the form and a script that passes the server-side values (initial
 * choices, time range, size, URLs) to a client-side page module, which then applies Knockout
 * bindings. The data-bind attributes in the markup name observables and handlers that module has
 * to provide. The footer unit checks whether the host-statistics collection command is available
 * and disables the submit button when it is not.
 */
package com.wellerix.server.web.cmf.datacollection;

import com.wellerix.cmf.command.GlobalCommandHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeRange;
import com.wellerix.server.web.common.Util;

import org.joda.time.Instant;

/**
 * Supplies the body, title and footer of a modal dialog on top of ModalDialogBaseImpl. State is
 * fixed at construction, so only the time-zone label and the system-property check can change
 * between renders of one instance.
 */
public class SendDiagnosticDataImpl extends com.wellerix.server.web.common.ModalDialogBaseImpl implements com.wellerix.server.web.cmf.datacollection.SendDiagnosticData.Intf
{
  /**
   * Gives each optional argument the caller left at its default this dialog's value, lets the
   * superclass apply its own defaults to the same ImplData, and returns it for use in the super
   * call. For example, a caller that sets only id to "myPopup" ends up with dialogClass
   * "modal-lg", id "myPopup", and focusFooterButton and addTabIndex both false.
   */
  protected static com.wellerix.server.web.cmf.datacollection.SendDiagnosticData.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.datacollection.SendDiagnosticData.ImplData implData)
  {
    if(! implData.getFocusFooterButton__IsNotDefault())
    {
      implData.setFocusFooterButton(false);
    }
    if(! implData.getDialogClass__IsNotDefault())
    {
      implData.setDialogClass("modal-lg");
    }
    if(! implData.getId__IsNotDefault())
    {
      implData.setId("sendDiagnosticDataPopup");
    }
    if(! implData.getAddTabIndex__IsNotDefault())
    {
      implData.setAddTabIndex(false);
    }
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(implData);
    return implData;
  }
  /**
   * Defaults are applied inside the super(...) argument, so the values copied into the fields
   * below already include this dialog's defaults.
   */
  public SendDiagnosticDataImpl(org.jamon.TemplateManager p_manager, com.wellerix.server.web.cmf.datacollection.SendDiagnosticData.ImplData p_implData)
  {
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    dialogClass = p_implData.getDialogClass();
    id = p_implData.getId();
    focusFooterButton = p_implData.getFocusFooterButton();
    addTabIndex = p_implData.getAddTabIndex();
    shr = p_implData.getShr();
    systemIdentifier = p_implData.getSystemIdentifier();
    phoneHome = p_implData.getPhoneHome();
    dataSelectionMethod = p_implData.getDataSelectionMethod();
    timeRange = p_implData.getTimeRange();
    defaultSizeMB = p_implData.getDefaultSizeMB();
    allowAllClusters = p_implData.getAllowAllClusters();
    allowAllServices = p_implData.getAllowAllServices();
    clusters = p_implData.getClusters();
    services = p_implData.getServices();
    roleTypes = p_implData.getRoleTypes();
    hosts = p_implData.getHosts();
    comments = p_implData.getComments();
    showComments = p_implData.getShowComments();
    showFilteringOptions = p_implData.getShowFilteringOptions();
  }
  private final String dialogClass;
  /**
   * Passed to the client script as modalId, so the page module can find this dialog.
   */
  private final String id;
  private final boolean focusFooterButton;
  private final boolean addTabIndex;
  /**
   * Used only by the footer, to look up the global collection command and check whether it is
   * available.
   */
  private final ServiceHandlerRegistry shr;
  /**
   * Shown in bold and HTML-escaped under the system identifier label; the form has no input for
   * it.
   */
  private final String systemIdentifier;
  /**
   * Initial choice for the send radio buttons, passed to the script as a bare true or false
   * literal.
   */
  private final boolean phoneHome;
  /**
   * Initial selection method. The client compares it with DATA_SELECTION_METHOD.BY_SIZE and
   * BY_RANGE, so it has to match one of those client-side values for either group of fields to
   * show.
   */
  private final String dataSelectionMethod;
  /**
   * Supplies only the initial start and end times for the client date pickers. It must be
   * non-null, because its getters are called without a check during rendering.
   */
  private final TimeRange timeRange;
  /**
   * Initial bundle size in megabytes for the by-size mode.
   */
  private final int defaultSizeMB;
  /**
   * When true, the cluster list starts with a selected, empty-valued "all clusters" option; when
   * false, the browser selects the first cluster instead.
   */
  private final boolean allowAllClusters;
  private final boolean allowAllServices;
  /**
   * These four collections fill the cluster, service, role type and host selects in iteration
   * order. An empty one leaves only the "all" option, where that select has one.
   */
  private final java.util.Collection<com.wellerix.cmf.model.DbCluster> clusters;
  private final java.util.Collection<com.wellerix.cmf.model.DbService> services;
  private final java.util.Collection<SupportController.RoleTypeInfo> roleTypes;
  private final java.util.Collection<com.wellerix.cmf.model.DbHost> hosts;
  /**
   * Initial comment text, passed to the client script rather than written into the textarea.
   */
  private final String comments;
  /**
   * Decides whether the comments textarea is shown or a hidden input takes its place; see the
   * "more options" block.
   */
  private final boolean showComments;
  /**
   * Initial expanded state of the filtering section, passed to the script; the section's markup
   * always starts hidden.
   */
  private final boolean showFilteringOptions;
  /**
   * Writes the dialog body in a fixed order: the form with its general fields, the collapsible
   * filter section, the data selection with its size or time fields, the optional "more options"
   * block, and last the bootstrap script. Server values are escaped by context: STRICT_HTML for
   * attribute values, HTML for element text, JAVASCRIPT inside quoted script strings.
   */
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
        // One instant is taken so the time-zone names printed beside the start and end pickers are
        // computed for the same moment and always agree.
        final Instant instant = new Instant();
    jamonWriter.write("<form class=\"form-horizontal\" id=\"sendDiagnosticsForm\" action=\"");
    // The form action names the estimate endpoint, but the Knockout submit binding sends
    // submission to the client's collect handler. The client receives both URLs separately in the
    // closing script.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.Support.absolute("estimate-diagnostic-data") ), jamonWriter);
    jamonWriter.write("\" method=POST data-bind=\"submit: collect\">\n    <fieldset>\n        <p>");
    // The privacy message is the one value written with no escaping, so any markup in its
    // translation, built with the privacy page address as an argument, is emitted as HTML.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.sendDiagnostics.privacy", "http://www.vendor.example/privacy-policy/") ), jamonWriter);
    jamonWriter.write("</p>\n\n        <div class=\"control-group\">\n            <div class=\"controls\">\n                <div class=\"radio\">\n                    <label>\n                    <input type=\"radio\" name=\"phoneHome\" data-bind=\"checked: phoneHome\" value=\"true\" /> <strong class=\"help-inline\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.sendDiagnostics.phoneHome.details.true") ), jamonWriter);
    jamonWriter.write("</strong>\n                    </label>\n                </div>\n                <div class=\"radio\">\n                    <label>\n                    <input type=\"radio\" name=\"phoneHome\" data-bind=\"checked: phoneHome\" value=\"false\"/> <strong class=\"help-inline\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.sendDiagnostics.phoneHome.details.false") ), jamonWriter);
    jamonWriter.write("</strong> <span class=\"small help-inline warn\"><i class=\"fa fa-warning\"></i> ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.sendDiagnostics.phoneHome.details.false.note") ), jamonWriter);
    jamonWriter.write("</span>\n                    </label>\n                </div>\n            </div>\n        </div>\n        <hr/>\n\n        <div class=\"control-group\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.sendDiagnostics.ticketNumber") ), jamonWriter);
    jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                <input type=\"text\" class=\"form-control custom input-medium\" name=\"ticketNumber\" placeholder=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.optional") ), jamonWriter);
    jamonWriter.write("\" data-bind=\"value: ticketNumber\"/>\n                <p class=\"help-block\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.sendDiagnostics.ticketNumber.details") ), jamonWriter);
    jamonWriter.write("</p>\n            </div>\n        </div>\n\n        <div class=\"control-group\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.sendDiagnostics.systemIdentifier") ), jamonWriter);
    jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                <p class=\"help-block\"><b>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( systemIdentifier ), jamonWriter);
    jamonWriter.write("</b> <span class=\"text-muted\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.sendDiagnostics.systemIdentifier.details") ), jamonWriter);
    jamonWriter.write("</span></p>\n            </div>\n        </div>\n\n        <div class=\"control-group\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.cluster") ), jamonWriter);
    jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                <select name=\"clusterName\" data-bind=\"value: clusterName\" class=\"form-control input-large\">\n                    ");
    // With allowAllClusters, the empty value stands for every cluster. Without it, a list of two
    // clusters gives exactly two options, and the first is preselected.
    if(allowAllClusters)
    {
      jamonWriter.write("\n                    <option value=\"\" selected=\"selected\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.allClusters") ), jamonWriter);
      jamonWriter.write("</option>\n                    ");
    }
    jamonWriter.write("\n                    ");
    for(com.wellerix.cmf.model.DbCluster cluster: clusters) {
      jamonWriter.write("\n                        <option value=\"");
      // The option value is the internal name the client sends back; the visible text is the
      // display name.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( cluster.getName() ), jamonWriter);
      jamonWriter.write("\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( cluster.getDisplayName() ), jamonWriter);
      jamonWriter.write("</option>\n                    ");
    }
    // The heading toggles the client's showFilteringOptions observable, and the chevron gains
    // cui-chevron-down while it is true.
    jamonWriter.write("\n                </select>\n            </div>\n        </div>\n    </fieldset>\n\n    <h4 class=\"toggle clickable\" data-bind=\"click: toggleFilteringOptions\">\n        <i class=\"cui-chevron\" data-bind=\"css: {'cui-chevron-down': showFilteringOptions}\"></i>\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.sendDiagnostic.restrict") ), jamonWriter);
    // The inline display:none keeps the section hidden until bindings apply. After that,
    // slideVisible shows or hides it from the observable seeded by showFilteringOptions.
    jamonWriter.write("\n    </h4>\n    <fieldset data-bind=\"slideVisible: showFilteringOptions\" style=\"display: none\">\n        <div class=\"control-group\">\n            <div class=\"controls\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.sendDiagnostics.restrictInfo") ), jamonWriter);
    jamonWriter.write("\n            </div>\n        </div>\n        <div class=\"control-group\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.host") ), jamonWriter);
    // Unlike clusters and services, hosts always get an empty "all hosts" option, selected by
    // default, and no flag can remove it.
    jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                <select name=\"host\" data-bind=\"value: host\" class=\"form-control input-large\">\n                    <option value=\"\" selected=\"selected\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.allHosts") ), jamonWriter);
    jamonWriter.write("</option>\n                    ");
    for(com.wellerix.cmf.model.DbHost host: hosts) {
      jamonWriter.write("\n                        <option value=\"");
      // Hosts are identified by host id rather than by name.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( host.getHostId() ), jamonWriter);
      jamonWriter.write("\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( host.getDisplayName() ), jamonWriter);
      jamonWriter.write("</option>\n                    ");
    }
    jamonWriter.write("\n                </select>\n            </div>\n        </div>\n\n        <div class=\"control-group\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.service") ), jamonWriter);
    jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                <select name=\"service\" data-bind=\"value: service\" class=\"form-control input-large\">\n                    ");
    // Same rule as for clusters: the empty "all services" option exists only when allowAllServices
    // is true.
    if(allowAllServices)
    {
      jamonWriter.write("\n                    <option value=\"\" selected=\"selected\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.allServices") ), jamonWriter);
      jamonWriter.write("</option>\n                    ");
    }
    jamonWriter.write("\n                    ");
    for(com.wellerix.cmf.model.DbService service: services) {
      jamonWriter.write("\n                        <option value=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( service.getName() ), jamonWriter);
      jamonWriter.write("\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( service.getDisplayName()), jamonWriter);
      jamonWriter.write("</option>\n                    ");
    }
    jamonWriter.write("\n                </select>\n            </div>\n        </div>\n\n        <div class=\"control-group\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.roleType") ), jamonWriter);
    // Role types, like hosts, always start with an empty "all" option.
    jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                <select name=\"roleType\" data-bind=\"value: roleType\" class=\"form-control input-large\">\n                    <option value=\"\" selected=\"selected\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.allRoleTypes") ), jamonWriter);
    jamonWriter.write("</option>\n                    ");
    for(SupportController.RoleTypeInfo roleType: roleTypes) {
      jamonWriter.write("\n                        <option value=\"");
      // Each RoleTypeInfo supplies internalValue as the submitted value and roleType as the label.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( roleType.internalValue ), jamonWriter);
      jamonWriter.write("\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( roleType.roleType ), jamonWriter);
      jamonWriter.write("</option>\n                    ");
    }
    jamonWriter.write("\n                </select>\n            </div>\n        </div>\n    </fieldset>\n\n    <h4>\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.dataSelection") ), jamonWriter);
    // Both radios bind the same dataSelectionMethod observable. Their values come from the
    // client's DATA_SELECTION_METHOD constants, not from the server.
    jamonWriter.write("\n    </h4>\n    <fieldset>\n        <div class=\"control-group\">\n            <div class=\"controls\">\n                <label class=\"radio inline radio-inline\">\n                    <input type=\"radio\" name=\"dataSelectionMethod\" data-bind=\"checked: dataSelectionMethod, value: DATA_SELECTION_METHOD.BY_SIZE\"> ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.dataSelection.bySize") ), jamonWriter);
    jamonWriter.write("\n                </label>\n                <label class=\"radio inline radio-inline\">\n                    <input type=\"radio\" name=\"dataSelectionMethod\" data-bind=\"checked: dataSelectionMethod, value: DATA_SELECTION_METHOD.BY_RANGE\"> ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.dataSelection.byDateRange") ), jamonWriter);
    // The start time shows only in range mode. The end time group below has no visible binding, so
    // it shows in both modes. The editable size input shows only by size, and the estimate row
    // only by range.
    jamonWriter.write("\n                </label>\n            </div>\n        </div>\n    </fieldset>\n    <fieldset>\n        <div class=\"control-group required-field\" data-bind=\"visible: dataSelectionMethod() === DATA_SELECTION_METHOD.BY_RANGE\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.startTime") ), jamonWriter);
    jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                <span class=\"date-time-picker-output form-control-static\" data-bind=\"formattedDate: fromTime, datetimepicker: {value: fromTime }\"></span>\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( Humanize.getTimezoneDisplayName(instant) ), jamonWriter);
    jamonWriter.write("\n                <p class=\"help-block\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.sendDiagnostics.startTimeHelp") ), jamonWriter);
    jamonWriter.write("</p>\n            </div>\n        </div>\n        <div class=\"control-group required-field\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.endTime") ), jamonWriter);
    jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                <span class=\"date-time-picker-output form-control-static\" data-bind=\"formattedDate: toTime, datetimepicker: {value: toTime }\"></span>\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( Humanize.getTimezoneDisplayName(instant) ), jamonWriter);
    jamonWriter.write("\n                <p class=\"help-block\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.sendDiagnostics.timestampHelp") ), jamonWriter);
    jamonWriter.write("</p>\n            </div>\n        </div>\n        <div class=\"control-group required-field\" data-bind=\"visible: dataSelectionMethod() === DATA_SELECTION_METHOD.BY_SIZE\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.sendDiagnostics.bundleSizeLabel") ), jamonWriter);
    jamonWriter.write("\n            </label>\n            <div class=\"controls form-inline\">\n                <input type=\"text\" class=\"form-control custom input-small\" name=\"bundleSizeMB\" data-bind=\"value: bundleSizeMB\"/>\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.units.megabytes") ), jamonWriter);
    jamonWriter.write("\n                <p class=\"help-block\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.sendDiagnostics.bundleSizeMB.details") ), jamonWriter);
    jamonWriter.write("</p>\n            </div>\n        </div>\n\n        <div class=\"control-group required-field\" data-bind=\"visible: dataSelectionMethod() === DATA_SELECTION_METHOD.BY_RANGE\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.sendDiagnostics.bundleSizeLabel") ), jamonWriter);
    // In range mode the size field is read-only and filled from the client's estimatedSize after
    // an estimate.
    jamonWriter.write("\n            </label>\n            <div class=\"controls form-inline\">\n                <input type=\"text\" class=\"form-control custom input-small\" data-bind=\"value: estimatedSize\" disabled/>\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.units.megabytes") ), jamonWriter);
    // Estimate is clickable only when the client reports canEstimate and the estimation state is
    // READY. During ESTIMATING, a spinner, a message and a cancel link that calls abortEstimation
    // appear beside the button.
    jamonWriter.write("\n                <button class=\"btn btn-primary\" data-bind=\"click: estimate, enable: canEstimate() && estimationState() === ESTIMATION_STATE.READY\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.estimate") ), jamonWriter);
    jamonWriter.write("</button>\n                <!-- ko if: estimationState() === ESTIMATION_STATE.ESTIMATING -->\n                    &nbsp;<i data-bind=\"spinner: { spin: estimationState() === ESTIMATION_STATE.ESTIMATING }\"></i>&nbsp;<span>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.sendDiagnostics.estimatingSize") ), jamonWriter);
    jamonWriter.write("</span>&nbsp;<a href=\"#\" data-bind=\"click: abortEstimation\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.cancel") ), jamonWriter);
    jamonWriter.write("</a>\n                <!-- /ko -->\n                <p class=\"help-block\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.sendDiagnostics.estimatedSize.details") ), jamonWriter);
    jamonWriter.write("</p>\n            </div>\n        </div>\n    </fieldset>\n\n    ");
            // The metrics option is offered only when the cmf.collect.charts system property is set.
            String collectCharts = System.getProperty("cmf.collect.charts");
            // The heading and fieldset appear only when one of the two parts has content. With
            // showComments false and the property unset, nothing is written, not even the hidden
            // comments input. With showComments false and the property set, the block holds the
            // hidden input and the metrics checkbox.
            if (showComments || collectCharts != null) {
    jamonWriter.write("\n    <h4>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.moreOptions") ), jamonWriter);
    jamonWriter.write("</h4>\n    <fieldset>\n        ");
            if (showComments) {
    jamonWriter.write("\n        <div class=\"control-group\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.sendDiagnostics.comments") ), jamonWriter);
    jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                <textarea class=\"form-control input-xlarge custom\" name=\"comments\" data-bind=\"value: comments\"></textarea>\n                <p class=\"help-block\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.sendDiagnostics.comments.details") ), jamonWriter);
    jamonWriter.write("</p>\n            </div>\n        </div>\n        ");
            } else {
    // When the textarea is not shown, this keeps a comments field in the form, bound to the same
    // observable, so the comments value stays part of the form.
    jamonWriter.write("\n            <input type=\"hidden\" name=\"comments\" data-bind=\"value: comments\"/>\n        ");
            }
    jamonWriter.write("\n\n        ");
          if (collectCharts != null) {
    jamonWriter.write("\n            <div class=\"control-group\">\n                <label class=\"control-label\">\n                    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.sendDiagnostics.collectMetricsData") ), jamonWriter);
    jamonWriter.write("\n                </label>\n                <div class=\"controls\">\n                    <input type=\"checkbox\" class=\"custom\" name=\"collectMetricsData\" data-bind=\"value: collectMetricsData\"/>\n                    <p class=\"help-block\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.sendDiagnostics.collectMetricsDataHelp") ), jamonWriter);
    jamonWriter.write("</p>\n                </div>\n            </div>\n        ");
          }
    jamonWriter.write("\n    </fieldset>\n    ");
            }
    // The script loads the page module, waits for DOM ready, builds the page object from the
    // server values and calls applyBindings. Only after that do the data-bind attributes above
    // take effect.
    jamonWriter.write("\n</form>\n\n<script type=\"text/javascript\">\nrequire([ \"cloudera/cmf/page/SendDiagnosticData\" ], function(SendDiagnosticData) {\n    jQuery(function($){\n        var page = new SendDiagnosticData({\n            phoneHome: ");
    // Booleans and numbers are written unquoted so they arrive as JavaScript literals; for
    // example, phoneHome true becomes "phoneHome: true".
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( phoneHome ), jamonWriter);
    jamonWriter.write(",\n            startTime : ");
    // Start and end times are also written unquoted, so their string forms become the JavaScript
    // values the client receives.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( timeRange.getStartTime() ), jamonWriter);
    jamonWriter.write(",\n            endTime : ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( timeRange.getEndTime() ), jamonWriter);
    jamonWriter.write(",\n            defaultSizeMB : ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( defaultSizeMB ), jamonWriter);
    jamonWriter.write(",\n            dataSelectionMethod: \"");
    // Strings go inside double quotes after both Util.escapeForJS and Jamon's JAVASCRIPT escaping;
    // modalId and the URLs get only the JAVASCRIPT escaping.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJS(dataSelectionMethod) ), jamonWriter);
    jamonWriter.write("\",\n            modalId : \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write("\",\n            collectUrl : \"");
    // collectUrl is the target for the actual collection. It is separate from estimateUrl, which
    // matches the form action above.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.Support.absolute("send-diagnostic-data/do") ), jamonWriter);
    jamonWriter.write("\",\n            estimateUrl : \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.Support.absolute("estimate-diagnostic-data") ), jamonWriter);
    jamonWriter.write("\",\n            comments: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJS(comments) ), jamonWriter);
    jamonWriter.write("\",\n            showFilteringOptions: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( showFilteringOptions ), jamonWriter);
    jamonWriter.write("\n        });\n        page.applyBindings();\n    });\n});\n</script>\n");
  }
  /**
   * Title for the dialog header: one translated label followed by a newline.
   */
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.sendDiagnosticDataToCloudera") ), jamonWriter);
    jamonWriter.write("\n");
  }
  /**
   * Builds the footer: the cancel button unit, then the submit button, whose state depends on the
   * global host-statistics collection command.
   */
  protected void __jamon_innerUnit__footer(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
      // Looked up by name on every render. The result supplies the availability check, the button
      // value and the tooltip.
      GlobalCommandHandler cmd = shr.getGlobalCommand("global-collect-host-statistics");
      // checkAvailability returns null when the command can run, or else a message saying why not;
      // DbNull.INSTANCE is passed as the target.
      MessageWithArgs unavailMsg = cmd.checkAvailability(com.wellerix.cmf.model.DbNull.INSTANCE);
      boolean avail = unavailMsg == null;
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n    <button class=\"btn btn-primary\"\n      ");
    // avail is used in three places. It writes a literal disabled attribute that holds before
    // bindings apply. It is the constant at the start of the enable expression, so "false &&
    // canSubmit()" keeps the button off afterwards. It also picks the tooltip.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( avail ? "" : "disabled" ), jamonWriter);
    jamonWriter.write("\n      data-bind=\"enable: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( avail ), jamonWriter);
    // The label switches on the client. Radio values are strings, so phoneHome() is compared with
    // 'true', which gives either the collect-and-send label or the collect-only label.
    jamonWriter.write(" && canSubmit(), click: collect, text: phoneHome() === 'true' ? '");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.collectAndSendDiagnosticData") ), jamonWriter);
    jamonWriter.write("' : '");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.collectDiagnosticData")), jamonWriter);
    jamonWriter.write("'\"\n      name=\"command\" value=\"");
    // The button submits the command name under the field name command.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( cmd.getName() ), jamonWriter);
    jamonWriter.write("\" title=\"");
    // The tooltip shows the command's help when it is available, or the translated reason from
    // checkAvailability when it is not.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( avail ? cmd.getHelp() : I18n.t( unavailMsg ) ), jamonWriter);
    jamonWriter.write("\"></button>\n");
  }
}
