/*
 * Renders the body of the parcel usage page: a stylesheet include, a header that shows a spinner
 * or a "no clusters" message, a hidden content panel built from Knockout templates (cluster,
 * product and version filters, a rack-by-host grid, and a host popover listing product versions
 * and roles), and a script that passes the clusters to a client module. The constructor first
 * fills defaulted optional arguments, then copies the page title and cluster list into fields. The
 * server only writes markup and one entry per cluster; loading, filtering and host selection all
 * run in the browser through the bound view model.
 */
package com.wellerix.server.web.cmf.parcel;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.HardwareHostsBaseImpl;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.include.Css;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.TemplateManager;

public class ParcelUsageImpl extends HardwareHostsBaseImpl
  implements ParcelUsage.Intf
{
  /**
   * Read after defaulting, so it is the localized parcel usage label unless the caller set a
   * title.
   */
  private final String pageTitle;
  /**
   * Each element becomes one entry in the script's clusters array, in list order. An empty list
   * gives an empty array, and a null list makes the for-each loop throw NullPointerException.
   */
  private final List<DbCluster> clusters;

  /**
   * Sets the page title to the localized label only when the caller left it at its default, then
   * lets the parent fill its own optional arguments on the same object. It returns that object so
   * it can be used inside the super(...) call.
   */
  protected static ParcelUsage.ImplData __jamon_setOptionalArguments(ParcelUsage.ImplData p_implData)
  {
    if (! p_implData.getPageTitle__IsNotDefault()) {
      p_implData.setPageTitle(I18n.t("label.parcelUsage"));
    }
    HardwareHostsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ParcelUsageImpl(TemplateManager p_manager, ParcelUsage.ImplData p_implData)
  {
    // Defaulting has to run inside the super(...) argument, because Java allows no statement
    // before the super call; this way the parent constructor already sees the defaulted data.
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    // Both values are read after defaulting, so pageTitle is never left at its default here.
    this.pageTitle = p_implData.getPageTitle();
    this.clusters = p_implData.getClusters();
  }

  /**
   * Writes the page body in document order: stylesheet, main container with its header and panel,
   * the inline script templates, and finally the bootstrap script. Nothing is flushed here.
   */
  protected void child_render_4(Writer jamonWriter)
    throws IOException
  {
    // Used as the outer div's id through strict HTML escaping.
    String id = "parcelUsage";
    Css css = new Css(getTemplateManager());
    // The stylesheet is written before any markup that uses its classes.
    css.renderNoFlush(jamonWriter, "/static/cms/css/ParcelUsage.css");
    jamonWriter.write("\n<div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(id), jamonWriter);
    // The spinner shows while isLoading is true. The no-clusters message starts with display:none,
    // so it stays hidden until the bindings are applied and report that loading finished with no
    // clusters.
    jamonWriter.write("\">\n    <div id=\"parcelUsageHeader\">\n        <p data-bind=\"visible: isLoading\"><i data-bind=\"spinner: { spin: isLoading }\"></i></p>\n        <p data-bind=\"visible: !isLoading() && !hasClusters()\" style=\"display: none\">");
    // Localized strings are HTML-escaped and written as element text.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.noClustersFound")), jamonWriter);
    // The panel stays hidden until hasClusters() is true. The filters template always renders,
    // while usesParcels picks exactly one of the host grid (if) and the no-parcels message
    // (ifnot). The popover body is built only while a host is selected.
    jamonWriter.write("</p>\n    </div>\n    <div id=\"parcelUsageContent\" class=\"parcel-usage-panel\" data-bind=\"visible: hasClusters()\" style=\"display: none\">\n        <div class=\"clearfix\">\n            <!-- ko template: {name: 'tmpl-filters', data: $data} --><!-- /ko -->\n            <!-- ko template: {name: 'tmpl-hosts', data: $data, if: usesParcels} --><!-- /ko -->\n            <!-- ko template: {name: 'tmpl-no-parcels', data: $data, ifnot: usesParcels} --><!-- /ko -->\n        </div>\n        <div id=\"hostPopover\" style=\"display: none\">\n        <!-- ko if: selectedHost() != null -->\n            <div class=\"popover-title\">\n                <a target=\"_blank\" data-bind=\"text: selectedHost().name, attr: {href: selectedHost().statusUrl}\"></a>\n                <div>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.parcelVersionsInUse")), jamonWriter);
    jamonWriter.write("</div>\n            </div>\n            <div class=\"popover-content\">\n            <!-- ko if: selectedHost().products().length === 0 -->\n                <div class=\"no-products-message\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.noParcelProcessesRunning")), jamonWriter);
    // When the selected product is a real one, it is listed first and the host's other products
    // follow, with the selected one removed by _.without. For a synthetic product, all of the
    // host's products are listed with no header. A host with no products shows only the message
    // written just above.
    jamonWriter.write("</div>\n            <!-- /ko -->\n            <!-- ko if: selectedHost().products().length > 0 -->\n                <!-- ko if: !selectedProduct().synthetic -->\n                    <!-- ko template: {name: 'tmpl-popover-product', data: selectedProduct().name} --><!-- /ko -->\n                    <div class=\"other-products-header\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.otherProductsInUse")), jamonWriter);
    // Each host's CSS class comes from styleForProductVersions with the selected product and
    // checked versions, which is how the grid colours hosts. Mouseover sets the selected host and
    // mouseout clears it, which drives the popover and the host name under the grid.
    jamonWriter.write("</div>\n                    <!-- ko template: {name: 'tmpl-popover-product', foreach: _.without(selectedHost().products(), selectedProduct().name)} --><!-- /ko -->\n                <!-- /ko -->\n                <!-- ko if: selectedProduct().synthetic -->\n                    <!-- ko template: {name: 'tmpl-popover-product', foreach: selectedHost().products()} --><!-- /ko -->\n                <!-- /ko -->\n            <!-- /ko -->\n            </div>\n        <!-- /ko -->\n        </div>\n    </div>\n</div>\n<script type=\"text/html\" id=\"tmpl-hosts\">\n    <div class=\"content\">\n        <h3 data-bind=\"text: hostsHeaderLabel\"></h3>\n        <div class=\"parcel-usage-container\">\n            <ul class=\"racks list-unstyled unstyled\">\n                <!-- ko foreach: clusterModel.racks -->\n                <li class=\"rack\">\n                    <i class=\"fa fa-th-large rackTooltip\" data-placement=\"left\" rel=\"tooltip\" data-bind=\"attr: {title: name}\"></i>\n                    <ul class=\"hosts list-unstyled unstyled\">\n                        <!-- ko foreach: hosts -->\n                        <li data-bind=\"attr: {class: styleForProductVersions($root.selectedProduct(), $root.filters.versions())}, event: {mouseover: $root.updateSelectedHost, mouseout: $root.clearSelectedHost}\">\n                            <span class=\"vertical\"></span><span class=\"horizontal\"></span>\n                        </li>\n                        <!-- /ko -->\n                    </ul>\n                </li>\n                <!-- /ko -->\n            </ul>\n        </div>\n        <!-- ko if: selectedHost() != null -->\n        <div class=\"host-info muted text-right\">\n            <small data-bind=\"text: selectedHost().name\"></small>\n        </div>\n        <!-- /ko -->\n    </div>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-no-parcels\">\n    <div class=\"content\">\n        <strong>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.clusterDoesntUseParcels")), jamonWriter);
    jamonWriter.write("</strong>\n    </div>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-filters\">\n    <div class=\"filters\">\n        <label class=\"field-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.cluster")), jamonWriter);
    // Option values are cluster ids, so filters.clusterId holds an id and not a name; a change
    // calls clusterChanged.
    jamonWriter.write("</label>\n        <select class=\"form-control input-xlarge\" data-bind=\"options: clusters, optionsText: 'name', optionsValue: 'id', value: filters.clusterId, event: {change: clusterChanged}\"></select>\n        <label class=\"field-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.product")), jamonWriter);
    // Product options use 'name' as the value, so filters.productName matches products() entries
    // on hosts. Each checked version checkbox adds its version string to the filters.versions
    // array. The active label and host count are hidden for a synthetic product.
    jamonWriter.write("</label>\n        <select class=\"form-control input-xlarge\" data-bind=\"options: clusterModel.products, optionsText: 'displayName', optionsValue: 'name', value: filters.productName, event: {change: productChanged}\"></select>\n        <!-- ko if: selectedProduct() -->\n        <ul class=\"list-unstyled unstyled\">\n            <!-- ko foreach: selectedProduct().versions -->\n            <li class=\"version-filter\">\n                <div class=\"checkbox\">\n                  <label>\n                    <input type=\"checkbox\" data-bind=\"checked: $root.filters.versions, value: $data.version, event: {click: $root.versionsChanged}\" />\n                    <i data-bind=\"attr: {class: $data.style}\"></i>\n                    <span data-bind=\"text: $data.versionLabel\"></span>\n                    <strong data-bind=\"visible: !$root.selectedProduct().synthetic\">\n                        (<span class=\"active-label\" data-bind=\"visible: $data.activated\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.active")), jamonWriter);
    jamonWriter.write(",&nbsp;</span><span data-bind=\"text: $data.hostCount\"></span>)\n                    </strong>\n                  </label>\n                </div>\n            </li>\n            <!-- /ko -->\n        </ul>\n        <!-- /ko -->\n        <!-- ko template: {name: 'tmpl-filters-legend', data: $data} --><!-- /ko -->\n    </div>\n\n</script>\n\n<script type=\"text/html\" id=\"tmpl-filters-legend\">\n    <div class=\"text-muted legend\">\n        <div>\n            <i class=\"host host-style-disabled\"></i>\n            <small data-bind=\"text: disabledHostLegendMessage\"></small>\n        </div>\n        <div>\n            <i class=\"host host-style-multiple\">\n                <span class=\"vertical\"></span>\n                <span class=\"horizontal\"></span>\n            </i>\n            <small>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.denotesMultipleParcels")), jamonWriter);
    // Inside the version loop, $parent is the product name passed as template data and $data is
    // one version string. Both go to isParcelActive, which picks either the active or the inactive
    // label, never both.
    jamonWriter.write("</small>\n        </div>\n    </div>\n</script>\n\n\n<script type=\"text/html\" id=\"tmpl-popover-product\">\n    <ul class=\"list-unstyled unstyled\">\n        <!-- ko foreach: $root.selectedHost().versionsForProduct($data) -->\n        <li>\n            <div class=\"popover-parcel-header\">\n                <strong data-bind=\"text: $root.selectedHost().displayNameForProduct($parent)\"></strong> <span class=\"text-muted\" data-bind=\"text: $data\"></span>\n                <span class=\"status-label text-success\" data-bind=\"visible: $root.clusterModel.isParcelActive($parent, $data)\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.active")), jamonWriter);
    jamonWriter.write("</span>\n                <span class=\"status-label text-error\" data-bind=\"visible: !$root.clusterModel.isParcelActive($parent, $data)\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.inactive")), jamonWriter);
    // The script loads the client module through require and starts an empty clusters array, which
    // the Java loop below fills with push statements.
    jamonWriter.write("</span>\n            </div>\n            <ul class=\"list-inline inline\">\n                <!-- ko foreach: $root.selectedHost().rolesForProductVersion($parent, $data) -->\n                <li>\n                    <small><a target=\"_blank\" data-bind=\"text: $data.roleName, attr: {href: $data.instanceStatusUrl}\"></a></small>\n                </li>\n                <!-- /ko -->\n            </ul>\n        </li>\n        <!-- /ko -->\n    </ul>\n</script>\n\n<script type=\"text/javascript\">\nrequire([ 'cloudera/cmf/parcel/ParcelUsage' ], function(ParcelUsage) {\n\tvar clusters = [];\n\n    ");
    // One push statement is written per cluster, so the client sees clusters in the same order as
    // the list.
    for(DbCluster cluster: this.clusters) {
      jamonWriter.write("\n    clusters.push({\n        id:\"");
      // The id is written inside a double-quoted JavaScript string, so it is escaped for
      // JavaScript.
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(cluster.getId()), jamonWriter);
      jamonWriter.write("\",\n        name:\"");
      // The display name goes through Util.escapeForJS and then through Jamon's JavaScript
      // escaping before being placed in the quoted string.
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(cluster.getDisplayName())), jamonWriter);
      jamonWriter.write("\",\n        fetchUrl:\"");
      // The URL is built from the "usage" action with a single clusterId parameter, so a cluster
      // with id 7 gets its own usage URL carrying clusterId 7. The client fetches each cluster's
      // data from this URL.
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.Parcel.buildGetUrl("usage", ImmutableMap.of("clusterId",cluster.getId()))), jamonWriter);
      jamonWriter.write("\"\n    });\n\t");
    }

    // On DOM ready, the module gets selectors that must match the ids written above
    // (parcelUsageHeader, parcelUsageContent, hostPopover); renaming one side without the other
    // leaves the module with no container.
    jamonWriter.write("\n\n\tjQuery(function($) {\n        var options = {\n            headerContainer: '#parcelUsageHeader',\n            container: '#parcelUsageContent',\n            hostPopoverContainer: '#hostPopover',\n            clusters: clusters\n        };\n        var module = new ParcelUsage(options);\n\t});\n});\n</script>\n");
  }
}
