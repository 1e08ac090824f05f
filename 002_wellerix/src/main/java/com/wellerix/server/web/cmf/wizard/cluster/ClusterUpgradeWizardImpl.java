/*
 * Renders the four-step cluster upgrade wizard page: one div per step, each holding that step's
 * own rendered template, followed by a script block that builds the client-side
 * ClusterUpgradeWizard from URLs and cluster data. The constructor copies the template arguments
 * into final fields, and child_render_3 and the title-bar unit read them while writing to the
 * shared Writer. Step ids come from one list that supplies both the div ids and the stepIds
 * option, so the markup and the script name the same steps. Optional values go into the script
 * only when they are non-null.
 */
package com.wellerix.server.web.cmf.wizard.cluster;

import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.WizardBaseImpl;
import com.wellerix.server.web.cmf.wizard.CommandDetailsStep;
import com.wellerix.server.web.cmf.wizard.common.KOComponentStep;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ClusterUpgradeWizardImpl extends WizardBaseImpl implements ClusterUpgradeWizard.Intf
{
  /**
   * Lets the base wizard fill in its optional arguments on the same data object, and returns that
   * object so it can be used inline as a constructor argument.
   */
  protected static ClusterUpgradeWizard.ImplData __jamon_setOptionalArguments(ClusterUpgradeWizard.ImplData p_implData)
  {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ClusterUpgradeWizardImpl(TemplateManager p_templateManager, ClusterUpgradeWizard.ImplData p_implData)
  {
    // Defaults are applied inside the super call's argument, so the base class constructor already
    // sees them before any field here is set.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    cluster = p_implData.getCluster();
    pv = p_implData.getPv();
    suggestedCDHVersions = p_implData.getSuggestedCDHVersions();
    suggestedParcels = p_implData.getSuggestedParcels();
    detectedRelease = p_implData.getDetectedRelease();
    error = p_implData.getError();
    returnUrl = p_implData.getReturnUrl();
    mrService = p_implData.getMrService();
    yarnService = p_implData.getYarnService();
    usingParcels = p_implData.getUsingParcels();
    hasKeyTrusteeFeature = p_implData.getHasKeyTrusteeFeature();
  }

  @Override
  protected void child_render_3(final Writer jamonWriter)
    throws IOException
  {
    {
      KOComponentStep checklistStep = null;
      ClusterUpgradeReviewStep reviewStep = null;
      CommandDetailsStep commandDetailsStep = null;
      KOComponentStep finishStep = null;
      {
        // Cursor into stepIds. Each post-increment below takes the next id, so the four divs get
        // the ids at indexes 0 to 3 in list order. Reordering the divs without reordering the list
        // would pair a step with the wrong id.
        int i = 0;
        // This same list is serialized later as the script's stepIds option, which keeps the div
        // ids and the client's step ids in agreement.
        List<String> stepIds = ImmutableList.of("clusterUpgradeChecklistStep", "clusterUpgradeReviewStep", "clusterUpgradeCommandDetailsStep", "clusterUpgradeFinishStep");
        jamonWriter.write("<div id=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(stepIds.get(i++)), jamonWriter);
        jamonWriter.write("\">\n        ");
        checklistStep = new KOComponentStep(getTemplateManager());
        // The generic step is told which client component to mount through this name string.
        checklistStep.renderNoFlush(jamonWriter, "cm-wizard-cluster-upgrade-checklist-step");
        jamonWriter.write("\n    </div>\n\n    <div id=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(stepIds.get(i++)), jamonWriter);
        jamonWriter.write("\">\n        ");
        reviewStep = new ClusterUpgradeReviewStep(getTemplateManager());
        reviewStep.renderNoFlush(jamonWriter);
        jamonWriter.write("\n    </div>\n\n    <div id=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(stepIds.get(i++)), jamonWriter);
        jamonWriter.write("\">\n        ");
        commandDetailsStep = new CommandDetailsStep(getTemplateManager());
        // The title is set before rendering so that it appears in the step's output.
        commandDetailsStep.setTitle(I18n.t("message.command.cluster.upgrade.name"));
        commandDetailsStep.renderNoFlush(jamonWriter);
        jamonWriter.write("\n    </div>\n\n   <div id=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(stepIds.get(i++)), jamonWriter);
        jamonWriter.write("\">\n        ");
        finishStep = new KOComponentStep(getTemplateManager());
        finishStep.renderNoFlush(jamonWriter, "cm-wizard-cluster-upgrade-finish-step");
        // The script loads the client wizard module and builds it once the DOM is ready. The
        // object literal that starts here is its set of options.
        jamonWriter.write("\n    </div>\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/wizard/cluster/ClusterUpgradeWizard\"\n], function(ClusterUpgradeWizard) {\n\n    jQuery(function($) {\n      var page = new ClusterUpgradeWizard({\n        exitUrl: \"");
        // Values placed inside quoted JS strings are first passed through Util.escapeForJS and
        // then written with JAVASCRIPT escaping.
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(Util.escapeForJS(returnUrl)), jamonWriter);
        jamonWriter.write("\",\n        stepIds: ");
        // The JSON array is inserted as a literal value rather than a quoted string, so it goes
        // through escapeForJS and is then written with NONE escaping.
        Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJS(JsonUtil2.valueAsString(stepIds))), jamonWriter);
        jamonWriter.write(",\n        hostInspectorJsonUrl: \"");
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.AddHostsWizard.absolute("inspector.json")), jamonWriter);
        jamonWriter.write("\",\n        parcelUpdateUrl: \"");
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.Parcel.buildGetUrl("details")), jamonWriter);
        jamonWriter.write("\",\n        parcelInstallUrl: \"");
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.Parcel.buildGetUrl("install")), jamonWriter);
        jamonWriter.write("\",\n        parcelListUrl: \"");
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.Parcel.buildGetUrl("list")), jamonWriter);
        jamonWriter.write("\",\n        parcelValidateUrl: \"");
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.Parcel.buildGetUrl("validate")), jamonWriter);
        jamonWriter.write("\",\n        parcelRefreshRepoUrl: \"");
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.Parcel.buildGetUrl("synchronizeRepos")), jamonWriter);
        jamonWriter.write("\",\n        upgradeInfoUrl: \"");
        // Cluster-scoped endpoints are built by appending an action name to the cluster's PREFIX
        // path, for example PREFIX path + "upgradeInfo".
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.PREFIX, cluster) + "upgradeInfo"), jamonWriter);
        jamonWriter.write("\",\n        upgradeHostDetectionInfoUrl: \"");
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.PREFIX, cluster) + "upgradeHostDetectionInfo"), jamonWriter);
        jamonWriter.write("\",\n        clusterUpgradeUrl: \"");
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.PREFIX, cluster) + "upgrade"), jamonWriter);
        jamonWriter.write("\",\n        clusterUpgradeSkipRestartUrl: \"");
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.PREFIX, cluster) + "upgradeSkipRestart"), jamonWriter);
        jamonWriter.write("\",\n        upgradeDocUrl: \"");
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.Help.generateTinyUrlWithMajor("cm-upgrade")), jamonWriter);
        jamonWriter.write("\",\n        allConfigIssuesUrl: \"");
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.AggregateStatus.buildGetUrl("allConfigurationIssues", ImmutableMap.of("clusterId", cluster.getId()))), jamonWriter);
        jamonWriter.write("\",\n        parcelsUrl: \"");
        // The parcels link is restricted to this cluster by the clusterId query parameter and
        // carries the configuration fragment.
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.getParcelsLink() + "?clusterId=" + cluster.getId() + "#configuration=true"), jamonWriter);
        jamonWriter.write("\",\n        cmServerVersion: \"");
        // The version of the running server release, taken from VersionData and sent to the client
        // as a string.
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(VersionData.getRelease().getVersion().toString()), jamonWriter);
        jamonWriter.write("\",\n        cluster: {\n            id: ");
        // The id is written bare, as a number, not inside quotes.
        Escaping.HTML.write(StandardEmitter.valueOf(cluster.getId()), jamonWriter);
        jamonWriter.write(",\n            displayName: \"");
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(Util.escapeForJS(cluster.getDisplayName())), jamonWriter);
        jamonWriter.write("\",\n            name: \"");
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(Util.escapeForJS(cluster.getName())), jamonWriter);
        jamonWriter.write("\",\n            cdhVersion: \"");
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(cluster.getCdhVersion().getVersion()), jamonWriter);
        jamonWriter.write("\"\n        },\n        ");
        // Each optional property appears only when its value is non-null and ends with its own
        // comma. These properties must stay before suggestedParcels, the last property, which has
        // no trailing comma.
        if (detectedRelease != null)
        {
          jamonWriter.write("\n        cdhPackageVersion: \"");
          Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(detectedRelease.getVersion()), jamonWriter);
          jamonWriter.write("\",\n        ");
        }
        jamonWriter.write("\n        ");
        if (error != null)
        {
          jamonWriter.write("\n        error: \"");
          Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(Util.escapeForJS(error)), jamonWriter);
          jamonWriter.write("\",\n        ");
        }
        jamonWriter.write("\n        usingParcels: ");
        // Written bare, so the client receives the boolean literal true or false.
        Escaping.HTML.write(StandardEmitter.valueOf(usingParcels), jamonWriter);
        jamonWriter.write(",\n        ");
        if (pv != null)
        {
          jamonWriter.write("\n        cdhParcelVersion: \"");
          Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(Util.escapeForJS(pv.version)), jamonWriter);
          jamonWriter.write("\",\n        ");
        }
        jamonWriter.write("\n        suggestedCDHVersions: ");
        // Both suggestion lists are JSON arrays, written the same way as stepIds. The characters
        // after suggestedParcels close the options object, the ready callback and the require
        // callback.
        Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJS(JsonUtil2.valueAsString(suggestedCDHVersions))), jamonWriter);
        jamonWriter.write(",\n        suggestedParcels: ");
        Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJS(JsonUtil2.valueAsString(suggestedParcels))), jamonWriter);
        jamonWriter.write("\n      });\n    });\n});\n</script>\n");
      }
    }
  }

  @Override
  protected void __jamon_innerUnit__renderTitleBar(final Writer jamonWriter)
    throws IOException
  {
    // The wizard title is the localized upgrade title with the cluster's display name filled in.
    __jamon_innerUnit__renderWizardTitleBar(jamonWriter, I18n.t("message.command.cluster.upgrade.wizard.title", cluster.getDisplayName()));
    jamonWriter.write("\n");
  }

  /**
   * Every field is set once in the constructor from the template data. pv, detectedRelease and
   * error can be null, and the render method checks each of them before use.
   */
  private final DbCluster cluster;
  private final ProductVersion pv;
  private final List<String> suggestedCDHVersions;
  private final List<ProductVersion> suggestedParcels;
  private final Release detectedRelease;
  private final String error;
  private final String returnUrl;
  private final DbService mrService;
  private final DbService yarnService;
  private final boolean usingParcels;
  private final boolean hasKeyTrusteeFeature;


}
