/*
 * Writes the HTML for choosing how software is installed. It starts with a heading that holds the
 * title. Below it is a Knockout-bound form whose parts are shown or hidden in the browser by
 * observables such as enableCM(), installMethod() and enableParcelSelection(). On the server,
 * every nested template is rendered each time, with no Java-side condition. Choosing among them is
 * left to the ko if/ifnot comment blocks around each one. Arguments come from the proxy's ImplData
 * after a default title has been filled in. The page ends with a text/html script block holding
 * the multi-cluster version-check markup.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.config.CommonConfigOperation;
import com.wellerix.server.web.common.I18n;

public class RepositorySelectionContentImpl
  extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.wizard.hosts.RepositorySelectionContent.Intf
{
  
  
  /**
   * Read only in renderNoFlush, where it is handed to NoCDHVersionSelection.
   */
  private final long disabledCdhVersion;
  private final boolean hasKeyTrusteeFeature;
  private final String title;
  
  // Falls back to the default title when the caller did not set one.
  protected static com.wellerix.server.web.cmf.wizard.hosts.RepositorySelectionContent.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.wizard.hosts.RepositorySelectionContent.ImplData p_implData)
  {
    // Tests whether setTitle was called, not whether the title is null.
    if(!p_implData.getTitle__IsNotDefault())
    {
      // The default comes from an I18n lookup, so it follows the active locale.
      p_implData.setTitle(I18n.t("label.parcel.wizard.selectRepositoryTitle"));
    }
    return p_implData;
  }
  
  
  public RepositorySelectionContentImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.wizard.hosts.RepositorySelectionContent.ImplData p_implData)
  {
    // The defaults are applied inside the super call, before the fields below are read. Reading
    // title first would give null whenever the caller never set one.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    
    disabledCdhVersion = p_implData.getDisabledCdhVersion();
    hasKeyTrusteeFeature = p_implData.getHasKeyTrusteeFeature();
    title = p_implData.getTitle();
  }
  
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h2>");
    // The title is HTML-escaped, so markup in a caller-supplied title is shown as text.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(title), jamonWriter);
    // The CM package selection below appears in the browser only while enableCM() is true.
    jamonWriter.write("</h2>\n\n<!-- ko if: enableCM() -->\n");
    
    // Each nested template shares this template's manager.
    com.wellerix.server.web.cmf.wizard.hosts.CMPackageSelection cmPackageSelection = new com.wellerix.server.web.cmf.wizard.hosts.CMPackageSelection(getTemplateManager());
      cmPackageSelection.renderNoFlush(jamonWriter);
    jamonWriter.write("\n<!-- /ko -->\n\n<div class=\"form-horizontal\">\n    <!-- ko if: enableFormatSelection() || enablePackageSelection() || enableParcelSelection() -->\n    <h3>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.stepCDHAndOther") ), jamonWriter);
    jamonWriter.write("</h3>\n    <!-- /ko -->\n\n    <!-- ko if: enableFormatSelection -->\n    <p>");
    // Written without escaping, so any markup in the translated message renders as HTML. The
    // translation must therefore be well-formed HTML.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.parcels.whyUseParcels") ), jamonWriter);
    jamonWriter.write("</p>\n\n    <div class=\"form-group\">\n        <label class=\"control-label\">\n            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.parcel.wizard.chooseMethod") ), jamonWriter);
    jamonWriter.write("\n        </label>\n\n        <div class=\"controls\">\n            <div class=\"radio\">\n              <label>\n                <input type=\"radio\" data-bind=\"checked: installMethod\" value=\"usePackage\"/> ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.parcel.wizard.usePackages") ), jamonWriter);
    jamonWriter.write("\n                <span class=\"showTooltip\" data-placement=\"top\" rel=\"tooltip\" title=\"");
    // Stricter escaping is used here because the text lands inside a double-quoted title
    // attribute.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.stepPackageDescription") ), jamonWriter);
    // The note appears only when packages are chosen but package selection is disabled.
    jamonWriter.write("\"><i aria-hidden=\"true\" class=\"fa fa-question-circle\"></i></span>\n                <!-- ko if: installMethod() === 'usePackage' && !enablePackageSelection() -->\n                <br/><span class=\"text-warning\"><strong>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.note") ), jamonWriter);
    jamonWriter.write("</strong>: ");
    // Unescaped like the parcels message above, so its translation may hold HTML.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.stepPackageExistingHosts") ), jamonWriter);
    jamonWriter.write("</span>\n                <!-- /ko -->\n              </label>\n            </div>\n\n            <div class=\"radio\">\n              <label>\n                <input type=\"radio\" data-bind=\"checked: installMethod\" value=\"useParcel\"/>\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.parcel.wizard.useParcels") ), jamonWriter);
    jamonWriter.write(" (");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.recommended") ), jamonWriter);
    jamonWriter.write(")\n                <span class=\"showTooltip\" data-placement=\"top\" rel=\"tooltip\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.stepParcelDescription") ), jamonWriter);
    jamonWriter.write("\"><i aria-hidden=\"true\" class=\"fa fa-question-circle\"></i></span>\n                <a class=\"AjaxLink btn btn-link btn-xs btn-mini\" href=\"");
    // The URL is escaped the same strict way because it is placed inside an href attribute.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.Parcel.buildGetUrl("repoModal", null) ), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.configuration.allRepositorySettings") ), jamonWriter);
    jamonWriter.write("</a>\n                <a class=\"AjaxLink btn btn-link btn-xs btn-mini\" href=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.GenericConfig.buildUrlForDialog(CommonConfigOperation.ALL_PARCEL_SETTINGS) ), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.configuration.allParcelSettings") ), jamonWriter);
    // When format selection is off but parcel selection is on, no radio buttons are shown. Only
    // the label matching the current installMethod appears.
    jamonWriter.write("</a>\n              </label>\n            </div>\n        </div>\n    </div>\n    <!-- /ko -->\n\n    <!-- ko if: !enableFormatSelection() && enableParcelSelection() -->\n    <div class=\"form-group\">\n        <!-- ko if: installMethod() === 'usePackage' -->\n        <label class=\"control-label\">\n            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.parcel.wizard.usePackages") ), jamonWriter);
    jamonWriter.write("\n        </label>\n        <!-- /ko -->\n        <!-- ko if: installMethod() === 'useParcel' -->\n        <label class=\"control-label\">\n            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.parcel.wizard.useParcels") ), jamonWriter);
    jamonWriter.write("\n        </label>\n        <!-- /ko -->\n    </div>\n    <!-- /ko -->\n\n    <!-- ko if: installMethod() === 'useParcel' && enableParcelSelection() -->\n    ");
    
    // Shown only when installMethod is 'useParcel' and enableParcelSelection() is true.
    com.wellerix.server.web.cmf.wizard.hosts.ParcelSelection parcelSelection = new com.wellerix.server.web.cmf.wizard.hosts.ParcelSelection(getTemplateManager());
      parcelSelection.renderNoFlush(jamonWriter);
    jamonWriter.write("\n    <!-- /ko -->\n\n    <!-- ko if: installMethod() === 'usePackage' && enableCDHVersionSelection() -->\n    ");
    
    // This block and the next use the same expression, one with if and one with ifnot. Only one of
    // CDHVersionSelection and NoCDHVersionSelection is active at a time. For example, with
    // installMethod 'useParcel' the ifnot branch is shown.
    com.wellerix.server.web.cmf.wizard.hosts.CDHVersionSelection cdhVersionSelection = new com.wellerix.server.web.cmf.wizard.hosts.CDHVersionSelection(getTemplateManager());
      cdhVersionSelection.renderNoFlush(jamonWriter);
    jamonWriter.write("\n    <!-- /ko -->\n\n    <!-- ko ifnot: installMethod() === 'usePackage' && enableCDHVersionSelection() -->\n    ");
    
    com.wellerix.server.web.cmf.wizard.hosts.NoCDHVersionSelection noCdhVersionSelection = new com.wellerix.server.web.cmf.wizard.hosts.NoCDHVersionSelection(getTemplateManager());
      // The only use of disabledCdhVersion in this template.
      noCdhVersionSelection.renderNoFlush(jamonWriter, disabledCdhVersion);
    jamonWriter.write("\n    <!-- /ko -->\n\n    <!-- ko if: installMethod() === 'usePackage' && enablePackageSelection() -->\n    ");
    
    // Same if/ifnot pairing as the version blocks, keyed on enablePackageSelection().
    com.wellerix.server.web.cmf.wizard.hosts.CDHPackageSelection cdhPackageSelection = new com.wellerix.server.web.cmf.wizard.hosts.CDHPackageSelection(getTemplateManager());
      cdhPackageSelection.renderNoFlush(jamonWriter);
    jamonWriter.write("\n    <!-- /ko -->\n\n    <!-- ko ifnot: installMethod() === 'usePackage' && enablePackageSelection() -->\n    ");
    
    com.wellerix.server.web.cmf.wizard.hosts.NoCDHPackageSelection noCdhPackageSelection = new com.wellerix.server.web.cmf.wizard.hosts.NoCDHPackageSelection(getTemplateManager());
      noCdhPackageSelection.renderNoFlush(jamonWriter);
    // A script of type text/html is not run by the browser, so its bindings take effect only when
    // Knockout renders it by its id.
    jamonWriter.write("\n    <!-- /ko -->\n</div>\n\n<script id=\"template-multi-cluster-version-check\" type=\"text/html\">\n<div data-bind=\"visible: showMultiClusterVersionCheckChoices\">\n  <br/>\n  <p>\n    <span data-bind=\"safeHTML: noMultiClusterVersionCheckText\"></span>\n    <a data-bind=\"click: function() { noMultiClusterVersionCheckCollapsed(!noMultiClusterVersionCheckCollapsed()); }\"><i aria-hidden=\"true\" class=\"cui-chevron\" data-bind=\"css: { 'cui-chevron-down': !noMultiClusterVersionCheckCollapsed() }\"></i><small data-bind=\"i18n: 'ui.advanced'\"></small></a>\n  </p>\n\n  <div class=\"alert\" data-bind=\"visible: showMultiClusterVersionCheckChoices() && !noMultiClusterVersionCheckCollapsed(), css: { 'alert-info': hasMultiClusterStrictVersionMatchingFeature, 'alert-warning': !hasMultiClusterStrictVersionMatchingFeature() }\">\n    <!-- ko component: noMultiClusterVersionCheckbox --><!-- /ko -->\n  </div>\n</div>\n</script>\n");
  }

}
