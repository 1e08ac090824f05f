/*
 * Renders the body of a language settings page: an optional error alert, an optional success
 * alert, then a POST form whose select lists every supported locale, a description paragraph and a
 * save button. The constructor copies the selected locale code and both message flags from the
 * data object once the base class has applied its optional-argument defaults. Rendering reads only
 * those three final fields, so one instance always produces the same markup. The title bar
 * override supplies the translated page title.
 */
package com.wellerix.server.web.cmf;

// CHECKSTYLE:OFF
public class LanguageImpl extends com.wellerix.server.web.cmf.SettingsBaseImpl implements com.wellerix.server.web.cmf.Language.Intf
{
  /**
   * Returns the same data object it was given, so the constructor can apply the base defaults and
   * pass the object to super in one expression.
   */
  protected static com.wellerix.server.web.cmf.Language.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.Language.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.SettingsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public LanguageImpl(org.jamon.TemplateManager p_manager, com.wellerix.server.web.cmf.Language.ImplData p_implData)
  {
    // Java evaluates the argument before the super constructor runs, so the base defaults are in
    // place before the base class reads the data.
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    selectedLocale = p_implData.getSelectedLocale();
    showErrorMessage = p_implData.getShowErrorMessage();
    showSuccessMessage = p_implData.getShowSuccessMessage();
  }
  
  private final String selectedLocale;
  private final boolean showErrorMessage;
  private final boolean showSuccessMessage;
  
  @Override
  protected void child_render_3(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Each alert is written only when its flag is true; both run before the form, so an error and
    // a success message can appear together if both flags are set.
    __jamon_innerUnit__renderMessage(jamonWriter, showErrorMessage, com.wellerix.server.web.common.I18n.t("message.locale.invalidSelection"), "alert-danger")
  ;
    jamonWriter.write("\n");
    __jamon_innerUnit__renderMessage(jamonWriter, showSuccessMessage, com.wellerix.server.web.common.I18n.t("message.locale.updateSuccess"), "alert-success")
  ;
    jamonWriter.write("\n\n<form class=\"form-vertical\" action=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( com.wellerix.server.web.cmf.CmfPath.getLanguageLink() ), jamonWriter);
    jamonWriter.write("\" method=\"POST\">\n\n    <div class=\"form-group\">\n        <label class=\"control-label\">\n            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( com.wellerix.cmf.service.scm.ScmParams.LOCALE.getDisplayName() ), jamonWriter);
    jamonWriter.write("\n        </label>\n        <div class=\"controls\">\n            <select class=\"form-control input-medium\" name=\"locale\">\n                ");
    // One option is written per enum constant, in declaration order, so adding a constant to the
    // enum adds it to the list with no change here.
    for (com.wellerix.enterprise.SupportedLocale locale : com.wellerix.enterprise.SupportedLocale.values())
    {
      jamonWriter.write("\n                ");
      __jamon_innerUnit__localeOption(jamonWriter, selectedLocale, locale)
  ;
      jamonWriter.write("\n                ");
    }
    jamonWriter.write("\n            </select>\n        </div>\n    </div>\n\n    <p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( com.wellerix.cmf.service.scm.ScmParams.LOCALE.getDescription() ), jamonWriter);
    jamonWriter.write("</p>\n\n    <div class=\"form-group\">\n        <div class=\"controls\">\n            <button class=\"btn btn-primary\" type=\"submit\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( com.wellerix.server.web.common.I18n.t("label.saveConfiguration") ), jamonWriter);
    jamonWriter.write("</button>\n        </div>\n    </div>\n</form>\n\n");
  }
  
  protected void __jamon_innerUnit__localeOption(java.io.Writer jamonWriter, String selectedLocale, com.wellerix.enterprise.SupportedLocale locale)
    throws java.io.IOException
  {
    jamonWriter.write("<option value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( locale.getCode() ), jamonWriter);
    jamonWriter.write("\" ");
    // Selection is an exact, case-sensitive match of the locale code; a null or unknown
    // selectedLocale marks no option, so the browser shows the first one.
    if (locale.getCode().equals(selectedLocale)) {
    jamonWriter.write("selected ");
    }
    jamonWriter.write(">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( locale.getDisplayLanguage() ), jamonWriter);
    jamonWriter.write("</option>\n");
  }
  
  /**
   * The alert div is written only when showMessage is true, but the trailing newline is always
   * written; with "alert-danger" the class attribute becomes "cmf-alert-panel alert
   * alert-with-icon alert-danger".
   */
  protected void __jamon_innerUnit__renderMessage(java.io.Writer jamonWriter, boolean showMessage, String message, String validationBlockClass)
    throws java.io.IOException
  {
    if (showMessage) {
    jamonWriter.write("\n        <div class=\"cmf-alert-panel alert alert-with-icon ");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( validationBlockClass ), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( message ), jamonWriter);
    jamonWriter.write("</div>\n    ");
    }
    jamonWriter.write("\n");
  }
  
  @Override
  protected void __jamon_innerUnit__renderTitleBar(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // A fresh title bar is built with this template's manager on every render and written without
    // flushing, leaving flushing to the outer render.
    com.wellerix.server.web.common.include.TitleBar titleBar = new com.wellerix.server.web.common.include.TitleBar(getTemplateManager());
    titleBar.renderNoFlush(jamonWriter, com.wellerix.server.web.common.I18n.t("label.language"));
    jamonWriter.write("\n");
  }
}
