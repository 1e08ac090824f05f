/*
 * Writes the snapshot policies page body and its title bar as the implementation behind the
 * Snapshots proxy. The body holds two client-side HTML templates (an empty-state message and a
 * filter panel) and a container whose parts knockout bindings show or hide. Inside are the nested
 * SnapshotsTable and, for users with the AUTH_BDR_ADMIN global authority, create and delete policy
 * dialogs. A script then builds a page object from the container selector, the dialog ids and two
 * server URLs, so every data-bind name in the markup must exist on that object.
 */
package com.wellerix.server.web.cmf.bdr2;

import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.ProdScript;
import com.wellerix.server.web.common.include.TitleBar;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class SnapshotsImpl
  extends BDRBaseImpl
  implements Snapshots.Intf
{

  /**
   * Fills defaults before the base constructor reads the data. splashTextId becomes an empty
   * string only if no caller set it, and then the base class fills in its own optional arguments.
   */
  protected static Snapshots.ImplData __jamon_setOptionalArguments(Snapshots.ImplData p_implData)
  {
    if (!p_implData.getSplashTextId__IsNotDefault())
    {
      p_implData.setSplashTextId("");
    }
    BDRBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public SnapshotsImpl(TemplateManager p_templateManager, Snapshots.ImplData p_implData)
  {
    // Defaults are applied inside the super call because the base constructor needs them before
    // this constructor body runs.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    splashTextId = p_implData.getSplashTextId();
  }

  private final String splashTextId;

  @Override
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
        // Each id is written as the id attribute of its dialog and, prefixed with '#', as a
        // selector in the page configuration at the end. Changing one without the other breaks the
        // dialog lookup.
        String createPolicyModalId  = "createSnapshotPolicyDialog";
        String deletePolicyModalId = "deleteSnapshotPolicyDialog";
    jamonWriter.write("<script type=\"text/html\" id=\"template-policies-not-present-fragment\">\n");
jamonWriter.write("<p>");
// Localized text placed as element content is HTML-escaped.
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("message.snapshots.about")), jamonWriter);
jamonWriter.write("</p>\n");
 // Without the authority, the empty-state fragment shows only the explanatory text, with no create
 // button.
 if (CurrentUser.hasGlobalAuthority("AUTH_BDR_ADMIN")) { 
jamonWriter.write("\n<div class=\"table-controls\">\n");
jamonWriter.write("  <a href=\"#\" class=\"btn btn-primary\" data-bind=\"click: createPolicy\">");
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.createSnapshotPolicy")), jamonWriter);
jamonWriter.write("</a>\n");
jamonWriter.write("</div>\n");
 } 
jamonWriter.write("\n</script>\n\n<script type=\"text/html\" id=\"template-filters-fragment\">\n");
jamonWriter.write("    <h3>\n");
jamonWriter.write("        <span class=\"clear-all-filters pull-right\" style=\"display:none\"\n");
jamonWriter.write("            data-bind=\"click: clearAllSelected, visible: isFiltered\">");
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.clearAll")), jamonWriter);
jamonWriter.write("</span>\n");
jamonWriter.write("        ");
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.filters")), jamonWriter);
jamonWriter.write("\n");
jamonWriter.write("    </h3>\n");
jamonWriter.write("    <div class=\"filters\" data-bind=\"with: filters\">\n");
jamonWriter.write("        <ko-filter params=\"title: '");
// Labels inside the single-quoted params string use JavaScript escaping, so a quote in a
// translation cannot end the string early.
Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( I18n.t("label.cluster")), jamonWriter);
jamonWriter.write("', ref: clusterFilter\"></ko-filter>\n");
jamonWriter.write("        <ko-filter params=\"title: '");
Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( I18n.t("label.service")), jamonWriter);
jamonWriter.write("', ref: serviceFilter\"></ko-filter>\n");
jamonWriter.write("        <ko-filter params=\"title: '");
Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( I18n.t("label.schedule")), jamonWriter);
jamonWriter.write("', ref: scheduleTypeFilter\"></ko-filter>\n");
jamonWriter.write("    </div><!-- .filters -->\n");
jamonWriter.write("</script>\n\n<div class=\"snapshot-policies-container\">\n");
jamonWriter.write("    <!-- ko component: spinnerComponent --><!-- /ko -->\n");
// Hidden until the page object sets started, which keeps the unbound markup out of view while it
// loads.
jamonWriter.write("    <div data-bind=\"visible: started\" style=\"display: none\">\n");
// Rendered only while hasPolicies() is false. The clearfix panel below is visible only while it is
// true, so the two are complementary.
jamonWriter.write("        <div data-bind=\"template: {name: 'template-policies-not-present-fragment', if: !hasPolicies()}\"></div>\n");
jamonWriter.write("        <div class=\"clearfix\" data-bind=\"visible: hasPolicies\">\n");
jamonWriter.write("            <div class=\"filter-panel well\" data-bind=\"template: {name: 'template-filters-fragment', data: policiesCollection}\"></div>\n");
jamonWriter.write("            <div class=\"table-panel\">\n");
jamonWriter.write("                <div class=\"table-controls cui-flex-space-between\">\n");
jamonWriter.write("                    <span>\n");
jamonWriter.write("                      <i data-bind=\"visible: loading\" aria-hidden=\"true\" class=\"cui-spinner cui-spinner-xs\"></i>\n");
jamonWriter.write("                    </span>\n");
jamonWriter.write("                    ");
// Same authority check as above. Both create buttons bind to the same createPolicy handler.
if (CurrentUser.hasGlobalAuthority("AUTH_BDR_ADMIN")) {
jamonWriter.write("\n");
jamonWriter.write("                        <a class=\"btn btn-primary\" href=\"#\" data-bind=\"click: createPolicy\">\n");
jamonWriter.write("                            ");
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.createSnapshotPolicy")), jamonWriter);
jamonWriter.write("\n");
jamonWriter.write("                        </a>\n");
jamonWriter.write("                    ");
}
jamonWriter.write("\n");
jamonWriter.write("                </div>\n");
jamonWriter.write("                ");
{
      // The nested table is rendered in place through the same template manager, with no arguments
      // set on it.
      SnapshotsTable __jamon__var_230 = new SnapshotsTable(getTemplateManager());
      __jamon__var_230.renderNoFlush(jamonWriter);
    }
jamonWriter.write("\n");
jamonWriter.write("            </div>\n");
jamonWriter.write("        </div><!-- .clearfix -->\n");
jamonWriter.write("    </div>\n\n");
jamonWriter.write("    ");
 // Both dialogs are emitted only for admins. Each is wrapped in a knockout with-binding, so its
 // bindings resolve against createPolicyDialog or deletePolicyDialog on the page object.
 if (CurrentUser.hasGlobalAuthority("AUTH_BDR_ADMIN")) { 
jamonWriter.write("\n");
jamonWriter.write("    <!-- ko with: createPolicyDialog -->\n");
jamonWriter.write("        ");
{
      CreateSnapshotPolicyDialog __jamon__var_231 = new CreateSnapshotPolicyDialog(getTemplateManager());
      __jamon__var_231.setId( createPolicyModalId);
      __jamon__var_231.renderNoFlush(jamonWriter);
    }
jamonWriter.write("\n");
jamonWriter.write("    <!-- /ko -->\n");
jamonWriter.write("    <!-- ko with: deletePolicyDialog -->\n");
jamonWriter.write("        ");
{
      DeleteSnapshotPolicyDialog __jamon__var_232 = new DeleteSnapshotPolicyDialog(getTemplateManager());
      __jamon__var_232.setId( deletePolicyModalId);
      __jamon__var_232.renderNoFlush(jamonWriter);
    }
jamonWriter.write("\n");
jamonWriter.write("    <!-- /ko -->\n");
jamonWriter.write("    ");
 } 
jamonWriter.write("\n");
jamonWriter.write("</div><!-- .snapshot-policies-container -->\n\n");
{
      // Emits the script inclusion for the same module name that the require call below loads.
      ProdScript __jamon__var_233 = new ProdScript(getTemplateManager());
      __jamon__var_233.renderNoFlush(jamonWriter, "cloudera/cmf/bdr2/SnapshotsPage" );
    }
jamonWriter.write("\n");
jamonWriter.write("<script type=\"text/javascript\">\n");
jamonWriter.write("require(['cloudera/cmf/bdr2/SnapshotsPage'], function(SnapshotsPage) {\n");
jamonWriter.write("  $(function() {\n");
jamonWriter.write("    var page = new SnapshotsPage({\n");
jamonWriter.write("      container: '.snapshot-policies-container',\n");
jamonWriter.write("      createPolicyModalId: '#");
Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( createPolicyModalId ), jamonWriter);
jamonWriter.write("',\n");
jamonWriter.write("      deletePolicyModalId: '#");
Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( deletePolicyModalId ), jamonWriter);
jamonWriter.write("',\n");
jamonWriter.write("      getSnapshotPoliciesUrl: '");
// The policies URL carries a format=json query parameter. historyPageUrl below passes null,
// meaning no parameters.
Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( CmfPath.BDR2.buildGetUrl("snapshotPolicies", ImmutableMap.of("format", "json")) ), jamonWriter);
jamonWriter.write("',\n");
jamonWriter.write("      historyPageUrl: '");
Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( CmfPath.BDR2.buildGetUrl("snapshots/history", null) ), jamonWriter);
jamonWriter.write("'\n");
jamonWriter.write("    });\n");
jamonWriter.write("    page.applyBindings();\n");
jamonWriter.write("    page.start();\n");
jamonWriter.write("  });\n");
jamonWriter.write("});\n");
jamonWriter.write("</script>\n");
  }

  /**
   * Fills the renderTitleBar method declared on Snapshots with a TitleBar showing the localized
   * snapshot policies label.
   */
  @Override
  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
          {
      TitleBar __jamon__var_234 = new TitleBar(getTemplateManager());
      __jamon__var_234.renderNoFlush(jamonWriter, I18n.t("label.bdr.snapshotPolicies") );
    }
jamonWriter.write("\n");
  }

}
