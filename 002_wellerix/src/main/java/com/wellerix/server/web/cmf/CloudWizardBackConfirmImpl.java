/*
 * Writes the dialog's title, body and footer markup by overriding inner units of the base modal
 * implementation, using text looked up through I18n. The footer is a POST form to
 * "cloud-terminate" that carries the proxy's arguments as hidden inputs, followed by a back submit
 * button and a cancel dismiss button. cloudConfigId and postTerminate are always written; the
 * other four are written only when non-null. Every inserted value passes through Jamon's HTML
 * escaping. The constructor copies the arguments into final fields, so each rendering method reads
 * the same snapshot.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

import java.io.IOException;
import java.io.Writer;

public class CloudWizardBackConfirmImpl
  extends ModalDialogBaseImpl
  implements CloudWizardBackConfirm.Intf
{
  /**
   * Fills in defaults for optional arguments. This template declares none of its own, so it only
   * delegates to the base. It runs inside the super call, so the defaults exist before the base
   * constructor reads them.
   */
  protected static CloudWizardBackConfirm.ImplData __jamon_setOptionalArguments(CloudWizardBackConfirm.ImplData p_implData)
  {
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  /**
   * Snapshot of the proxy's ImplData, taken once at construction.
   */
  private final int cloudConfigId;
  private final String postTerminate;
  private final String postUrl;
  private final Integer stepsBack;
  private final Integer requestId;
  private final String failedNodeConfigIds;

  public CloudWizardBackConfirmImpl(org.jamon.TemplateManager p_manager, CloudWizardBackConfirm.ImplData p_implData)
  {
    // Java requires super first, so the optional-argument defaults are applied inline as the super
    // argument rather than in a separate statement.
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    cloudConfigId = p_implData.getCloudConfigId();
    postTerminate = p_implData.getPostTerminate();
    postUrl = p_implData.getPostUrl();
    stepsBack = p_implData.getStepsBack();
    requestId = p_implData.getRequestId();
    failedNodeConfigIds = p_implData.getFailedNodeConfigIds();
  }

  @Override
  protected void __jamon_innerUnit__footer(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<form action=\"");
    // The form target is a fixed relative action, so the browser resolves it against the current
    // page's URL.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf("cloud-terminate"), jamonWriter);
    jamonWriter.write("\" method=\"POST\">\n");
    jamonWriter.write("	<input type=\"hidden\" name=\"cloudConfigId\" value=\"");
    // Always present; it is 0 when the proxy never set it.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(cloudConfigId), jamonWriter);
    jamonWriter.write("\">\n");
    jamonWriter.write("	<input type=\"hidden\" name=\"postTerminate\" value=\"");
    // Written unconditionally, unlike the four fields guarded below.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(postTerminate), jamonWriter);
    jamonWriter.write("\">\n	");
    // A null value drops the input entirely, so the POST then carries no postUrl parameter at all
    // rather than an empty one.
    if (postUrl != null) {
      jamonWriter.write("\n	    <input type=\"hidden\" name=\"postUrl\" value=\"");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(postUrl), jamonWriter);
      jamonWriter.write("\">\n	");
    }
    jamonWriter.write("\n	");
    if (stepsBack != null) {
      jamonWriter.write("\n	    <input type=\"hidden\" name=\"stepsBack\" value=\"");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepsBack), jamonWriter);
      jamonWriter.write("\">\n	");
    }
    jamonWriter.write("\n	");
    if (requestId != null) {
      jamonWriter.write("\n	    <input type=\"hidden\" name=\"requestId\" value=\"");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(requestId), jamonWriter);
      jamonWriter.write("\">\n    ");
    }
    jamonWriter.write("\n	");
    if (failedNodeConfigIds != null) {
      jamonWriter.write("\n	    <input type=\"hidden\" name=\"failedNodeConfigIds\" value=\"");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(failedNodeConfigIds), jamonWriter);
      jamonWriter.write("\">\n    ");
    }
    // Only this plain submit button posts the form; the cancel control below is a base dismiss
    // button that gets the primary style.
    jamonWriter.write("\n    <button type=\"submit\" class=\"btn\"><i class=\"icon-step-backward\"></i>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.backCloud")), jamonWriter);
    jamonWriter.write("</button>\n    ");
    // Uses the base class's dismissButton unit with a translated "cancel" label and the
    // btn-primary class.
    __jamon_innerUnit__dismissButton(jamonWriter, I18n.t("label.cancel"), "btn-primary");
    jamonWriter.write("\n</form>\n");
  }

  @Override
  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    // The title is a single translated string, HTML-escaped before it is written.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.stepCloudSetup.back.title")), jamonWriter);
    jamonWriter.write("\n");
  }

  /**
   * Dialog body: two paragraphs, each one translated message; the base implementation decides
   * where this content is placed in the dialog.
   */
  @Override
  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<p>\n");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.stepCloudSetup.back.part1")), jamonWriter);
    jamonWriter.write("\n</p>\n<p>\n");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.stepCloudSetup.back.part2")), jamonWriter);
    jamonWriter.write("\n</p>\n");
  }

}
