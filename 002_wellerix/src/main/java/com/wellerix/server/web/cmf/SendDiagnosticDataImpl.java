/*
 * Renders the body, title and footer of a modal dialog whose form collects diagnostic-data options
 * and posts them to the support "send-diagnostic-data/do" path. The constructor first fills unset
 * optional arguments with defaults, then copies every argument into final fields that the render
 * methods read. The parent dialog class invokes child_render_1, the title unit and the footer
 * unit. The phoneHome flag picks the explanatory message in the body and the submit label in the
 * footer. The footer asks the registry for a global command to decide whether the submit link is
 * enabled and what its tooltip says.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.command.GlobalCommandHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;
import com.wellerix.server.web.common.TimeRange;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.joda.time.Instant;

public class SendDiagnosticDataImpl
    extends ModalDialogBaseImpl
    implements SendDiagnosticData.Intf
{



  /**
   * Fills only the optional arguments the caller left unset: focusFooterButton becomes false, the
   * dialog id is set, and the dialog class becomes tall and wide; then the parent fills its own
   * optional arguments. It is static so the constructor can apply it inside the super call, before
   * any field is read from the same ImplData.
   */
  protected static SendDiagnosticData.ImplData __jamon_setOptionalArguments(SendDiagnosticData.ImplData p_implData)
  {
    if (!p_implData.getFocusFooterButton__IsNotDefault())
    {
      p_implData.setFocusFooterButton(false);
    }
    if (!p_implData.getId__IsNotDefault())
    {
      p_implData.setId("sendDiagnosticDataPopup");
    }
    if (!p_implData.getDialogClass__IsNotDefault())
    {
      p_implData.setDialogClass("modal-tall modal-wide");
    }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public SendDiagnosticDataImpl(TemplateManager p_templateManager, com.wellerix.server.web.cmf.SendDiagnosticData.ImplData p_implData)
  {
    // The defaults must be applied before the getters below run; otherwise unset optional
    // arguments would come back as their empty values rather than the dialog defaults.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    focusFooterButton = p_implData.getFocusFooterButton();
    id = p_implData.getId();
    dialogClass = p_implData.getDialogClass();
    shr = p_implData.getShr();
    systemIdentifier = p_implData.getSystemIdentifier();
    phoneHome = p_implData.getPhoneHome();
    timeRange = p_implData.getTimeRange();
    defaultSizeMB = p_implData.getDefaultSizeMB();
  }

  private final boolean focusFooterButton;
  private final String id;
  private final String dialogClass;
  /**
   * Used only by the footer, to look up the host-statistics collection command and check whether
   * it can run.
   */
  private final ServiceHandlerRegistry shr;
  private final String systemIdentifier;
  /**
   * Chooses both the explanatory message in the body and the submit-link label in the footer.
   */
  private final boolean phoneHome;
  /**
   * Only its end time is used, and only by the page script.
   */
  private final TimeRange timeRange;
  /**
   * Pre-fills the bundle size input, written as its decimal string through
   * StandardEmitter.valueOf.
   */
  private final int defaultSizeMB;

  @Override
  protected void child_render_1(final Writer jamonWriter) throws IOException
  {
    // Captured once per render, so the timezone name shown beside the end-time input is looked up
    // for the moment the dialog is rendered.
    Instant instant = new Instant();
    jamonWriter.write("<form class=\"form-horizontal\" id=\"sendDiagnosticsForm\" action=\"");
    // The action path is HTML-escaped because it lands inside a quoted attribute.
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(CmfPath.Support.absolute("send-diagnostic-data/do")), jamonWriter);
    jamonWriter.write("\" method=POST >\n    <fieldset>\n        <p>\n            ");
    if (phoneHome) {
        jamonWriter.write("\n                ");
        // This message is written with no escaping, unlike the labels below, which use HTML
        // escaping, so the translated text and the settings link argument reach the page as they
        // are. The off branch does the same with a different key.
        org.jamon.escaping.Escaping.NONE.write((String) (I18n.t("message.sendDiagnostics.phoneHome.on", CmfPath.getEnterpriseSupportSettingsLink())), jamonWriter);
        jamonWriter.write("\n            ");
    } else {
        jamonWriter.write("\n                ");
        org.jamon.escaping.Escaping.NONE.write((String) (I18n.t("message.sendDiagnostics.phoneHome.off", CmfPath.getEnterpriseSupportSettingsLink())), jamonWriter);
        jamonWriter.write("\n            ");
    }
    jamonWriter.write("\n            ");
    org.jamon.escaping.Escaping.NONE.write((String) (I18n.t("message.sendDiagnostics.privacy", "http://www.vendor.example/privacy-policy/")), jamonWriter);
    jamonWriter.write("\n        </p>\n        <hr />\n        <div class=\"control-group\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write((String) (I18n.t("message.sendDiagnostics.systemIdentifier")), jamonWriter);
    jamonWriter.write(":\n            </label>\n            <div class=\"controls\">\n                ");
    // systemIdentifier is HTML-escaped as plain text; it is only displayed and is not sent as a
    // form field.
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(systemIdentifier), jamonWriter);
    jamonWriter.write("\n                <p class=\"help-block\">");
    org.jamon.escaping.Escaping.HTML.write((String) (I18n.t("message.sendDiagnostics.systemIdentifier.details")), jamonWriter);
    jamonWriter.write("</p>\n            </div>\n        </div>\n        \n        <div class=\"control-group\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write((String) (I18n.t("label.endTime")), jamonWriter);
    // The visible toTime input and the hidden toTimestamp field both start empty; only the
    // script's endTime value below carries a starting time.
    jamonWriter.write(":\n            </label>\n            <div class=\"controls\">\n                    <input name=\"toTime\" class=\"timePicker input-medium\" type=\"text\" />\n                    ");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(Humanize.getTimezoneDisplayName(instant)), jamonWriter);
    jamonWriter.write("\n                    <input name=\"toTimestamp\" type=\"hidden\" value=\"\" />\n                    <p class=\"help-block\">");
    org.jamon.escaping.Escaping.HTML.write((String) (I18n.t("message.sendDiagnostics.timestampHelp")), jamonWriter);
    jamonWriter.write("</p>\n            </div>\n        </div>\n        \n        <div class=\"control-group\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write((String) (I18n.t("message.sendDiagnostics.bundleSizeMB")), jamonWriter);
    jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                <input type=\"text\" class=\"custom\" name=\"bundleSizeMB\" value=\"");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(defaultSizeMB), jamonWriter);
    jamonWriter.write("\" />\n                <p class=\"help-block\">");
    org.jamon.escaping.Escaping.HTML.write((String) (I18n.t("message.sendDiagnostics.bundleSizeMB.details")), jamonWriter);
    jamonWriter.write("</p>\n            </div>\n        </div>\n        \n        <div class=\"control-group\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write((String) (I18n.t("message.sendDiagnostics.ticketNumber")), jamonWriter);
    jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                <input class=\"custom\" name=\"ticketNumber\" />\n                <p class=\"help-block\">");
    org.jamon.escaping.Escaping.HTML.write((String) (I18n.t("message.sendDiagnostics.ticketNumber.details")), jamonWriter);
    jamonWriter.write("</p>\n            </div>\n        </div>\n        \n        <div class=\"control-group\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write((String) (I18n.t("message.sendDiagnostics.comments")), jamonWriter);
    jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                <textarea class=\"custom\" name=\"comments\"></textarea>\n                <p class=\"help-block\">");
    org.jamon.escaping.Escaping.HTML.write((String) (I18n.t("message.sendDiagnostics.comments.details")), jamonWriter);
    // The script loads the page module and, once the DOM is ready, builds it with the end time,
    // the modal id and two translated error messages.
    jamonWriter.write("</p>\n            </div>\n        </div>\n    </fieldset>\n</form>\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/page/SendDiagnosticData\"\n], function(SendDiagnosticData) {\n    jQuery(function($){\n        var page = new SendDiagnosticData({\n            endTime : ");
    // endTime uses JavaScript escaping but has no surrounding quotes, unlike the string values
    // that follow, so it becomes a bare literal in the object.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(timeRange.getEndTime()), jamonWriter);
    jamonWriter.write(",\n            modalId : \"");
    // Passes the same id the dialog was built with (default "sendDiagnosticDataPopup"), so the
    // script and the dialog refer to one modal.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(id), jamonWriter);
    jamonWriter.write("\",\n            missingTimestampError : \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write((String) (I18n.t("message.sendDiagnostics.error.missingTimestamp")), jamonWriter);
    jamonWriter.write("\",\n            invalidTimestampError : \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write((String) (I18n.t("message.sendDiagnostics.error.invalidTimestamp")), jamonWriter);
    jamonWriter.write("\"\n        });\n    });\n});\n</script>\n");
  }

  @Override
  protected void __jamon_innerUnit__title(final Writer jamonWriter) throws IOException
  {
    org.jamon.escaping.Escaping.HTML.write((String) (I18n.t("label.sendDiagnosticDataToCloudera")), jamonWriter);
    jamonWriter.write("\n");
  }

  @Override
  protected void __jamon_innerUnit__footer(final Writer jamonWriter) throws IOException
  {
    // The submit link is tied to this global command; checkAvailability returns null when the
    // command can run and otherwise a message saying why it cannot.
    GlobalCommandHandler cmd = shr.getGlobalCommand("global-collect-host-statistics");
    MessageWithArgs unavailMsg = cmd.checkAvailability(shr);
    boolean avail = (unavailMsg == null);
    jamonWriter.write("<a class=\"btn btn-primary AjaxLink sendDiagnosticsButton\"\n      ");
    // Emits the bare disabled attribute only when the command is unavailable; otherwise it emits
    // an empty string.
    org.jamon.escaping.Escaping.HTML.write((String) (avail ? "" : "disabled"), jamonWriter);
    jamonWriter.write("\n      data-form-selector=\"#sendDiagnosticsForm\"\n      name=\"command\" value=\"");
    // STRICT_HTML escaping is used for these attribute values, which sit inside double quotes.
    org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(cmd.getName()), jamonWriter);
    jamonWriter.write("\" title=\"");
    // The tooltip shows the command's help when it is available and the translated unavailability
    // reason otherwise, so a disabled link still tells the user why.
    org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(avail ? cmd.getHelp() : I18n.t(unavailMsg)), jamonWriter);
    jamonWriter.write("\">\n        ");
    // The label matches the body message: collect-and-send when phoneHome is on, collect-only when
    // it is off.
    if (phoneHome) {
        jamonWriter.write("\n            ");
        org.jamon.escaping.Escaping.HTML.write((String) (I18n.t("label.collectAndSendDiagnosticData")), jamonWriter);
        jamonWriter.write("\n        ");
    } else {
        jamonWriter.write("\n            ");
        org.jamon.escaping.Escaping.HTML.write((String) (I18n.t("label.collectDiagnosticData")), jamonWriter);
        jamonWriter.write("\n        ");
    }
    jamonWriter.write("\n    </a>\n    ");
    // The cancel button comes from the parent dialog's inner unit and is placed after the submit
    // link.
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n");
  }
}
