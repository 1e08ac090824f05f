/*
 * Renders the shared HTML shell for wizard pages as a Jamon template base class. The shell holds
 * an optional Knockout-bound step sidebar, a content area filled by the subclass through
 * child_render_3, an optional footer with retry, back and continue buttons, and a script that
 * opens a help dialog. Optional arguments get their defaults before the superclass constructor
 * runs. They are then copied into final fields that decide which sections child_render_2 writes.
 * Helper units render a title bar, help text and a Knockout component step for subclasses to call,
 * and two overrides supply the page and body CSS classes.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.cmf.wizard.common.KOComponentStep;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.SimpleBaseImpl;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

public abstract class WizardBaseImpl extends SimpleBaseImpl implements WizardBase.Intf
{

  /**
   * Fills in arguments the caller left unset: no selected tab, and footer and sidebar shown. It
   * then applies the superclass defaults too, and returns the same object so it can be passed
   * inline to super.
   */
  protected static WizardBase.ImplData __jamon_setOptionalArguments(final WizardBase.ImplData jamonImplData)
  {
    if(! jamonImplData.getSelectedAppTab__IsNotDefault())
    {
      jamonImplData.setSelectedAppTab(null);
    }
    if(! jamonImplData.getShowFooter__IsNotDefault())
    {
      jamonImplData.setShowFooter(true);
    }
    if(! jamonImplData.getShowSideBar__IsNotDefault())
    {
      jamonImplData.setShowSideBar(true);
    }
    SimpleBaseImpl.__jamon_setOptionalArguments(jamonImplData);
    return jamonImplData;
  }
  public WizardBaseImpl(TemplateManager p_manager, WizardBase.ImplData p_implData)
  {
    // Defaults are applied inside the super call so the superclass constructor already receives
    // complete data; the fields below then read those defaulted values.
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    selectedAppTab = p_implData.getSelectedAppTab();
    showFooter = p_implData.getShowFooter();
    showSideBar = p_implData.getShowSideBar();
  }
  private final String selectedAppTab;
  private final boolean showFooter;
  private final boolean showSideBar;
  @Override
  protected void child_render_2(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div class=\"cui-wizard\">\n  <div class=\"cui-wizard-container\">\n    ");
    // For each step not marked shouldSkip, the hidden screen-reader text reads "step X of Y" when
    // the step's index is at or after chosenStep, and "completed" when it is before. With
    // chosenStep 2, indexes 0 and 1 read "completed" and index 2 reads "step 3 of N".
    if (showSideBar)
    {
      jamonWriter.write("\n    <div class=\"cui-wizard-sidebar\" role=\"list\">\n      <!-- ko foreach: stepDescriptions -->\n      <!-- ko if: !shouldSkip -->\n      <div class=\"cui-wizard-sidebar-item\" role=\"listitem\" data-bind=\"css: stepState\">\n        <span aria-hidden=\"true\" role=\"presentation\" class=\"cui-wizard-sidebar-icon\"></span>\n        <span class=\"cui-wizard-sidebar-title\" data-bind=\"text: title, attr: {'title': title}\"></span>\n        <div aria-hidden=\"true\" role=\"presentation\" class=\"cui-wizard-sidebar-connection\"></div>\n        <span class=\"cui-wizard-sidebar-hidden\"> (\n            <!-- ko if: $parent.chosenStep() <= $index() -->\n            <span data-bind=\"text: i18n.t('ko.components.wizard.stepXOfY', $index() + 1, $parent.stepDescriptions().length)\"></span>\n            <!-- /ko -->\n            <!-- ko if: $parent.chosenStep() > $index() -->\n            <span data-bind=\"text: i18n.t('ko.components.wizard.completed')\"></span>\n            <!-- /ko -->)\n        </span>\n      </div>\n      <!-- /ko -->\n      <!-- /ko -->\n    </div>\n    ");
    }
    jamonWriter.write("\n    <div class=\"cui-wizard-content\" data-bind=\"stopBinding: true\">\n      ");
    // Subclass content goes inside the content div, after the sidebar and before the container
    // closes.
    child_render_3(jamonWriter);
    jamonWriter.write("\n    </div>\n  </div>\n</div>\n");
    if (showFooter)
    {
      jamonWriter.write("\n<div class=\"cui-wizard-footer\">\n  <div class=\"cui-wizard-footer-button-container\">\n    ");
      // The footer sits outside the wizard container, after its closing tags.
      __jamon_innerUnit__renderWizardFooter(jamonWriter);
      jamonWriter.write("\n  </div>\n</div>\n");
    }
    jamonWriter.write("\n\n<script type=\"text/javascript\">\nfunction showDialog(dialogId, evt){\n    var $dialogElem = jQuery(\"#\" + dialogId);\n    if ($dialogElem.length > 0) {\n        $.publish(\"showAlert\", [$dialogElem.html(), \"");
    // JavaScript escaping is used because the translated label lands inside a quoted string
    // literal in the script. showDialog returns false and cancels the event only when an element
    // with the given id exists; otherwise it returns nothing.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.help") ), jamonWriter);
    jamonWriter.write("\"]);\n        if (evt) {\n            evt.preventDefault();\n        }\n        return false;\n    }\n}\n\nfunction showHelpDialog(evt){\n    return showDialog(\"helpDialog\", evt);\n}\n\nrequire([], function() {\n    jQuery(function($) {\n        $(\"#helpAppLink\").click(showHelpDialog);\n    });\n});\n</script>\n\n");
  }
  protected abstract void child_render_3(final Writer jamonWriter) throws IOException;
  protected void __jamon_innerUnit__renderWizardFooter(final Writer jamonWriter)
    throws IOException
  {
    // The retry button starts hidden by inline style and is shown through its visible binding. The
    // continue button switches between default and primary styling with enableContinue.
    jamonWriter.write("<div class=\"pull-right\">\n  <button class=\"btn btn-lg btn-large btn-default\" style=\"display: none\" data-bind=\"click: retry, visible: showRetry\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.retry") ), jamonWriter);
    jamonWriter.write("</button>\n  <button class=\"btn btn-lg btn-large btn-default prev\" data-bind=\"click: onClickBack, enable: enableBack\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.back") ), jamonWriter);
    jamonWriter.write("</button>\n  <button class=\"btn btn-lg btn-large next\" data-bind=\"click: onClickContinue, enable: enableContinue, css: { 'btn-default': !enableContinue(), 'btn-primary': enableContinue }\"><span data-bind=\"text: rightButtonLabel\"></span></button>\n</div>\n");
  }
  protected void __jamon_innerUnit__renderWizardTitleBar(final Writer jamonWriter, final String title)
    throws IOException
  {
    jamonWriter.write("<div class=\"page-header cmf-page-title\">\n  <div class=\"cui-flex-space-between\">\n    <h1>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( title ), jamonWriter);
    jamonWriter.write("</h1>\n  </div>\n</div>\n");
  }
  protected void __jamon_innerUnit__wizardHelpBoilerplate(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<p>");
    // No escaping here, so the translated message is written as raw HTML, with the install guide
    // and user guide paths passed as its arguments.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.helpBoilerplate", CmfPath.getInstallGuide(), CmfPath.getUserGuide()) ), jamonWriter);
    jamonWriter.write("</p>\n");
  }
  protected void __jamon_innerUnit__renderKOStep(final Writer jamonWriter, final String id, final String koComponentName)
    throws IOException
  {
    jamonWriter.write("<div id=\"");
    // Strict HTML escaping, because the id is written inside an attribute value.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write("\">");
     // Each call builds a new step template on this template's manager. renderNoFlush writes into
     // the same writer, so its output stays between the surrounding div tags.
     KOComponentStep koWizardStep = new KOComponentStep(getTemplateManager());

    koWizardStep.renderNoFlush(jamonWriter, koComponentName);

    jamonWriter.write("</div>\n");
  }
  @Override
  protected void __jamon_innerUnit__pageclass(final Writer jamonWriter)
    throws IOException
  {
    // Class name for the page element in the base layout.
    jamonWriter.write("cui-wizard-page");
  }
  @Override
  protected void __jamon_innerUnit__bodyclass(final Writer jamonWriter)
    throws IOException
  {
    // Class names for the body element, here flex viewport classes with scrollable page content.
    jamonWriter.write("Fill cui-flex-viewport cui-flex-page-content-scrollable");
  }
}
