/*
 * Renders the body, title, footer and script of the cluster release update dialog from a
 * ClusterReleaseInfo. The body depends on the cluster status: configured matches detected, major
 * or minor version differs, newer than this server, or any other status, which lists services
 * grouped by detected release. Only the minor-difference case emits a hidden newRelease field and
 * a Confirm button. The closing script hands the dialog id and the cluster's updateRelease URL to
 * the client module, which posts to the controller's updateRelease handler.
 */
package com.wellerix.server.web.cmf.cluster;

import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.components.ReleaseDetector;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.include.ServiceLink;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

import org.jamon.TemplateManager;

/**
 * Implementation for the popup dialog that is used to update the CDH release for a cluster.
 */
public class ClusterUpdateReleasePopupImpl extends ModalDialogBaseImpl
    implements ClusterUpdateReleasePopup.Intf {

  /**
   * Holds the dialog id after defaulting. The closing script uses it to build the container
   * selector.
   */
  private final String id;
  private final ReleaseDetector.ClusterReleaseInfo info;

  /**
   * Runs inside the super(...) argument, so the defaults are in ImplData before the base
   * constructor reads them. "updateClusterReleasePopup" applies only when the caller has not set
   * an id.
   */
  protected static ClusterUpdateReleasePopup.ImplData __jamon_setOptionalArguments(
      ClusterUpdateReleasePopup.ImplData implData) {
    if (!implData.getId__IsNotDefault()) {
      implData.setId("updateClusterReleasePopup");
    }

    ModalDialogBaseImpl.__jamon_setOptionalArguments(implData);
    return implData;
  }

  public ClusterUpdateReleasePopupImpl(TemplateManager templateManager,
      ClusterUpdateReleasePopup.ImplData implData) {
    super(templateManager, __jamon_setOptionalArguments(implData));
    this.id = implData.getId();
    this.info = implData.getInfo();
  }

  @Override
  protected void child_render_1(Writer jamonWriter) throws IOException {
    ReleaseDetector.ClusterStatus status = info.getStatus();

    // Built from the cluster's path prefix. It is passed into the major and minor upgrade
    // messages.
    String upgradeClusterWizardUrl = CmfPath.to(CmfPath.Type.PREFIX, info.getCluster()) + "upgradePopup";

    jamonWriter.write("<form class=\"form-vertical\">\n    ");
    if (status == ReleaseDetector.ClusterStatus.CONFIGURED_MATCHES_DETECTED) {
      jamonWriter.write("\n    <p class=\"bold\">");
      // Escaping.NONE writes the localized text unchanged, so any markup in the message reaches
      // the page as HTML.
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter
              .valueOf(I18n.t("message.cluster.version.configuredCorrectly", info.getCluster()
                  .getCdhVersion().toString())), jamonWriter);
      jamonWriter.write("</p>\n    ");
    } else if (status == ReleaseDetector.ClusterStatus.MAJOR_VERSION_DIFFERS) {
      jamonWriter.write("\n    <p class=\"bold\">");
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t(
              "message.cluster.version.majorUpgrade",
              info.getCluster().getCdhVersion().toString(),
              info.getCommonCdhRelease().toString(), upgradeClusterWizardUrl)), jamonWriter);
      jamonWriter.write("</p>\n    ");
    } else if (status == ReleaseDetector.ClusterStatus.MINOR_VERSION_DIFFERS) {
      jamonWriter.write("\n    <p class=\"bold\">");
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t(
              "message.cluster.version.minorUpgrade",
              info.getCluster().getCdhVersion().toString(),
              info.getCommonCdhRelease().toString(), upgradeClusterWizardUrl)), jamonWriter);
      // The field name matches the controller's newRelease parameter. Its value is the common
      // detected release, escaped with STRICT_HTML for the attribute context.
      jamonWriter.write("</p>\n    <input type=\"hidden\" name=\"newRelease\" value=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(info
              .getCommonCdhRelease().toString()), jamonWriter);
      jamonWriter.write("\"/>\n    ");
    } else if (status == ReleaseDetector.ClusterStatus.NEWER_VERSION_THAN_CM) {
      jamonWriter.write("\n    <p class=\"bold\">");
      // The arguments are this server's release version, the cluster's common release version, and
      // that release after roundDownMinor.
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t(
          "message.cluster.upgrade.unsupported_cm_version_newer", VersionData.getRelease().getVersion()
              .toString(), info.getCommonCdhRelease().getVersion().toString(), info
              .getCommonCdhRelease().roundDownMinor().getVersion().toString())), jamonWriter);
      jamonWriter.write("</p>\n    ");
    } else {
      jamonWriter.write("\n    <p class=\"bold\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
              .t("message.cluster.version.notConsistent")), jamonWriter);
      jamonWriter.write("</p>\n    ");
      for (Map.Entry<Release, Collection<DbService>> e : info.getDetectedReleases().asMap()
              .entrySet()) {
        jamonWriter.write("\n        ");
        // This is a reference comparison with Release.NULL. That group gets the "without
        // consistent version" wording, and every other release gets the "with version" wording.
        if (e.getKey() == Release.NULL) {
          jamonWriter.write("\n        <p>");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
                  .t("message.cluster.version.servicesWithoutConsistentVersion", e.getKey()
                  .toString())), jamonWriter);
          jamonWriter.write(":</p>\n        ");
        } else {
          jamonWriter.write("\n        <p>");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
                  .t("message.cluster.version.servicesWithVersion", e.getKey().toString())),
                  jamonWriter);
          jamonWriter.write(":</p>\n        ");
        }
        jamonWriter.write("\n\n        <ul>\n        ");
        for (DbService service : e.getValue()) {
          jamonWriter.write("\n        <li>");
          {
            // A new ServiceLink is created for each service and renders into the same writer
            // without flushing.
            ServiceLink serviceLink = new ServiceLink(getTemplateManager());
            serviceLink.renderNoFlush(jamonWriter, service, "Cluster Update Release Popup");
          }
          jamonWriter.write("</li>\n        ");
        }
        jamonWriter.write("\n        </ul>\n    ");
      }
      jamonWriter.write("\n    ");
    }
    jamonWriter.write("\n    <p class=\"error-container\"></p>\n</form>\n\n");
  }

  @Override
  protected void __jamon_innerUnit__title(Writer jamonWriter) throws IOException {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
        I18n.t("label.cluster.updateRelease")), jamonWriter);
    jamonWriter.write(": ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
        info.getCluster().getDisplayName()), jamonWriter);
    jamonWriter.write("\n");
  }

  @Override
  protected void __jamon_innerUnit__footer(Writer jamonWriter) throws IOException {
    // The Confirm button appears only in the minor-difference case, the same case that emits the
    // hidden newRelease field. All other statuses offer only a Close button.
    if (info.getStatus() == ReleaseDetector.ClusterStatus.MINOR_VERSION_DIFFERS) {
      jamonWriter.write("\n    ");
      __jamon_innerUnit__cancelButton(jamonWriter);
      jamonWriter.write("\n    <button class=\"btn btn-primary confirm-button\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
          I18n.t("label.confirm")), jamonWriter);
      jamonWriter.write("</button>\n    ");
    } else {
      jamonWriter.write("\n    ");
      // Passes the method's default clazz because none is given here.
      __jamon_innerUnit__closeButton(jamonWriter, __jamon__get_Method_Opt_clazz_default());
      jamonWriter.write("\n    ");
    }
    jamonWriter.write("\n");
  }

  @Override
  protected void __jamon_innerUnit__end(Writer jamonWriter) throws IOException {
    jamonWriter.write("<script type=\"text/javascript\">\nrequire([ \"cloudera/cmf/cluster/UpdateClusterReleasePopup\" ], function(UpdateClusterReleasePopup) {\n    jQuery(function($) {\n        var executeUrl = \"");
    // The URL is the cluster path prefix plus "updateRelease", which maps to the controller's POST
    // handler.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
        CmfPath.to(CmfPath.Type.PREFIX, info.getCluster()) + "updateRelease"), jamonWriter);
    jamonWriter.write("\";\n        var id = \"");
    // The id is JAVASCRIPT-escaped because it sits inside a JavaScript string literal, and the
    // script prefixes it with "#" to find the dialog container.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(id),
        jamonWriter);
    jamonWriter.write("\";\n        var options = {\n            containerSelector: \"#\" + id,\n            executeUrl: executeUrl\n        };\n        var popup = new UpdateClusterReleasePopup(options);\n    });\n});\n</script>\n");
  }

}
