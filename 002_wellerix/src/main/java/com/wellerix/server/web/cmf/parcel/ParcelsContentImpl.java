/*
 * Renders the parcels management page as one pass of HTML written to the caller's Writer. It
 * includes a stylesheet, a toolbar of links, an empty-state message, a help sidebar, a popover and
 * a set of Knockout script templates (type text/html) that the browser later binds to parcel data.
 * Every visible string comes from I18n.t, and the two server-side URLs come from CmfPath. The
 * server output is fixed markup: which blocks actually show is decided in the browser by
 * view-model members the bindings name, such as isLoading, data, dataRemote and hoveredParcel. The
 * only state is the impl data handed to the superclass.
 */
package com.wellerix.server.web.cmf.parcel;

import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.Css;
import com.google.common.collect.ImmutableMap;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

/**
 * Jamon template implementation of ParcelsContent.Intf; it declares no fields, so the template
 * manager and impl data it renders with are held by AbstractTemplateImpl.
 */
public class ParcelsContentImpl
  extends org.jamon.AbstractTemplateImpl
  implements ParcelsContent.Intf
{
    /**
     * Returns the impl data unchanged because this template has no optional arguments to default;
     * it is static so the constructor can call it inside the super(...) argument list, before the
     * instance exists.
     */
    protected static ParcelsContent.ImplData __jamon_setOptionalArguments(ParcelsContent.ImplData p_implData)
    {
      return p_implData;
    }
  
  /**
   * Passes the manager and impl data straight to the superclass; nothing else is set up, so an
   * instance is ready to render as soon as it is built.
   */
  public ParcelsContentImpl(org.jamon.TemplateManager p_templateManager, ParcelsContent.ImplData p_implData)
  {
    // The defaulting call sits inside the super call because Java requires super to be the
    // constructor's first statement.
    super(p_templateManager,
          __jamon_setOptionalArguments(p_implData));
  }
  
  /**
   * Writes the whole page to jamonWriter without flushing it, so flushing is left to the caller;
   * an IOException from the writer stops rendering midway and leaves whatever was already written
   * in place.
   */
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The stylesheet include is rendered first, so its output comes before any page markup, and it
    // shares this template's manager.
    Css css = new Css(getTemplateManager());
    css.renderNoFlush(jamonWriter 
    , "/static/cms/css/Parcels.css"
    );
    
    jamonWriter.write("\n\n");
    // Builds the settings link with two query parameters, groupKey set to the parcel display group
    // and groupParent set to an empty string; ImmutableMap.of keeps this insertion order and does
    // not accept null values, which is why the empty parent is a string. The URL is used twice: by
    // the toolbar button and as the argument of the automate message further down.
    String editSettingsUrl = CmfPath.buildGetUrl(
              CmfPath.getSettingsLink(),
              ImmutableMap.of("groupKey" , "config.scm.parcel.display_group",
                              "groupParent", ""));
    // URL of the parcel usage details view, built by the parcel-specific CmfPath helper from the
    // action name.
    String parcelUsageUrl = CmfPath.Parcel.buildGetUrl("usageDetails");
    jamonWriter.write("<div class=\"row-fluid\">\n        <div class=\"span12\">\n            <div class=\"h2-toolbar pull-right\">\n                <a href=\"");
    // Attribute values on this page are written with STRICT_HTML and element text with HTML, so
    // URLs and tooltip text are escaped for use inside double-quoted attributes.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(parcelUsageUrl), jamonWriter);
    jamonWriter.write("\" class=\"btn\"><i class=\"icon-th\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.parcelUsage")), jamonWriter);
    jamonWriter.write("</a>\n                <a href=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(editSettingsUrl), jamonWriter);
    jamonWriter.write("\" class=\"btn\"><i class=\"icon-wrench\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.editSettings")), jamonWriter);
    jamonWriter.write("</a>\n                <a href=\"");
    // The refresh link uses the relative href synchronizeRepos, which resolves against the current
    // page URL; its AjaxLink class marks it for client-side handling instead of an ordinary page
    // navigation.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf("synchronizeRepos"), jamonWriter);
    jamonWriter.write("\" class=\"AjaxLink btn\"><i class=\"icon-refresh\"></i> ");
    // Written with Escaping.NONE, so any markup in the translated text reaches the page as is, and
    // a translation change must therefore be valid HTML.
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("label.parcel.checkForNewParcels")), jamonWriter);
    jamonWriter.write("</a>\n            </div>\n            <h2 class=\"inlineBlock\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.parcels")), jamonWriter);
    // The spinner and the empty-state paragraph start with display none so they stay hidden until
    // Knockout applies the visible bindings; the empty message appears only when isLoading() is
    // false and data() has length zero.
    jamonWriter.write("</h2>\n            <span data-bind=\"visible: isLoading\" style=\"display: none\"><i class=\"IconSpinner24x24\"></i></span>\n        </div>\n    </div>\n\n    <div class=\"row-fluid\">\n        <div class=\"span8\">\n            <p data-bind=\"visible: !isLoading() && data().length === 0\" style=\"display: none\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.noClustersFound")), jamonWriter);
    // The outer containerless ko if renders both lists only when data() is not empty, so with no
    // clusters the downloadable block is hidden as well. The remote template is bound before the
    // cluster template, so downloadable parcels are listed above the per-cluster parcels.
    jamonWriter.write("</p>\n            <!-- ko if: data().length !== 0 -->\n            <!-- ko template: {name: 'tmpl-remotely', foreach: dataRemote} --><!-- /ko -->\n            <!-- ko template: {name: 'tmpl-cluster', foreach: data} --><!-- /ko -->\n            <!-- /ko -->\n        </div>\n\n        <div class=\"span4\">\n            <div class=\"well\">\n                <p>");
    // The sidebar help texts are written without escaping, so markup in the translations, such as
    // emphasis, renders rather than showing as literal text.
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.parcels.whyUseParcels")), jamonWriter);
    jamonWriter.write("</p>\n\n                <p><strong>");
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.parcelsPageSummary1")), jamonWriter);
    // Steps 1 to 3 use the same download, distribute and activate labels that tmpl-stage uses as
    // tooltips on its numbered counters, so the help list and the per-parcel counters match.
    jamonWriter.write("</strong></p>\n\n                <ol class=\"parcelSteps unstyled\">\n                    <li>\n                    <span class=\"label\">1</span><b>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.parcel.download")), jamonWriter);
    jamonWriter.write(":</b>\n                    ");
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.parcelsPageSummaryDownload")), jamonWriter);
    jamonWriter.write("\n                    </li>\n                    <li>\n                    <span class=\"label\">2</span><b>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.parcel.distribute")), jamonWriter);
    jamonWriter.write(":</b>\n                    ");
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.parcelsPageSummaryDistribute")), jamonWriter);
    jamonWriter.write("\n                    </li>\n                    <li>\n                    <span class=\"label\">3</span><b>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.parcel.activate")), jamonWriter);
    jamonWriter.write(":</b>\n                    ");
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.parcelsPageSummaryActivate")), jamonWriter);
    jamonWriter.write("\n                    </li>\n                </ol>\n\n                <p>");
    // I18n.t receives editSettingsUrl as a message argument, so the settings link is placed inside
    // the translated sentence; the output is unescaped so any link markup in that sentence stays
    // live.
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.parcelsPageSummaryAutomate", editSettingsUrl)), jamonWriter);
    // The popover body binds with hoveredParcel, so its texts and its usage link follow whichever
    // parcel the mouse last entered; the link label and href come from that parcel's
    // state.parcelUsageLabel() and state.parcelUsageUrl().
    jamonWriter.write("</p>\n            </div>\n        </div>\n\n        <div id=\"stillInUsePopover\" style=\"display: none;\" data-bind=\"with: hoveredParcel\">\n            <p>");
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("label.parcel.olderParcelDescription")), jamonWriter);
    jamonWriter.write("</p>\n            <p>");
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("label.parcel.olderParcelCallToAction")), jamonWriter);
    // tmpl-cluster shows one well per cluster, with the cluster name as its heading and one
    // tmpl-product row per entry in statesByProduct; the hidden ajax-popup-link anchor written
    // just before it has no href and gives client script an AjaxLink element to trigger.
    jamonWriter.write("</p>\n            <p>\n                <a data-bind=\"text: state.parcelUsageLabel(), attr: {href: state.parcelUsageUrl()}\"></a>\n            </p>\n        </div>\n\n        <a class=\"AjaxLink ajax-popup-link\" style=\"display: none\">popup</a>\n    </div><!-- row-fluid -->\n\n<script type=\"text/html\" id=\"tmpl-cluster\">\n  <div class=\"well\">\n    <h2 data-bind=\"text: cluster.name\"></h2>\n\n    <div class=\"row-fluid\" data-bind=\"template:{name:'tmpl-product', foreach: statesByProduct}\"></div>\n    <div data-bind=\"visible: message() !== undefined, text: message\" style=\"display: none\"></div>\n    <p data-bind=\"visible: statesByProduct().length === 0\" style=\"display: none\">");
    // Shown in a cluster well only when statesByProduct() is empty; the message line above it
    // appears whenever message() is not undefined.
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.noParcelsFound")), jamonWriter);
    jamonWriter.write("</p>\n  </div>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-remotely\">\n  <div class=\"well\">\n    <h2>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.downloadable")), jamonWriter);
    jamonWriter.write("</h2>\n\n    <div class=\"row-fluid\" data-bind=\"template:{name:'tmpl-product', foreach: statesByProduct}\"></div>\n    <div data-bind=\"visible: message() !== undefined, text: message\" style=\"display: none\"></div>\n    <p data-bind=\"visible: statesByProduct().length === 0\" style=\"display: none\">");
    // tmpl-remotely has the same layout as tmpl-cluster but a fixed Downloadable heading instead
    // of a cluster name.
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.noParcelsFound")), jamonWriter);
    // tmpl-productVersion checks each state flag in its own ko if block, so the blocks do not
    // exclude one another and two can show at once if two flags are true. Only the distributed
    // block is guarded explicitly, by isDistributed() && !isStillInUse(), so a still-in-use parcel
    // shows the still-in-use block and not both. Hovering calls $root.hoveredParcel with the
    // parcel, which feeds the popover above.
    jamonWriter.write("</p>\n  </div>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-product\">\n    <div data-bind=\"template:{name:'tmpl-productVersion', foreach: $data}\"></div>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-productVersion\">\n  <div class=\"parcel well\" data-bind=\"css: {active: state.isActivated}, event: {mouseover: $root.hoveredParcel}\">\n    <h3 data-bind=\"template:{name: 'tmpl-version', data: state}\"></h3>\n\n    <div class=\"outer-container\">\n      <div class=\"inner-container\">\n\n        <!-- ko if: state.isActivated -->\n        <div class=\"activated\" data-bind=\"template:{name: 'tmpl-activated', data: state}\"></div>\n        <!-- /ko -->\n\n        <!-- ko if: state.isClusterUpgradeRequired -->\n        <div class=\"upgrade\" data-bind=\"template:{name: 'tmpl-distributed-need-upgrade', data: state}\"></div>\n        <!-- /ko -->\n\n        <!-- ko if: state.isDistributed() && !state.isStillInUse() -->\n        <div class=\"distributed\" data-bind=\"template:{name: 'tmpl-distributed', data: state}\"></div>\n        <!-- /ko -->\n\n        <!-- ko if: state.isStillInUse -->\n        <div class=\"still-in-use\" data-bind=\"template:{name: 'tmpl-still-in-use', data: state}\"></div>\n        <!-- /ko -->\n\n        <!-- ko if: state.isDistributing -->\n        <div class=\"distributing\" data-bind=\"template:{name: 'tmpl-distributing', data: state}\"></div>\n        <!-- /ko -->\n\n        <!-- ko if: state.isUndistributing -->\n        <div class=\"undistributing\" data-bind=\"template:{name: 'tmpl-undistributing', data: state}\"></div>\n        <!-- /ko -->\n\n        <!-- ko if: state.isDownloaded -->\n        <div class=\"downloaded\" data-bind=\"template:{name: 'tmpl-downloaded', data: state}\"></div>\n        <!-- /ko -->\n\n        <!-- ko if: state.isDownloading -->\n        <div class=\"downloading\" data-bind=\"template:{name: 'tmpl-downloading', data: state}\"></div>\n        <!-- /ko -->\n\n        <!-- ko if: state.isRemotelyAvailable -->\n        <div class=\"remotely-available\" data-bind=\"template:{name: 'tmpl-remotelyAvailable', data: state}\"></div>\n        <!-- /ko -->\n\n        <!-- ko if: state.isUnavailable -->\n        <div class=\"unavailable\" data-bind=\"template:{name: 'tmpl-unavailable', data: state}\"></div>\n        <!-- /ko -->\n      </div>\n    </div>\n\n    <div title=\"");
    // The stage counter is toggled through the CSS visibility property rather than a visible
    // binding, so a hidden counter still takes up its space and card heights stay aligned.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.parcel.stageCounter.tooltip")), jamonWriter);
    // tmpl-errors shows an error icon only when errors() is not empty and a warning icon only when
    // warnings() is not empty; each icon is a link whose click runs showErrors or showWarnings.
    // tmpl-distributing shows a spinner, those icons and a progress bar.
    jamonWriter.write("\"\n        data-bind=\"style: {visibility: state.showStage() ? 'visible' : 'hidden'}, template:{name: 'tmpl-stage', data: state}\"></div>\n    </div>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-errors\">\n<!-- ko if: errors().length > 0 -->\n    <a href=\"#\" data-bind=\"click: showErrors\"><i class=\"IconError16x16\"></i></a>\n<!-- /ko -->\n<!-- ko if: warnings().length > 0 -->\n    <a href=\"#\" data-bind=\"click: showWarnings\"><i class=\"IconWarning16x16\"></i></a>\n<!-- /ko -->\n</script>\n\n<script type=\"text/html\" id=\"tmpl-distributing\">\n  <label><i class=\"IconSpinner16x16\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.parcelStage.distributing")), jamonWriter);
    jamonWriter.write("\n    <span data-bind=\"template:{name: 'tmpl-errors', data: $data}\"></span>\n  </label>\n  <div title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.parcel.distributing.tooltip")), jamonWriter);
    // The cancel button sets its tooltip and its text from the same label key, the tooltip escaped
    // for the attribute and the text for the element body.
    jamonWriter.write("\" data-bind=\"template:{name: 'tmpl-progressSummary', data: $data}\"></div>\n\n  <div class=\"btn-group cancel-container\">\n      <button title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.cancel")), jamonWriter);
    jamonWriter.write("\" data-bind=\"click: cancel\" class=\"btn\"><i class=\"icon-remove\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.cancel")), jamonWriter);
    jamonWriter.write("</button>\n  </div>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-undistributing\">\n  <label><i class=\"IconSpinner16x16\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.parcelStage.undistributing")), jamonWriter);
    jamonWriter.write("\n    <span data-bind=\"template:{name: 'tmpl-errors', data: $data}\"></span>\n  </label>\n  <div title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.parcel.undistributing.tooltip")), jamonWriter);
    // tmpl-undistributing has a progress bar but no cancel button; tmpl-downloaded pairs a primary
    // distribute button with a dropdown whose only entry removes the local download through
    // deleteFromLocal.
    jamonWriter.write("\" data-bind=\"template:{name: 'tmpl-progressSummary', data: $data}\"></div>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-downloaded\">\n  <label>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.parcelStage.downloaded")), jamonWriter);
    jamonWriter.write("\n    <span data-bind=\"template:{name: 'tmpl-errors', data: $data}\"></span>\n  </label>\n  <div class=\"btn-group actionsMenu\">\n    <button title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.parcel.distribute.tooltip")), jamonWriter);
    jamonWriter.write("\" data-bind=\"click: distribute\" class=\"btn btn-primary\"><i class=\"icon-white icon-download-alt\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.parcel.distribute")), jamonWriter);
    // The caret button opens the dropdown through Bootstrap's data-toggle attribute and has no
    // click binding of its own.
    jamonWriter.write("</button>\n    <button class=\"btn btn-primary dropdown-toggle\" data-toggle=\"dropdown\">\n      <span class=\"caret\"></span>\n    </button>\n    <ul class=\"dropdown-menu\">\n      <li><a title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.parcel.delete.tooltip")), jamonWriter);
    jamonWriter.write("\" data-bind=\"click: deleteFromLocal\"><i class=\"icon-trash\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.parcel.delete")), jamonWriter);
    // tmpl-downloading has the same layout as tmpl-distributing, with a spinner, a progress bar
    // and a cancel button bound to cancel, but uses the downloading label and tooltip.
    jamonWriter.write("</a></li>\n    </ul>\n  </div>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-downloading\">\n  <label><i class=\"IconSpinner16x16\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.parcelStage.downloading")), jamonWriter);
    jamonWriter.write("\n    <span data-bind=\"template:{name: 'tmpl-errors', data: $data}\"></span>\n  </label>\n  <div title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.parcel.downloading.tooltip")), jamonWriter);
    jamonWriter.write("\" data-bind=\"template:{name: 'tmpl-progressSummary', data: $data}\"></div>\n\n  <div class=\"btn-group cancel-container\">\n      <button title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.cancel")), jamonWriter);
    jamonWriter.write("\" data-bind=\"click: cancel\" class=\"btn\"><i class=\"icon-remove\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.cancel")), jamonWriter);
    // tmpl-remotelyAvailable offers only the download action, and as a link rather than a button.
    jamonWriter.write("</button>\n  </div>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-remotelyAvailable\">\n  <label>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.parcelStage.available_remotely")), jamonWriter);
    jamonWriter.write("\n    <span data-bind=\"template:{name: 'tmpl-errors', data: $data}\"></span>\n  </label>\n  <a title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.parcel.download.tooltip")), jamonWriter);
    jamonWriter.write("\" data-bind=\"click: download\" class=\"btn btn-primary\"><i class=\"icon-white icon-download\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.parcel.download")), jamonWriter);
    // tmpl-unavailable shows just the stage label and the error icons, with no action.
    jamonWriter.write("</a>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-unavailable\">\n  <label>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.parcelStage.unavailable")), jamonWriter);
    // tmpl-distributeSummary and tmpl-unpackSummary both show only while isDistributing is true;
    // the first reuses the progress bar, the second shows a spinner with the unpacking label.
    jamonWriter.write("\n    <span data-bind=\"template:{name: 'tmpl-errors', data: $data}\"></span>\n  </label>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-distributeSummary\">\n  <div data-bind=\"visible: isDistributing, template:{name: 'tmpl-progressSummary', data: $data}\"></div>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-unpackSummary\">\n  <span data-bind=\"visible: isDistributing\"><i class=\"IconSpinner16x16\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.parcel.unpacking")), jamonWriter);
    jamonWriter.write("</span>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-activated\">\n  <label>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.parcelStage.activated")), jamonWriter);
    // tmpl-activated puts its single action, deactivate, inside an Actions dropdown rather than on
    // a primary button.
    jamonWriter.write("\n    <span data-bind=\"template:{name: 'tmpl-errors', data: $data}\"></span>\n  </label>\n  <div class=\"btn-group actionsMenu\">\n    <a class=\"btn dropdown-toggle\" data-toggle=\"dropdown\" href=\"#\">\n      <i class=\"icon-list-alt\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.actions")), jamonWriter);
    jamonWriter.write(" <span class=\"caret\"></span>\n    </a>\n    <ul class=\"dropdown-menu\">\n      <li><a title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.parcel.deactivate.tooltip")), jamonWriter);
    jamonWriter.write("\" data-bind=\"click: deactivate\"><i class=\"icon-ban-circle\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.parcel.deactivate")), jamonWriter);
    // tmpl-distributed offers activate as the primary button and undistribute in the dropdown.
    jamonWriter.write("</a></li>\n    </ul>\n  </div>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-distributed\">\n  <label>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.parcelStage.distributed")), jamonWriter);
    jamonWriter.write("\n    <span data-bind=\"template:{name: 'tmpl-errors', data: $data}\"></span>\n  </label>\n  <div class=\"btn-group actionsMenu\">\n    <button title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.parcel.activate.tooltip")), jamonWriter);
    jamonWriter.write("\" data-bind=\"click: activate\" class=\"btn btn-primary\"><i class=\"icon-white icon-certificate\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.parcel.activate")), jamonWriter);
    jamonWriter.write("</button>\n    <button class=\"btn btn-primary dropdown-toggle\" data-toggle=\"dropdown\">\n      <span class=\"caret\"></span>\n    </button>\n    <ul class=\"dropdown-menu\">\n      <li><a title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.parcel.undistribute.tooltip")), jamonWriter);
    jamonWriter.write("\" data-bind=\"click: undistribute\"><i class=\"icon-trash\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.parcel.undistribute")), jamonWriter);
    // tmpl-still-in-use replaces the plain stage label with a link to parcelUsageUrl() carrying
    // the popover-trigger class and does not include tmpl-errors; its buttons match
    // tmpl-distributed.
    jamonWriter.write("</a></li>\n    </ul>\n  </div>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-still-in-use\">\n  <label>\n    <a data-bind=\"attr: {href: parcelUsageUrl()}\" class=\"popover-trigger\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.parcelStage.stillInUse")), jamonWriter);
    jamonWriter.write("</a>\n  </label>\n  <div class=\"btn-group actionsMenu\">\n    <button title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.parcel.activate.tooltip")), jamonWriter);
    jamonWriter.write("\" data-bind=\"click: activate\" class=\"btn btn-primary\"><i class=\"icon-white icon-certificate\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.parcel.activate")), jamonWriter);
    jamonWriter.write("</button>\n    <button class=\"btn btn-primary dropdown-toggle\" data-toggle=\"dropdown\">\n      <span class=\"caret\"></span>\n    </button>\n    <ul class=\"dropdown-menu\">\n      <li><a title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.parcel.undistribute.tooltip")), jamonWriter);
    jamonWriter.write("\" data-bind=\"click: undistribute\"><i class=\"icon-trash\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.parcel.undistribute")), jamonWriter);
    // tmpl-distributed-need-upgrade offers upgrade as the primary action, and its dropdown calls
    // undistributeWithUpgrade rather than undistribute.
    jamonWriter.write("</a></li>\n    </ul>\n  </div>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-distributed-need-upgrade\">\n  <label>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.parcelStage.upgrade_cluster")), jamonWriter);
    jamonWriter.write("\n    <span data-bind=\"template:{name: 'tmpl-errors', data: $data}\"></span>\n  </label>\n  <div class=\"btn-group actionsMenu\">\n    <button title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.parcel.upgrade.tooltip")), jamonWriter);
    jamonWriter.write("\" data-bind=\"click: upgrade\" class=\"btn btn-primary\"> <i class=\"icon-white icon-certificate\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.parcel.upgrade")), jamonWriter);
    jamonWriter.write("</button>\n    <button class=\"btn btn-primary dropdown-toggle\" data-toggle=\"dropdown\">\n      <span class=\"caret\"></span>\n    </button>\n    <ul class=\"dropdown-menu\">\n      <li><a title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.parcel.undistribute.tooltip")), jamonWriter);
    jamonWriter.write("\" data-bind=\"click: undistributeWithUpgrade\"><i class=\"icon-trash\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.parcel.undistribute")), jamonWriter);
    // tmpl-version turns the product and version into a link that opens the release notes when
    // releaseNotes() is truthy, and shows them as plain text otherwise.
    jamonWriter.write("</a></li>\n    </ul>\n  </div>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-version\">\n  <!-- ko if: releaseNotes() -->\n    <a title=\"");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("ui.parcel.releaseNotes")), jamonWriter);
    // tmpl-stage draws three numbered counters and marks the next step with label-important. For
    // example, a downloaded but not yet distributed parcel has isDownloaded true, so counter 2 is
    // highlighted.
    jamonWriter.write("\" href=\"#\" data-bind=\"click: showReleaseNotes\">\n      <span data-bind=\"text: product\"></span> <span data-bind=\"text: version\"></span>\n      <i class=\"icon-file\"></i>\n    </a>\n  <!-- /ko -->\n  <!-- ko ifnot: releaseNotes() -->\n    <span data-bind=\"text: product\"></span> <span data-bind=\"text: version\"></span>\n  <!-- /ko -->\n</script>\n\n<script type=\"text/html\" id=\"tmpl-stage\">\n  <span class=\"label\" data-bind=\"css: {'label-important': isRemotelyAvailable()}\" rel=\"tooltip\" title=\"");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.parcel.download")), jamonWriter);
    jamonWriter.write("\">1</span>\n  <span class=\"label\" data-bind=\"css: {'label-important': isDownloaded}\" rel=\"tooltip\" title=\"");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.parcel.distribute")), jamonWriter);
    jamonWriter.write("\">2</span>\n\n  <!-- ko if: isUpgradeNeeded() -->\n    <span class=\"label\" data-bind=\"css: {'label-important': isClusterUpgradeRequired}\" rel=\"tooltip\" title=\"");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.parcel.upgrade")), jamonWriter);
    // When isUpgradeNeeded() is true, the third counter's tooltip joins the upgrade and activate
    // labels with a literal slash, and the counter is highlighted by isClusterUpgradeRequired.
    jamonWriter.write("/");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.parcel.activate")), jamonWriter);
    // Without an upgrade, the third counter is highlighted by isDistributed instead; only one of
    // the two ko blocks renders, so exactly one counter 3 appears.
    jamonWriter.write("\">3</span>\n  <!-- /ko -->\n  <!-- ko ifnot: isUpgradeNeeded() -->\n    <span class=\"label\" data-bind=\"css: {'label-important': isDistributed}\" rel=\"tooltip\" title=\"");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.parcel.activate")), jamonWriter);
    // progressPct and countPct each serve as both the reading text and the CSS width, so a value
    // such as "40%" prints 40% and fills the bar to 40% of its width.
    jamonWriter.write("\">3</span>\n  <!-- /ko -->\n</script>\n\n<script type=\"text/html\" id=\"tmpl-progressSummary\">\n  <div class=\"CapacityUsage progress\" data-bind=\"attr: {title: description}\">\n    <span class=\"reading\" data-bind=\"text: progressPct\"></span>\n    <span class=\"bluebar\" data-bind=\"style: {width: progressPct}\"></span>\n  </div>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-countSummary\">\n  <div class=\"CapacityUsage progress\">\n    <span class=\"reading\" data-bind=\"text: countPct\"></span>\n    <span class=\"bluebar\" data-bind=\"style: {width: countPct}\"></span>\n  </div>\n</script>\n");
  }
  
}
