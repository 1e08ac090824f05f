/*
 * Renders the body, title and footer of a modal dialog that confirms a cluster upgrade. The body
 * is a POST form to the cluster's "upgrade" path. It holds a warning, an explanation and two
 * checkboxes for steps to run after the upgrade. It then shows either a nested
 * ClusterParcelUpgrade section, when pv is null, or a message plus hidden parcel product and
 * version fields. The constructor fills in defaults first, then copies the arguments into final
 * fields that child_render_1 reads. The footer's submit button finds the form through the selector
 * "#clusterUpgradeForm", so the form id and that selector must stay identical.
 */
package com.wellerix.server.web.cmf.cluster;

import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ClusterUpgradePopupImpl
  extends ModalDialogBaseImpl
  implements ClusterUpgradePopup.Intf
{
  /**
   * Sets id to "clusterUpgradePopup" only when the caller left it at its default, then lets
   * ModalDialogBaseImpl apply its own defaults. It returns the same object so the constructor can
   * call it inside its super(...) argument.
   */
  protected static ClusterUpgradePopup.ImplData __jamon_setOptionalArguments(ClusterUpgradePopup.ImplData p_implData)
  {
    if (!p_implData.getId__IsNotDefault()) {
      p_implData.setId("clusterUpgradePopup");
    }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    
    return p_implData;
  }
  
  public ClusterUpgradePopupImpl(TemplateManager p_manager, ClusterUpgradePopup.ImplData p_implData)
  {
    // Defaults are applied inside the super argument because super must run first. The fields
    // below then read completed data, so getId() gives "clusterUpgradePopup" when no id was
    // passed.
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    this.id = p_implData.getId();
    this.cluster = p_implData.getCluster();
    this.info = p_implData.getInfo();
    this.host2summary = p_implData.getHost2summary();
    this.pv = p_implData.getPv();
  }
  
  @Override
  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<form id=\"clusterUpgradeForm\" class=\"form-vertical\" method=\"POST\"\n    action=\"");
    // The action is the cluster's PREFIX path with "upgrade" appended. It is escaped with
    // STRICT_HTML because it sits inside an attribute value.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.PREFIX, cluster) + "upgrade"), jamonWriter);
    jamonWriter.write("\">\n\n    <div class=\"alert alert-block\">\n      <span id=\"status\" class=\"IconWarning16x16\"></span>\n      <strong>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.command.cluster.upgrade.serviceWarning")), jamonWriter);
    jamonWriter.write("</strong>\n    </div>\n\n    <p>");
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.command.cluster.upgrade.explanation")), jamonWriter);
    jamonWriter.write("</p>\n\n    <p><strong>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.command.cluster.upgrade.afterUpgrade")), jamonWriter);
    // The checkbox names "deployCC" and "startServices" become request parameters. A checkbox left
    // unchecked sends nothing at all.
    jamonWriter.write("</strong>\n      <div class=\"offset1 control-group\">\n          <div class=\"controls\">\n              <label class=\"checkbox\">\n                <input type=\"checkbox\" name=\"deployCC\"/>\n                ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.command.cluster.upgrade.deployStep")), jamonWriter);
    jamonWriter.write("\n              </label>\n              <label class=\"checkbox\">\n                <input type=\"checkbox\" name=\"startServices\"/>\n                ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.command.cluster.upgrade.startStep")), jamonWriter);
    jamonWriter.write("\n              </label>\n          </div>\n      </div>\n    </p>\n\n    ");
    // A null pv selects the nested ClusterParcelUpgrade section, which writes into the same writer
    // without flushing. A non-null pv shows only the remove-packages message.
    if (pv == null)
    {
      jamonWriter.write("\n     ");
      
      ClusterParcelUpgrade _jamon_containedChild = new ClusterParcelUpgrade(getTemplateManager());
      
      _jamon_containedChild.renderNoFlush(jamonWriter, cluster, info, host2summary);
      jamonWriter.write("\n    ");
    }
    else
    {
      jamonWriter.write("\n     <p><strong>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.command.cluster.upgrade.removePackageUsingParcels")), jamonWriter);
      jamonWriter.write("</strong></p>\n    ");
    }
    jamonWriter.write("\n\n    ");
    // This repeats the null test on pv, so the hidden product and version fields appear exactly
    // when the message branch above was taken.
    if (pv != null) {
      jamonWriter.write("\n      <input type=\"hidden\" name=\"parcelProduct\" value=");
      Escaping.HTML.write(StandardEmitter.valueOf(pv.product), jamonWriter);
      jamonWriter.write(" />\n      <input type=\"hidden\" name=\"parcelVersion\" value=");
      Escaping.HTML.write(StandardEmitter.valueOf(pv.version), jamonWriter);
      jamonWriter.write(" />\n    ");
    }
    jamonWriter.write("\n    <input type=\"hidden\" name=\"newVersion\" value=");
    // newVersion is written with the constant 4L in both branches, whatever pv holds.
    Escaping.HTML.write(StandardEmitter.valueOf(4L), jamonWriter);
    jamonWriter.write(" />\n</form>\n\n");
  }
  
  @Override
  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    // The title uses the same message key as the footer's submit button, so both show the same
    // text.
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.command.cluster.upgrade.name")), jamonWriter);
    jamonWriter.write("\n");
  }
  
  @Override
  protected void __jamon_innerUnit__footer(Writer jamonWriter)
    throws IOException
  {
    // The AjaxLink class and data-form-selector tie this button to the form opened in
    // child_render_1, and data-dismiss closes the modal on click. The base class's cancel button
    // follows it.
    jamonWriter.write("<button class=\"btn btn-primary AjaxLink\"\n    data-dismiss=\"modal\"\n    data-form-selector=\"#clusterUpgradeForm\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.command.cluster.upgrade.name")), jamonWriter);
    jamonWriter.write("</button>\n");
    
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n");
  }
  
  private final String id;
  
  private final DbCluster cluster;
  
  private final ConfirmCommandInfo info;
  
  /**
   * Health summary per host. It is used only as an argument to the nested ClusterParcelUpgrade.
   */
  private final Map<DbHost, HealthTestResult.Summary> host2summary;
  
  /**
   * The parcel product and version. Whether it is null decides which branch the body renders.
   */
  private final ProductVersion pv;
}
