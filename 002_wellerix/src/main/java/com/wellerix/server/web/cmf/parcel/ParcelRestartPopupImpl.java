/*
 * Jamon implementation that writes the parcel restart dialog's body, title and footer into the
 * frame provided by ModalDialogBaseImpl. The constructor applies default arguments and then copies
 * every argument from ImplData into final fields. The three render units read only those fields.
 * Whether the restart and rolling restart buttons appear, and whether the fallback message is
 * shown, depends on the two availability flags.
 */
package com.wellerix.server.web.cmf.parcel;

import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

public class ParcelRestartPopupImpl
  extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements ParcelRestartPopup.Intf

{

  /**
   * Fills defaults the caller left unset: the dialog id becomes parcelActivationPopup, and then
   * the base class applies its own defaults. This runs inside the super call, so the base
   * constructor already sees the filled data.
   */
  protected static ParcelRestartPopup.ImplData __jamon_setOptionalArguments(ParcelRestartPopup.ImplData p_implData)
  {
    if (! p_implData.getId__IsNotDefault())
    {
      p_implData.setId("parcelActivationPopup");

    }
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public ParcelRestartPopupImpl(org.jamon.TemplateManager p_templateManager, ParcelRestartPopup.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Read after the defaults were applied, so it holds either the caller's id or
    // parcelActivationPopup.
    id = p_implData.getId();
    clusterName = p_implData.getClusterName();
    isActivate = p_implData.getIsActivate();
    isRestartAvailable = p_implData.getIsRestartAvailable();
    isRollingRestartAvailable = p_implData.getIsRollingRestartAvailable();
    restartUrl = p_implData.getRestartUrl();
    rollingRestartUrl = p_implData.getRollingRestartUrl();
  }

  /**
   * Dialog body: one paragraph chosen by isActivate, plus a fallback paragraph only when neither
   * restart kind is available.
   */
  @Override
  protected void child_render_1(Writer jamonWriter) throws IOException
  {

    jamonWriter.write("\n");

    if (isActivate)
    {

      jamonWriter.write("    <p>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.parcel.restart.activate") ), jamonWriter);
      jamonWriter.write("</p>\n");

    }
    else
    {

      jamonWriter.write("    <p>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.parcel.restart.deactivate") ), jamonWriter);
      jamonWriter.write("</p>\n");

    }

    jamonWriter.write("\n\n");

    if (!isRestartAvailable && !isRollingRestartAvailable)
    {

      jamonWriter.write("\n    <p>");
      // Written without escaping, so any markup in the localized message, which is given the
      // default services collection path, reaches the page as is.
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.parcel.restart.main", CmfPath.pathsForServicesCollection.get(CmfPath.Type.DEFAULT)) ), jamonWriter);
      jamonWriter.write("</p>\n");

    }

    jamonWriter.write("\n\n");

  }

  /**
   * Dialog title, with the cluster name passed into the localized message and HTML-escaped.
   */
  @Override
  protected void __jamon_innerUnit__title(Writer jamonWriter) throws IOException
  {

    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.parcel.restart", clusterName) ), jamonWriter);
    jamonWriter.write("\n");

  }

  /**
   * Footer: with both flags true it shows Restart, then Rolling Restart, then the close button;
   * with both false only the close button remains.
   */
  @Override
  protected void __jamon_innerUnit__footer(Writer jamonWriter) throws IOException
  {

    if (isRestartAvailable)
    {

      jamonWriter.write("\n        <a class=\"btn btn-primary AjaxLink\"\n            data-dismiss=\"modal\"\n            href=\"");
      // The URL is written with strict HTML escaping inside the href attribute, and data-dismiss
      // closes the modal when the button is clicked.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( restartUrl ), jamonWriter);
      jamonWriter.write("\"\n        >");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.restart") ), jamonWriter);
      jamonWriter.write("</a>\n    ");

    }

    jamonWriter.write("\n    ");

    if (isRollingRestartAvailable)
    {

      jamonWriter.write("\n        <a class=\"btn btn-primary AjaxLink\"\n            data-dismiss=\"modal\"\n            href=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( rollingRestartUrl ), jamonWriter);
      jamonWriter.write("\"\n        >");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.rollingRestart") ), jamonWriter);
      jamonWriter.write("</a>\n    ");

    }

    jamonWriter.write("\n    ");
    // Close button rendered with the unit's default clazz value.
    __jamon_innerUnit__closeButton(jamonWriter, __jamon__get_Method_Opt_clazz_default());
    jamonWriter.write("\n");

  }

  /**
   * Final copies of the arguments, set once in the constructor and only read by the render units.
   */
  private final java.lang.String id;
  private final java.lang.String clusterName;
  private final boolean isActivate;
  private final boolean isRestartAvailable;
  private final boolean isRollingRestartAvailable;
  private final java.lang.String restartUrl;
  private final java.lang.String rollingRestartUrl;
}
