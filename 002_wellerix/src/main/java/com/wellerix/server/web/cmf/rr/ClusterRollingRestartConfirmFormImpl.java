/*
 * Writes the HTML of the rolling-restart form: fixed markup, with escaped server values and
 * translated labels placed between the pieces. The form posts to the cluster's
 * executeRollingRestart path. It carries Knockout bindings (data-bind attributes and ko comment
 * blocks) that expect a client-side view model. That model must expose data with rrServices,
 * nonRRServices, rollingRestartAvailable and clusterRRArgs, the property names of
 * ClusterRRArgsJson, plus helper observables such as rollingRestartSelected and the validity
 * checks. The constructor first fills in the default form id, then copies the cluster and form id
 * into final fields that renderNoFlush reads.
 */
package com.wellerix.server.web.cmf.rr;

import com.wellerix.cmf.cluster.RollingRestartClusterCmdArgs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

public class ClusterRollingRestartConfirmFormImpl
  extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.rr.ClusterRollingRestartConfirmForm.Intf
{
  /**
   * Applies the default id "clusterRollingRestartConfirmForm" only when setFormId was never
   * called. Without setFormId, the form's id attribute is that default. After setFormId(null), the
   * flag is already true, so the default is skipped and null is kept.
   */
  protected static ClusterRollingRestartConfirmForm.ImplData __jamon_setOptionalArguments(ClusterRollingRestartConfirmForm.ImplData implData)
  {
    if(! implData.getFormId__IsNotDefault())
    {
      implData.setFormId(
        "clusterRollingRestartConfirmForm"
      );
    }
    return implData;
  }

  public ClusterRollingRestartConfirmFormImpl(org.jamon.TemplateManager manager, ClusterRollingRestartConfirmForm.ImplData p_implData)
  {
    // The default must be applied inside the super call, before formId is read below, because both
    // read the same ImplData.
    super(manager, __jamon_setOptionalArguments(p_implData));
    
    cluster = p_implData.getCluster();
    
    
    formId = p_implData.getFormId();
  }
  
  /**
   * Both fields are fixed when the object is built, so renderNoFlush sees the values ImplData held
   * at construction.
   */
  private final DbCluster cluster;
  private final String formId;
  
  @Override
  public void renderNoFlush(final Writer jamonWriter) throws IOException
  {
    jamonWriter.write("<form method=\"POST\" class=\"form-horizontal\" id=\"");
    // Values placed inside quoted attributes use strict HTML escaping. Label text in element
    // bodies uses the plain HTML escaping.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( formId ), jamonWriter);
    jamonWriter.write("\"\n    action=\"");
    // "executeRollingRestart" is appended with no separator, so the resulting URL relies on the
    // cluster prefix to supply any separator.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.to(CmfPath.Type.PREFIX, cluster) + "executeRollingRestart" ), jamonWriter);
    // One item template serves both service lists. Each item binds id, displayName and
    // caveatMessage, which are the ServiceJson properties. The caveat shows only while the message
    // is non-null and the item is checked. The ifnot block then shows help text when rolling
    // restart is unavailable or no service supports it.
    jamonWriter.write("\">\n\n<script type=\"text/html\" id=\"restartItemTemplate\">\n    <div class=\"checkbox\">\n        <label>\n            <input type=\"checkbox\" name=\"serviceIds\" data-bind=\"value: id(), checked: serviceIdSelected\" />\n            <span data-bind=\"text: displayName()\"></span>\n            <!-- ko if: caveatMessage() !== null && serviceIdSelected() -->\n            <div class=\"help-block\"><i class=\"fa fa-exclamation-circle warn\"></i> <span data-bind=\"text: caveatMessage\"></span></div>\n            <!-- /ko -->\n        </label>\n    </div>\n</script>\n\n<!-- ko ifnot: data.rollingRestartAvailable() && data.rrServices().length !== 0 -->\n<!-- ko if: restartOnlyStaleServices --><p>");
    // Translated text is written with no escaping, so any markup in the message reaches the page
    // as is.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.rollingRestartHelp.restartStaleAndDependencies") ), jamonWriter);
    jamonWriter.write("</p><!-- /ko -->\n<!-- ko ifnot: restartOnlyStaleServices --><p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.rollingRestartHelp.fullRestart") ), jamonWriter);
    // This block uses the exact opposite of the ifnot condition above, so exactly one of the two
    // appears. For example, with rollingRestartAvailable true and two rrServices, the checkbox
    // shows; with zero rrServices, the help text shows instead.
    jamonWriter.write("</p><!-- /ko -->\n<!-- /ko -->\n\n<!-- ko if: data.rollingRestartAvailable() && data.rrServices().length !== 0 -->\n<div class=\"control-group\">\n    <div class=\"controls\">\n        <div class=\"checkbox\">\n            <label>\n                <input type=\"checkbox\" data-bind=\"checked: rollingRestartSelected\" />\n                <span>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.rollingRestart") ), jamonWriter);
    // Every control from here down to the matching close tag is shown only while
    // rollingRestartSelected is true.
    jamonWriter.write("</span>\n            </label>\n        </div>\n    </div>\n</div>\n<!-- /ko -->\n\n<div data-bind=\"slideVisible: rollingRestartSelected\">\n    <!-- ko if: data.rrServices().length > 0 -->\n    <div class=\"control-group\">\n        <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.servicesToRestartRolling") ), jamonWriter);
    jamonWriter.write("</label>\n        <div class=\"controls\" data-bind=\"template: {name: 'restartItemTemplate', foreach: data.rrServices}\"></div>\n    </div>\n    <!-- /ko -->\n\n    <!-- ko if: data.nonRRServices().length > 0 -->\n        <div class=\"control-group\">\n            <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.servicesToRestartBasic") ), jamonWriter);
    jamonWriter.write("</label>\n            <div class=\"controls\" data-bind=\"template: {name: 'restartItemTemplate', foreach: data.nonRRServices}\"></div>\n        </div>\n    <!-- /ko -->\n    <br/>\n\n    <!-- ko if: data.rrServices().length > 0 || data.nonRRServices().length > 0 -->\n    <div class=\"control-group\">\n        <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.rolesToInclude") ), jamonWriter);
    jamonWriter.write("</label>\n        <div class=\"controls\">\n            ");
    // One radio is written per RolesToInclude constant, in declaration order. Its value is the
    // constant's string form, which the checked binding compares with
    // data.clusterRRArgs.rolesToInclude. A new constant therefore adds a radio automatically, but
    // it needs a display key for its label.
    for (RollingRestartClusterCmdArgs.RolesToInclude rti : RollingRestartClusterCmdArgs.RolesToInclude.values()) {
      jamonWriter.write("\n                <div class=\"radio nowrap\">\n                    <label>\n                    <input type=\"radio\" value=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( rti ), jamonWriter);
      jamonWriter.write("\" name=\"rolesToInclude\" data-bind=\"checked: data.clusterRRArgs.rolesToInclude\" />\n                    ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t(rti.getDisplayKey()) ), jamonWriter);
      jamonWriter.write("\n                    </label>\n                </div>\n            ");
    }
    jamonWriter.write("\n        </div>\n    </div>\n\n    <div class=\"control-group\">\n        <div class=\"controls\">\n            <div class=\"checkbox nowrap\">\n                <label>\n                <input type=\"checkbox\" data-bind=\"checked: data.clusterRRArgs.staleConfigsOnly\" />\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.restartRolesWithStaleConfigs") ), jamonWriter);
    jamonWriter.write("\n                </label>\n            </div>\n            <div class=\"checkbox nowrap\">\n                <label>\n                <input type=\"checkbox\" data-bind=\"checked: data.clusterRRArgs.unUpgradedOnly\" />\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.restartRolesWithOldSoftware") ), jamonWriter);
    // The batch size, sleep and fail threshold inputs use valueUpdate 'afterkeydown', so each
    // keystroke re-runs the view model's validity check. That check toggles the error class and
    // the inline message. The batch size message asks for a positive number, and the other two ask
    // for a non-negative one.
    jamonWriter.write("\n                </label>\n            </div>\n        </div>\n    </div>\n    <!-- /ko -->\n\n    <div class=\"control-group\" data-bind=\"css: {error: !isSlaveBatchSizeValid()}\">\n        <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.batchSize") ), jamonWriter);
    jamonWriter.write("</label>\n        <div class=\"controls\">\n            <input class=\"form-control input-mini number alignRight\" type=\"text\"\n                data-bind=\"value: data.clusterRRArgs.slaveBatchSize, valueUpdate: 'afterkeydown'\" />\n            <span class=\"help-inline\" style=\"display: none\" data-bind=\"visible: !isSlaveBatchSizeValid()\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.positiveNumericValueRequired") ), jamonWriter);
    jamonWriter.write("</span>\n            <span class=\"help-block\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.rollingRestartHelp.batchSize") ), jamonWriter);
    jamonWriter.write("</span>\n        </div>\n    </div>\n\n    <a href=\"#\" class=\"Toggler\" data-bind=\"click: toggleShowAdvanced\">\n        <i class=\"cui-chevron\" data-bind=\"css: {'cui-chevron-down': showAdvanced}\"></i>\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.advancedOptions") ), jamonWriter);
    jamonWriter.write("\n    </a>\n\n    <div data-bind=\"slideVisible: showAdvanced\">\n        <div class=\"control-group\" data-bind=\"css: {error: !isSleepSecondsValid()}\">\n            <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.sleepBetweenBatches") ), jamonWriter);
    jamonWriter.write("</label>\n            <div class=\"controls\">\n                <input class=\"form-control input-mini number alignRight\" type=\"text\"\n                    data-bind=\"value: data.clusterRRArgs.sleepSeconds, valueUpdate: 'afterkeydown'\" />\n                <span class=\"help-inline\" style=\"display: none\" data-bind=\"visible: !isSleepSecondsValid()\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.nonNegativeNumericValueRequired") ), jamonWriter);
    jamonWriter.write("</span>\n                <span class=\"help-block\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.rollingRestartHelp.sleepSeconds") ), jamonWriter);
    jamonWriter.write("</span>\n            </div>\n        </div>\n\n        <div class=\"control-group\" data-bind=\"css: {error: !isSlaveFailCountThresholdValid()}\">\n            <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.failedThreshold") ), jamonWriter);
    jamonWriter.write("</label>\n            <div class=\"controls\">\n                <input class=\"form-control input-mini number alignRight\" type=\"text\"\n                    data-bind=\"value: data.clusterRRArgs.slaveFailCountThreshold, valueUpdate: 'afterkeydown'\" />\n                <span class=\"help-inline\" style=\"display: none\" data-bind=\"visible: !isSlaveFailCountThresholdValid()\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.nonNegativeNumericValueRequired") ), jamonWriter);
    jamonWriter.write("</span>\n                <span class=\"help-block\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.rollingRestartHelp.failedThreshold") ), jamonWriter);
    // The redeploy checkbox sits outside the slideVisible block, so it stays visible whether or
    // not rolling restart is selected.
    jamonWriter.write("</span>\n            </div>\n        </div>\n    </div>\n</div>\n\n<div class=\"control-group\">\n    <div class=\"controls\">\n        <div class=\"checkbox nowrap\">\n            <label>\n            <input type=\"checkbox\" data-bind=\"checked: data.clusterRRArgs.redeployClientConfigs\" />\n            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.reDeployClientConfiguration") ), jamonWriter);
    // The hidden jsonArgs input is rendered with no value, so whatever is posted under that name
    // must be set on the client before submit.
    jamonWriter.write("\n            </label>\n        </div>\n    </div>\n</div>\n\n<input type=\"hidden\" name=\"jsonArgs\"/>\n</form>\n\n\n");
  }

}
