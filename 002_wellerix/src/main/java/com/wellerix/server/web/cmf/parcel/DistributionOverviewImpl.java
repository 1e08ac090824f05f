/*
 * Writes a fixed block of client-side Knockout templates, each inside a script tag of type
 * text/html, for the parcel distribution page. The first template lists parcels with progress
 * bars, error groups and a per-host progress grid. The other three supply the host tooltip title
 * and the popover title and body. Translated labels from I18n.t are HTML-escaped and interleaved
 * with the literal markup. Every data-bind name, such as parcels, hosts, errorGroups and
 * popoverContainerId, must match a property of the page's JavaScript view model, or that binding
 * fails at runtime.
 */
package com.wellerix.server.web.cmf.parcel;

import com.wellerix.server.web.common.I18n;

public class DistributionOverviewImpl
  extends org.jamon.AbstractTemplateImpl
  implements DistributionOverview.Intf
{

  /**
   * The template declares no optional arguments, so the ImplData is passed on unchanged.
   */
  protected static DistributionOverview.ImplData __jamon_setOptionalArguments(DistributionOverview.ImplData p_implData)
  {
    return p_implData;
  }

  public DistributionOverviewImpl(org.jamon.TemplateManager p_templateManager, DistributionOverview.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The outer div starts with display:none and appears only once Knockout applies visible:
    // hasParcels(), so nothing shows before bindings run. Clicking a header calls the parent's
    // expandParcel, and the chevron gets cui-chevron-down while that parcel is expanded. The
    // activation bar is shown only when showActivation is true.
    jamonWriter.write("<script id=\"template-parcels-distribution-status\" type=\"text/html\">\n    <div class=\"parcels-overview\" data-bind=\"visible: hasParcels()\" style=\"display:none;\">\n        <!-- ko foreach: parcels -->\n        <div class=\"parcel-header\" data-bind=\"click: $parent.expandParcel\">\n            <div class=\"header-label pull-left\">\n                <i class=\"parcel-icon cui-chevron\" data-bind=\"css: {'cui-chevron-down':expanded}\"></i>\n                <span class=\"parcel-product\" data-bind=\"text: parcelDisplayName\"></span> <span data-bind=\"text: parcelVersion\"></span>\n            </div>\n            <div class=\"parcel-progress-container pull-right\" data-bind=\"visible: showActivation\">\n                <div class=\"progress-label\">");
    // Escaping makes a translation containing characters such as & or < display as text instead of
    // being read as markup.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.parcelStage.activated")), jamonWriter);
    // Each bar's width is its percentage with '%' appended, so activatedPercent() returning 40
    // gives width: 40%. The four containers are written in the order activated, unpacked,
    // distributed, downloaded, and pull-right floats them right. They therefore read left to right
    // as downloaded, distributed, unpacked, activated.
    jamonWriter.write(": <span class=\"progress-count\" data-bind=\"text: activatedCountMessage\"></span></div>\n                <div class=\"long-progress-bar\"><div class=\"long-bar\" data-bind=\"style: { width: activatedPercent() + '%' }\"></div></div>\n            </div>\n            <div class=\"parcel-progress-container pull-right\">\n                <div class=\"progress-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.parcelStage.unpacked")), jamonWriter);
    jamonWriter.write(": <span class=\"progress-count\" data-bind=\"text: unpackedCountMessage\"></span></div>\n                <div class=\"long-progress-bar\"><div class=\"long-bar\" data-bind=\"style: { width: unpackedPercent() + '%' }\"></div></div>\n            </div>\n            <div class=\"parcel-progress-container pull-right\">\n                <div class=\"progress-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.parcelStage.distributed")), jamonWriter);
    jamonWriter.write(": <span class=\"progress-count\" data-bind=\"text: distributedMessage\"></span></div>\n                <div class=\"long-progress-bar\"><div class=\"long-bar\" data-bind=\"style: { width: distributionProgress() + '%' }\"></div></div>\n            </div>\n            <div class=\"parcel-progress-container pull-right\">\n                <div class=\"progress-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.parcelStage.downloaded")), jamonWriter);
    // In each error group, clicking a message expands the group only when errorCount() is above 1.
    // The count link shows only while the group is collapsed and has more than one error. The dash
    // and host link are hidden when hostName is empty.
    jamonWriter.write(": <span class=\"progress-count\" data-bind=\"text: downloadedMessage\"></span></div>\n                <div class=\"long-progress-bar\"><div class=\"long-bar\" data-bind=\"style: { width: downloadProgress() + '%' }\"></div></div>\n            </div>\n        </div>\n        <div class=\"parcel-error-overview\" data-bind=\"visible: errorGroups().length > 0\">\n            <ul data-bind=\"foreach: errorGroups\">\n                <!-- ko foreach: visibleErrors -->\n                    <li class=\"error\">\n                        <span class=\"error\" data-bind=\"text: msg, click: function() { $parent.expanded($parent.errorCount() > 1) }\"></span>\n                        <span class=\"error\" data-bind=\"visible: hostName\"> - </span>\n                        <a class=\"details-error-link\" data-bind=\"attr: { href: link }, text: hostName, visible: hostName\"></a>\n                        <a class=\"details-error-link\" data-bind=\"\n                            visible: !$parent.expanded() && $parent.errorCount() > 1,\n                            click: function() { $parent.expanded(true) },\n                            text: $parent.errorCountMessage()\" href=\"javascript:void(0);\"></a>\n                    </li>\n                <!-- /ko -->\n            </ul>\n            <a class=\"group-by-link\" data-bind=\"visible: errorExpanded, click: collapseAllErrors\" href=\"javascript:void(0);\">");
    // The show-fewer link appears while errorExpanded is true and calls collapseAllErrors.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("ui.parcelDistribution.showFewer")), jamonWriter);
    // Each parcel's host area gets its own id from popoverContainerId, and every host popover uses
    // '#' plus that id as its container, so popovers open inside the right parcel. A spinner turns
    // until hostsLoaded() is true. Each host cell opens a popover on click, placed to the right,
    // using the two popover templates defined below.
    jamonWriter.write("</a>\n        </div>\n        <div class=\"parcel-host-overview\" data-bind=\"attr : { id: popoverContainerId }, slideVisible: expanded\">\n            <i data-bind=\"spinner: { spin: !hostsLoaded() }\"></i>\n            <div class=\"host-progress-container\" data-bind=\"visible: hostsLoaded\">\n              <!-- ko foreach: hosts -->\n              <div class=\"prog-container\" data-bind=\"\n                    popover: {\n                        titleTemplateName: 'template-host-popover-title',\n                        templateName: 'template-host-popover-content',\n                        container: '#' + $parent.popoverContainerId,\n                        trigger: 'click',\n                        placement: 'right'\n                    }\">\n                    <div class=\"prog\" data-bind=\"attr: { title: hostTooltip }, parcelProgress: $data\"></div>\n              </div>\n              <!-- /ko -->\n            </div>\n        </div>\n        <!-- /ko -->\n    </div>\n</script>\n\n<script id=\"template-host-tooltip-title\" type=\"text/html\">\n    <!-- ko text: hostTooltip --><!-- /ko -->\n</script>\n\n<script id=\"template-host-popover-title\" type=\"text/html\">\n    <div class=\"title\"><a class=\"details-error-link\" data-bind=\"attr: { href: link }, text: hostName\"></a> - <span data-bind=\"text: stateMessage\"></span></div>\n</script>\n\n<script id=\"template-host-popover-content\" type=\"text/html\">\n    <div>\n        <div class=\"details-attribute\">");
    // The popover body lists distributed progress, throughput, unpacked, activated and errors for
    // the clicked host.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.parcelStage.distributed")), jamonWriter);
    jamonWriter.write("</div>\n        <div class=\"host-progress-bar-container\">\n            <div class=\"progress-label\"><span data-bind=\"text: distributedMessage\"></span></div>\n                <div class=\"long-progress-bar\"><div class=\"long-bar\" data-bind=\"style: { width: distributionProgress() + '%' }\"></div></div>\n            </div>\n        </div>\n    </div>\n    <div>\n        <div class=\"details-attribute\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.throughput")), jamonWriter);
    jamonWriter.write("</div>\n        <div class=\"details-value\" data-bind=\"text: throughputMessage\"></div>\n    </div>\n    <div>\n        <div class=\"details-attribute\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.parcelStage.unpacked")), jamonWriter);
    // Both the yes and no labels are written, and the unpacked() binding shows exactly one of
    // them. Activated below works the same way.
    jamonWriter.write("</div>\n        <div class=\"details-value\" data-bind=\"visible: unpacked()\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.yes")), jamonWriter);
    jamonWriter.write("</div>\n        <div class=\"details-value\" data-bind=\"visible: !unpacked()\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.no")), jamonWriter);
    jamonWriter.write("</div>\n    </div>\n    <div>\n        <div class=\"details-attribute\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.parcelStage.activated")), jamonWriter);
    jamonWriter.write("</div>\n        <div class=\"details-value\" data-bind=\"visible: activated()\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.yes")), jamonWriter);
    jamonWriter.write("</div>\n        <div class=\"details-value\" data-bind=\"visible: !activated()\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.no")), jamonWriter);
    jamonWriter.write("</div>\n    </div>\n    <div>\n        <div class=\"details-attribute\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.errors")), jamonWriter);
    // A single dash stands in when popoverErrors is empty; otherwise each error string becomes one
    // list item.
    jamonWriter.write("</div>\n        <div class=\"details-error-value\"><span data-bind=\"visible: popoverErrors().length === 0\">-</span>\n            <ul class=\"host-error-list\" data-bind=\"foreach: popoverErrors\">\n                <li data-bind=\"text: $data\"></li>\n            </ul>\n        </div>\n    </div>\n</script>\n");
  }
}
