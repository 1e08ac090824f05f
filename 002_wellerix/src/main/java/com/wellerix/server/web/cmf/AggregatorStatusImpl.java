/*
 * Writes the aggregator page body, an empty table that client-side Knockout-style bindings fill
 * from the status data. It starts with a reusable service cell template, then a header row whose
 * labels come from I18n and are HTML-escaped, then a row template bound to the statuses list with
 * one column per service type. A closing script loads the page module and passes it the data URL
 * and the table container.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.SimpleBaseImpl;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class AggregatorStatusImpl extends SimpleBaseImpl implements AggregatorStatus.Intf {
  /**
   * Adds no optional arguments of its own, so it only applies the parent's defaults before the
   * data reaches the parent constructor.
   */
  protected static AggregatorStatus.ImplData __jamon_setOptionalArguments(AggregatorStatus.ImplData p_implData) {
    SimpleBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public AggregatorStatusImpl(final TemplateManager p_templateManager, final AggregatorStatus.ImplData p_implData) {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  /**
   * The parent implementation class calls this override to emit the page content inside its
   * layout.
   */
  @Override protected void child_render_2(final Writer jamonWriter) throws IOException {
    // Each service renders as a span whose class is its health summary in lower case plus
    // "Health", for example "GOOD" becomes "goodHealth", wrapping an icon link to the service's
    // URL.
    jamonWriter.write("<script id=\"serviceTemplate\" type=\"text/html\">\n    <span data-bind=\"attr: {class: healthSummary().toLowerCase() + 'Health'}\">\n        <a class=\"showTooltip icon\" data-bind=\"attr: {href: serviceUrl}\"></a>\n    </span>\n</script>\n<div id=\"aggregator\" class=\"container-fluid\">\n    <table class=\"DataTable\">\n        <thead>\n            <tr>\n                <th>");
    // Header text comes from translated labels and is HTML-escaped, so markup in a translation is
    // shown as text.
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.peer")), jamonWriter);
    jamonWriter.write("</th>\n                <th>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.cluster")), jamonWriter);
    jamonWriter.write("</th>\n                <th class=\"flumeService\"><span class=\"icon\"></span>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.service.flume")), jamonWriter);
    jamonWriter.write("</th>\n                <th class=\"hbaseService\"><span class=\"icon\"></span>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.service.hbase")), jamonWriter);
    jamonWriter.write("</th>\n                <th class=\"hdfsService\"><span class=\"icon\"></span>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.service.hdfs")), jamonWriter);
    jamonWriter.write("</th>\n                <th class=\"hueService\"><span class=\"icon\"></span>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.service.hue")), jamonWriter);
    jamonWriter.write("</th>\n                <th class=\"mapreduceService\"><span class=\"icon\"></span>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.service.mapreduce")), jamonWriter);
    jamonWriter.write("</th>\n                <th class=\"oozieService\"><span class=\"icon\"></span>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.service.oozie")), jamonWriter);
    jamonWriter.write("</th>\n                <th class=\"yarnService\"><span class=\"icon\"></span>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.service.yarn")), jamonWriter);
    jamonWriter.write("</th>\n                <th class=\"zookeeperService\"><span class=\"icon\"></span>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.service.zookeeper")), jamonWriter);
    // Each column reads services keyed by lower-case type, the same keys the controller builds,
    // such as services.hdfs; the if guard leaves the cell empty for a cluster without that type,
    // and types other than these eight do not appear.
    jamonWriter.write("</th>\n            </tr>\n        </thead>\n        <tbody data-bind=\"foreach: statuses\">\n            <tr>\n                <td data-bind=\"with: peerInfo\"><a data-bind=\"text: name, attr: {href: url}\"></a></td>\n                <!-- ko with: cluster -->\n                <td data-bind=\"text: name\"></td>\n                <!-- /ko -->\n                <td data-bind=\"template: {name: 'serviceTemplate', if: services.flume, foreach: services.flume}\"></td>\n                <td data-bind=\"template: {name: 'serviceTemplate', if: services.hbase, foreach: services.hbase}\"></td>\n                <td data-bind=\"template: {name: 'serviceTemplate', if: services.hdfs, foreach: services.hdfs}\"></td>\n                <td data-bind=\"template: {name: 'serviceTemplate', if: services.hue, foreach: services.hue}\"></td>\n                <td data-bind=\"template: {name: 'serviceTemplate', if: services.mapreduce, foreach: services.mapreduce}\"></td>\n                <td data-bind=\"template: {name: 'serviceTemplate', if: services.oozie, foreach: services.oozie}\"></td>\n                <td data-bind=\"template: {name: 'serviceTemplate', if: services.yarn, foreach: services.yarn}\"></td>\n                <td data-bind=\"template: {name: 'serviceTemplate', if: services.zookeeper, foreach: services.zookeeper}\"></td>\n            </tr>\n        </tbody>\n    </table>\n</div><!-- container-fluid -->\n\n<script type=\"text/javascript\">\nrequire(['cloudera/cmf/page/AggregatorStatus'], function(AggregatorStatus) {\n\tvar aggregatorStatus = new AggregatorStatus({\n\t\tdataSource: '");
    // JavaScript escaping keeps the data path valid inside the single-quoted string; its ending
    // matches the path that getStatusData maps.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf("/cmf/aggregator/status/data"), jamonWriter);
    jamonWriter.write("',\n\t\tcontainer: '#aggregator'\n\t});\n});\n</script>\n");
  }

}
