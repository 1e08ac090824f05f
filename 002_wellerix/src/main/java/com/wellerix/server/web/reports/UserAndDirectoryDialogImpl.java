/*
 * Renders a modal dialog that asks for a user name and a directory name and offers a download link
 * for an access report. The static defaulting step fills the dialog id, visibility and
 * destroy-on-close settings before the base dialog class receives the data. The overridden units
 * supply the form body, the localized title, the footer buttons and a trailing script. The script
 * builds the download URL in the browser from the form fields and from data attributes copied off
 * whichever trigger element was clicked.
 */
package com.wellerix.server.web.reports;

import com.wellerix.server.web.common.I18n;

public class UserAndDirectoryDialogImpl
    extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements UserAndDirectoryDialog.Intf
{

  /**
   * Only arguments the caller left at their default (the IsNotDefault flag is false) are
   * overwritten, so an explicit id or visibility survives. The base class then fills its own
   * optional arguments, and the same object is returned so the call can sit inside the super(...)
   * argument.
   */
  protected static UserAndDirectoryDialog.ImplData __jamon_setOptionalArguments(UserAndDirectoryDialog.ImplData p_implData)
  {
    if (!p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(false);
    }
    if (!p_implData.getId__IsNotDefault())
    {
      p_implData.setId("userAndDirectoryDialog");
    }
    if (!p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public UserAndDirectoryDialogImpl(org.jamon.TemplateManager p_templateManager, UserAndDirectoryDialog.ImplData p_implData)
  {
    // Defaults are applied inside the super call because Java requires super first, and the base
    // constructor must already see the filled-in values.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
    destroyOnClose = p_implData.getDestroyOnClose();
  }

  @Override
  protected void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Localized label text is HTML-escaped before it is written between the literal markup
    // fragments.
    jamonWriter.write("<form id=\"userAndDirectoryForm\" class=\"form-horizontal\">\n  <fieldset>\n    <label></label>\n    <div class=\"control-group\">\n      <label class=\"control-label\" for=\"userName\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.reports.accessUser")), jamonWriter);
    jamonWriter.write("</label>\n      <div class=\"controls\">\n        <input type=\"text\" class=\"form-control input-medium\" required name=\"userName\" id=\"userName\" />\n      </div>\n    </div>\n    <div class=\"control-group\">\n      <label class=\"control-label\" for=\"directoryName\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.reports.accessDirectory")), jamonWriter);
    jamonWriter.write("</label>\n      <div class=\"controls\">\n        <input type=\"text\" class=\"form-control input-medium\" required name=\"directoryName\" id=\"directoryName\" />\n      </div>\n    </div>\n  </fieldset>\n</form>\n\n");
  }

  @Override
  protected void __jamon_innerUnit__title(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.reports.downloadAccessReportTitle")), jamonWriter);
    jamonWriter.write("\n");
  }

  @Override
  protected void __jamon_innerUnit__footer(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n<a id=\"downloadAccessReport\" href=\"#\" class=\"btn btn-primary\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.download")), jamonWriter);
    jamonWriter.write("</a>\n");
  }

  @Override
  protected void __jamon_innerUnit__end(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // On a click of the download link, a failed checkValidity (for example an empty required
    // field) returns before href is rewritten. Otherwise href becomes prefix + '?' + serialized
    // form + '&format=' + format. With prefix /r, user bob, directory /tmp and format csv, that
    // gives /r?userName=bob&directoryName=%2Ftmp&format=csv.
    jamonWriter.write("<script type=\"text/javascript\">\n  $(function() {\n    $('.user-access-download').click(function() {\n      var $this = $(this);\n      $('#downloadAccessReport')\n          .data('format', $this.data('format'))\n          .data('url-prefix', $this.data('url-prefix'));\n    });\n\n    $('#downloadAccessReport').click(function() {\n      var $this = $(this), $form = $('#userAndDirectoryForm');\n      if ($form[0].checkValidity && !$form[0].checkValidity()) {\n        return;\n      }\n      $this.attr('href', $this.data('url-prefix') + '?' + $form.serialize() + '&format=' + $this.data('format'));\n      $('#");
    // The dialog id is JavaScript-escaped because it is placed inside a quoted jQuery selector
    // string.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(id), jamonWriter);
    jamonWriter.write("').modal('hide');\n   });\n  });\n</script>\n");
  }

  /**
   * The dialog id is read by the end script to hide this dialog after the download URL is set.
   */
  private final String id;
  private final boolean defaultVisible;
  private final boolean destroyOnClose;
}
