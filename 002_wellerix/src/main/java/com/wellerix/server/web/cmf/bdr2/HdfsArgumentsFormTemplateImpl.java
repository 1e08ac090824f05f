/*
 * Writes a fixed Knockout template holding extra HDFS replication settings: MapReduce service,
 * scheduler pool, run-as user, log path, map count, bandwidth, abort on error, replication
 * strategy, checksum skipping, delete policy and what to preserve. It is wrapped in a script
 * element of type text/html, so the browser neither runs nor shows it and Knockout can render it
 * by its id. Labels come from I18n and are escaped as written; inputs bind to fields of
 * hdfsArguments, while service options and some help text come from $root. The output is the same
 * on every call because the template takes no arguments.
 */
package com.wellerix.server.web.cmf.bdr2;

import com.wellerix.server.web.common.I18n;

public class HdfsArgumentsFormTemplateImpl extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.bdr2.HdfsArgumentsFormTemplate.Intf
{
  /**
   * No optional arguments, so the data passes through unchanged.
   */
  protected static com.wellerix.server.web.cmf.bdr2.HdfsArgumentsFormTemplate.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.bdr2.HdfsArgumentsFormTemplate.ImplData p_implData)
  {
    return p_implData;
  }

  /**
   * Keeps the (TemplateManager, ImplData) shape that the proxy's reflective lookup searches for.
   */
  public HdfsArgumentsFormTemplateImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.bdr2.HdfsArgumentsFormTemplate.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }


  /**
   * Writes the whole template in one pass; literal chunks alternate with translated strings, each
   * escaped for where it lands.
   */
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The script id is the name a Knockout template binding uses to find this block; each label's
    // for attribute matches its input's id, so clicking the label focuses the field.
    jamonWriter.write("<script id=\"replicationMoreOptionsTemplate\" type=\"text/html\">\n    <div class=\"control-group\">\n        <label for=\"mapreduce\" class=\"control-label\">");
    // Text between tags uses HTML escaping.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.mapreduceService")) , jamonWriter);
    // The options binding fills the select from $root.mapreduceServices, showing each displayName
    // and storing the chosen name in hdfsArguments.mapreduceServiceName.
    jamonWriter.write("</label>\n        <div class=\"controls\">\n            <select id=\"mapreduce\" name=\"mapreduce\" class=\"form-control input-medium\"\n                data-bind=\"options: $root.mapreduceServices, optionsText: 'displayName', optionsValue: 'name', value: hdfsArguments.mapreduceServiceName\"></select>\n        </div>\n    </div>\n    <div class=\"control-group\">\n        <label for=\"schedulerPoolName\" class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.schedulerPool")) , jamonWriter);
    // Scheduler pool, run-as and log path are plain text inputs with value bindings, written
    // straight into hdfsArguments when they change.
    jamonWriter.write("</label>\n        <div class=\"controls\">\n            <input id=\"schedulerPoolName\" name=\"schedulerPoolName\" class=\"form-control input-medium\" type=\"text\"\n                data-bind=\"value: hdfsArguments.schedulerPoolName\" placeholder=\"");
    // Placeholders sit inside double-quoted attribute values, so they are written with STRICT_HTML
    // escaping rather than the HTML escaping used for element text.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.schedulerPoolNamePlaceholder")) , jamonWriter);
    jamonWriter.write("\"/>\n        </div>\n    </div>\n    <div class=\"control-group\">\n        <label for=\"runAs\" class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.runAs")) , jamonWriter);
    jamonWriter.write("</label>\n        <div class=\"controls\">\n            <input id=\"runAs\" name=\"runAs\" class=\"form-control input-medium\" type=\"text\"\n                data-bind=\"value: hdfsArguments.userName\" placeholder=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.runAsPlaceholder")) , jamonWriter);
    jamonWriter.write("\"/>\n        </div>\n    </div>\n    <div class=\"control-group\">\n        <label for=\"logPath\" class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.logPath")) , jamonWriter);
    jamonWriter.write("</label>\n        <div class=\"controls\">\n            <input id=\"logPath\" name=\"logPath\" class=\"form-control input-medium\" type=\"text\"\n                data-bind=\"value: hdfsArguments.logPath\" placeholder=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.logPathPlaceholder")) , jamonWriter);
    jamonWriter.write("\"/>\n        </div>\n    </div>\n    <div class=\"control-group\">\n        <label for=\"numMaps\" class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.maxMapreduceSlots")) , jamonWriter);
    // min="0" only limits the browser's number control; nothing here checks the bound value.
    jamonWriter.write("</label>\n        <div class=\"controls\">\n            <input id=\"numMaps\" name=\"numMaps\" type=\"number\" class=\"form-control input-mini\" min=\"0\"\n                data-bind=\"value: hdfsArguments.numMaps\" />\n            <span class=\"help-inline\">");
    // The second argument fills the hint with the number shown to the user, here 20 for map slots;
    // this code only displays the number and does not apply it when the field is empty.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.leaveEmptyForDefault", "20")) , jamonWriter);
    jamonWriter.write("</span>\n        </div>\n    </div>\n    <div class=\"control-group\">\n        <label for=\"maxBandwidth\" class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.maximumBandwidth")) , jamonWriter);
    // Bandwidth binds to bandwidthPerMap, and the unit label after it names the rate as per mapper
    // per second.
    jamonWriter.write("</label>\n        <div class=\"controls form-inline\">\n            <input id=\"maxBandwidth\" name=\"maxBandwidth\" type=\"number\" class=\"form-control input-mini\" min=\"0\" data-bind=\"value: hdfsArguments.bandwidthPerMap\" />\n            <span class=\"help-inline\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.megabytesPerMapperPerSecond")) , jamonWriter);
    jamonWriter.write("</span>\n            <span class=\"help-inline\">");
    // Same hint as for map slots, this time showing 100.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.leaveEmptyForDefault", "100")) , jamonWriter);
    jamonWriter.write("</span>\n        </div>\n    </div>\n    <div class=\"control-group\">\n        <label for=\"abortOnError\" class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.abortOnError")) , jamonWriter);
    // The checked binding ties the checkbox to a boolean on hdfsArguments.
    jamonWriter.write("</label>\n        <div class=\"controls\">\n            <div class=\"checkbox\"><label><input id=\"abortOnError\" name=\"abortOnError\" type=\"checkbox\" data-bind=\"checked: hdfsArguments.abortOnError\" /></label></div>\n        </div>\n    </div>\n    <div class=\"control-group\">\n        <label class=\"control-label\">\n            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.replicationStrategy")) , jamonWriter);
    // Both radios bind checked to replicationStrategy, so picking one writes its value, STATIC or
    // DYNAMIC, into that field, and a field already holding either value checks the matching
    // radio.
    jamonWriter.write("\n        </label>\n        <div class=\"controls\">\n            <div class=\"radio\">\n                <label>\n                <input type=\"radio\" data-bind=\"checked: hdfsArguments.replicationStrategy\" value=\"STATIC\" />\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.replicationStrategy.static")) , jamonWriter);
    jamonWriter.write("\n                </label>\n            </div>\n            <div class=\"radio\">\n                <label>\n                <input type=\"radio\" data-bind=\"checked: hdfsArguments.replicationStrategy\" value=\"DYNAMIC\" />\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.replicationStrategy.dynamic")) , jamonWriter);
    // The strategy help text is read from $root, not hdfsArguments; the next group opens with a
    // title attribute, so its tooltip covers the whole row.
    jamonWriter.write("\n                </label>\n            </div>\n            <p class=\"help-block\" data-bind=\"text: $root.replicationStrategyHelpMessage\"></p>\n        </div>\n    </div>\n    <div class=\"control-group\" title=\"");
    // Tooltip text lands inside an attribute value, hence strict escaping.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.skipChecksumChecks.tooltip")) , jamonWriter);
    jamonWriter.write("\">\n        <label for=\"skipChecksumChecks\" class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.skipChecksumChecks")) , jamonWriter);
    jamonWriter.write("</label>\n        <div class=\"controls\">\n            <div class=\"checkbox\"><label><input id=\"skipChecksumChecks\" name=\"skipChecksumChecks\" type=\"checkbox\" data-bind=\"checked: hdfsArguments.skipChecksumChecks\" /></label></div>\n        </div>\n    </div>\n    <div class=\"control-group\">\n        <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.deletePolicy")) , jamonWriter);
    // Three radios share deletePolicy; the stored strings are keep, trash and permanentDelete, and
    // the help line under them reads hdfsArguments.deletePolicyHelpMessage.
    jamonWriter.write("</label>\n        <div class=\"controls\">\n            <div class=\"radio\">\n                <label>\n                <input type=\"radio\" data-bind=\"checked: hdfsArguments.deletePolicy\" value=\"keep\" />\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.deletePolicyKeep")) , jamonWriter);
    jamonWriter.write("\n                </label>\n            </div>\n            <div class=\"radio\">\n                <label>\n                <input type=\"radio\" data-bind=\"checked: hdfsArguments.deletePolicy\" value=\"trash\" />\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.deletePolicyTrash")) , jamonWriter);
    jamonWriter.write("\n                </label>\n            </div>\n            <div class=\"radio\">\n                <label>\n                <input type=\"radio\" data-bind=\"checked: hdfsArguments.deletePolicy\" value=\"permanentDelete\" />\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.deletePolicyPermDelete")) , jamonWriter);
    jamonWriter.write("\n                </label>\n            </div>\n            <p class=\"help-block\" data-bind=\"text: hdfsArguments.deletePolicyHelpMessage\"></p>\n        </div>\n    </div>\n    <div class=\"control-group\">\n        <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.preserve")) , jamonWriter);
    // Each preserve option is its own checkbox bound to a separate boolean.
    jamonWriter.write("</label>\n        <div class=\"controls\">\n            <div class=\"checkbox\">\n                <label>\n                <input id=\"preserveBlockSize\" name=\"preserveBlockSize\" type=\"checkbox\" data-bind=\"checked: hdfsArguments.preserveBlockSize\" />\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.blockSize")) , jamonWriter);
    jamonWriter.write("\n                </label>\n            </div>\n            <div class=\"checkbox\">\n                <label>\n                <input id=\"preserveReplicationCount\" name=\"preserveReplicationCount\" type=\"checkbox\" data-bind=\"checked: hdfsArguments.preserveReplicationCount\" />\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.replicaCount")) , jamonWriter);
    jamonWriter.write("\n                </label>\n            </div>\n            <div class=\"checkbox\">\n                <label>\n                <input id=\"preservePermissions\" name=\"preservePermissions\" type=\"checkbox\" data-bind=\"checked: hdfsArguments.preservePermissions\" />\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.permissions")) , jamonWriter);
    // The ko if comments form a containerless binding: the xattrs checkbox is put in the page only
    // while $root.allowReplicateXAttrs is truthy and removed otherwise.
    jamonWriter.write("\n                </label>\n            </div>\n            <!-- ko if: $root.allowReplicateXAttrs -->\n            <div class=\"checkbox\">\n                <label>\n                <input id=\"preserveXAttrs\" name=\"preserveXAttrs\" type=\"checkbox\" data-bind=\"checked: hdfsArguments.preserveXAttrs\" />\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.xattrs")) , jamonWriter);
    // Closes the script element that wraps the template.
    jamonWriter.write("\n                </label>\n            </div>\n            <!-- /ko -->\n        </div>\n    </div>\n</script>\n");
  }

}
