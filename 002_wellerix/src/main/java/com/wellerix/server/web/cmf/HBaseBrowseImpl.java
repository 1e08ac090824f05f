/*
 * Renders the body of the HBase browse page. It writes a stylesheet link and a row template for
 * snapshot lists. It then writes the snapshot dialogs, a two-column layout with a table list and a
 * details panel, and a script that starts the HBaseBrowse client module on #hbaseBrowse. The
 * constructor fills defaults for unset optional arguments, then copies the service, path type,
 * service URL and S3 flag into final fields that rendering reads. child_render_4 writes the outer
 * markup and calls the private inner-unit methods in page order; their Knockout data-bind markup
 * is filled in by the client model. Admin authority on the service decides whether action menus
 * and take, delete and restore dialogs appear, and enableS3Stores adds a second snapshot list and
 * a script option.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.include.AllSnapshotsDialog;
import com.wellerix.server.web.cmf.include.DeleteHBaseSnapshotDialog;
import com.wellerix.server.web.cmf.include.RestoreHBaseSnapshotDialog;
import com.wellerix.server.web.cmf.include.TakeHBaseSnapshotDialog;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.Css;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class HBaseBrowseImpl
extends ServiceBaseImpl
implements HBaseBrowse.Intf
{


  /**
   * Fills in optional arguments the caller never set: selectedPathType becomes BROWSE and
   * enableS3Stores becomes false, then ServiceBaseImpl fills its own. It returns the same
   * ImplData, so it can be nested inside the super(...) call. The base class therefore receives
   * data with defaults already applied.
   */
  protected static HBaseBrowse.ImplData __jamon_setOptionalArguments(HBaseBrowse.ImplData p_implData)
  {
    // The __IsNotDefault flag is true only after the setter was called. For example, if the caller
    // set no path type, the flag is false and BROWSE is stored, while an explicitly set value is
    // kept.
    if(!p_implData.getSelectedPathType__IsNotDefault())
    {
      p_implData.setSelectedPathType(CmfPath.Type.BROWSE);
    }
    if(!p_implData.getEnableS3Stores__IsNotDefault())
    {
      p_implData.setEnableS3Stores(false);
    }
    ServiceBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public HBaseBrowseImpl(TemplateManager p_manager, HBaseBrowse.ImplData p_implData)
  {
    // Java requires super(...) first, so defaulting runs inside its argument; the getters read
    // below then already see the defaults.
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    // These values are read once here, so rendering uses the argument values as they stood at
    // construction.
    service = p_implData.getService();
    selectedPathType = p_implData.getSelectedPathType();
    serviceUrl = p_implData.getServiceUrl();
    enableS3Stores = p_implData.getEnableS3Stores();
  }

  
  /**
   * Writes the page body without flushing. The snapshot row template is written once, under the id
   * snapshot-list-item-template, and every snapshot list produced by
   * __jamon_innerUnit__SnapshotsShortList refers to it by that id. A rename on either side breaks
   * the lists.
   */
  @Override
  protected void child_render_4(final Writer jamonWriter) throws IOException
  {
    final Css css = new Css(getTemplateManager()) ;
    css.renderNoFlush(
      jamonWriter, "/static/cms/css/ServiceBrowse.css");
    jamonWriter.write("\n\n<script id=\"snapshot-list-item-template\" type=\"text/html\">\n  <tr>\n      <td>\n        <strong class=\"snapshot-name\" data-bind=\"text: data.snapshotName\"></strong>\n      </td>\n      <td class=\"nowrap\">\n        <span class=\"timestamp\" data-bind=\"formattedDate: data.creationTime\"></span>\n      </td>\n      ");
    // Only admins get the extra cell with the per-snapshot delete menu, so rows for other users
    // have one column less.
    if (CurrentUser.hasAuthorityForService(service, "ROLE_ADMIN"))
    {
      jamonWriter.write("\n      <td class=\"widthMin\">\n            <div class=\"btn-group pull-right\">\n                <a href=\"#\" class=\"btn btn-default btn-xs btn-mini dropdown-toggle\" data-toggle=\"dropdown\">\n                    <b class=\"caret\"></b>\n                </a>\n                <ul class=\"dropdown-menu pull-right\">\n                    <li><a href=\"#\" data-bind=\"click: openDeleteSnapshotDialog\">");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.delete")), jamonWriter);
      jamonWriter.write("</a></li>\n                </ul>\n            </div>\n      </td>\n      ");
    }
    jamonWriter.write("\n  </tr>\n</script>\n\n");
    // The take, delete and restore dialogs are written only for admins. These are the dialogs the
    // admin-only menus open through openTakeSnapshotDialog, openDeleteSnapshotDialog and the
    // restore bindings. The restore dialog also receives serviceUrl.
    if (CurrentUser.hasAuthorityForService(service, "ROLE_ADMIN"))
    {
      jamonWriter.write("\n    ");
      TakeHBaseSnapshotDialog takeSnapshotDialog ;
      takeSnapshotDialog = new TakeHBaseSnapshotDialog(this.getTemplateManager());
      takeSnapshotDialog.setEnableS3Stores(enableS3Stores);
      takeSnapshotDialog.renderNoFlush(jamonWriter);
      jamonWriter.write("\n    ");
      DeleteHBaseSnapshotDialog deleteSnapshotDialog ;
      deleteSnapshotDialog = new DeleteHBaseSnapshotDialog(this.getTemplateManager());
      deleteSnapshotDialog.renderNoFlush(jamonWriter);
      jamonWriter.write("\n    ");
      RestoreHBaseSnapshotDialog restoreSnapshotDialog ;
      restoreSnapshotDialog = new RestoreHBaseSnapshotDialog(this.getTemplateManager());
      restoreSnapshotDialog.setEnableS3Stores(enableS3Stores);
      restoreSnapshotDialog.renderNoFlush(jamonWriter, serviceUrl);
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n\n");
    // The all-snapshots dialog is written for every user, because the "show all" link in each
    // snapshot list has no authority check.
    final AllSnapshotsDialog allSnapshotsDialog ;
    allSnapshotsDialog = new AllSnapshotsDialog(this.getTemplateManager());
    allSnapshotsDialog.setUseModel(true);
    allSnapshotsDialog.renderNoFlush(jamonWriter);
    jamonWriter.write("\n\n<div class=\"clearfix Browse\" id=\"hbaseBrowse\">\n    <div class=\"right-sidebar\" data-bind=\"with: detailsPanel\" data-spy=\"affix\" data-offset-top=\"131\">\n        ");
    // The details panel is bound to the client model's detailsPanel and the table area to
    // tableModel. Bindings inside each inner unit therefore resolve against those objects.
    __jamon_innerUnit__detailsPanel(jamonWriter);
    jamonWriter.write("\n    </div>\n    <div class=\"main-container\" data-bind=\"with: tableModel\">\n        <div class=\"table-navbar\" data-spy=\"affix\" data-offset-top=\"131\">\n            ");
    __jamon_innerUnit__tableHeader(jamonWriter);
    jamonWriter.write("\n        </div>\n        ");
    __jamon_innerUnit__entriesTable(jamonWriter);
    jamonWriter.write("\n    </div>\n</div>\n\n<script type=\"text/javascript\">\nrequire([ 'cloudera/cmf/browse/HBaseBrowse' ], function(HBaseBrowse) {\n    jQuery(function($) {\n        var options = {\n            container: \"#hbaseBrowse\",\n            apiServiceUrl: \"");
    // serviceUrl sits inside a double-quoted JavaScript string, so it is written with JavaScript
    // escaping rather than HTML escaping.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(serviceUrl), jamonWriter);
    jamonWriter.write("\"\n        };\n        ");
    // The option is added only when true; otherwise options has no enableS3Stores property at all.
    if (enableS3Stores)
    {
      jamonWriter.write("\n        options.enableS3Stores = true;\n        ");
    }
    jamonWriter.write("\n        var module = new HBaseBrowse(options);\n        module.applyBindings();\n    });\n});\n</script>\n");
  }

  /**
   * Writes two alternative blocks that the client switches by tableName. The "no table selected"
   * text shows while tableName is empty, and the table name, the admin action menu and the
   * snapshot lists show once a table is chosen. The local snapshot list is always written; the S3
   * list is written only when enableS3Stores is true.
   */
  private void __jamon_innerUnit__detailsPanel(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div class=\"details-title\" data-bind=\"visible: !tableName()\">\n        <h2>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.browse.noTableSelected")), jamonWriter);
    jamonWriter.write("</h2>\n        <p>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.browse.selectATable")), jamonWriter);
    jamonWriter.write("</p>\n    </div>\n    <div data-bind=\"visible: tableName\" style=\"display: none\">\n        <div>\n            <h2 class=\"inlineBlock\"><span class=\"details-table-name\" data-bind=\"text: tableName\"></span></h2>\n            ");
    if (CurrentUser.hasAuthorityForService(service, "ROLE_ADMIN"))
    {
      jamonWriter.write("\n                <div class=\"inlineBlock valignTop btn-group\">\n                    <a href=\"#\" class=\"btn btn-default btn-xs btn-mini dropdown-toggle\" data-toggle=\"dropdown\">\n                        <b class=\"caret\"></b>\n                    </a>\n                    ");
      __jamon_innerUnit__tableActionsMenu(jamonWriter);
      jamonWriter.write("\n                </div>\n            ");
    }
    jamonWriter.write("\n        </div>\n        ");
    // The arguments are the list heading, the title for the show-all popup and the name of the
    // view-model property the list binds to.
    __jamon_innerUnit__SnapshotsShortList(jamonWriter, I18n.t("label.recentSnapshotsLocal"), I18n.t("label.allSnapshotsLocal"), "localSnapshotSet");
    jamonWriter.write("\n        ");
    if (enableS3Stores)
    {
      jamonWriter.write("\n        ");
      __jamon_innerUnit__SnapshotsShortList(jamonWriter, I18n.t("label.recentSnapshotsAmazonS3"), I18n.t("label.allSnapshotsAmazonS3"), "remoteS3SnapshotSet");
      jamonWriter.write("\n        ");
    }
    jamonWriter.write("\n    </div>\n");
  }

  /**
   * The error alert is used both by each snapshot list and by the tables area. Its error() binding
   * resolves in the surrounding "with" context, so each copy shows the error of the model it sits
   * in.
   */
  private void __jamon_innerUnit__templateErrorMessage(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div data-bind=\"visible: error()\" class=\"alert alert-danger\" style=\"display: none\">\n        <strong>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.error")), jamonWriter);
    jamonWriter.write("</strong>\n        <br />\n        <span data-bind=\"text: error\"></span>\n    </div>\n");
  }

  /**
   * Builds one snapshot list bound to the view-model property named by viewModel. A spinner shows
   * while loading. The "no snapshots" message shows when there is no error, loading has finished
   * and sortedSnapshots is empty. The table shows summarizedSnapshots whenever loading is over and
   * that list is non-empty. For example, with loading false, error empty and zero snapshots, only
   * the message is visible.
   */
  private void __jamon_innerUnit__SnapshotsShortList(final Writer jamonWriter, final String title, final String popupTitle, final String viewModel)
    throws IOException
  {
    jamonWriter.write("<div class=\"snapshot-list-container\" data-bind=\"with: ");
    // viewModel and popupTitle are placed inside quoted attribute values, so they use STRICT_HTML
    // escaping, unlike text content, which uses HTML.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(viewModel), jamonWriter);
    jamonWriter.write("\">\n        <strong>");
    Escaping.HTML.write(StandardEmitter.valueOf(title), jamonWriter);
    jamonWriter.write("</strong>\n        <span data-bind=\"visible: isShowAllEnabled\">\n            (<a href=\"#\" data-bind=\"click: showAllSnapshots\" data-popup-title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(popupTitle), jamonWriter);
    jamonWriter.write("\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.showAll")), jamonWriter);
    jamonWriter.write("</a>)\n        </span>\n        ");
    __jamon_innerUnit__templateErrorMessage(jamonWriter);
    jamonWriter.write("\n        <div class=\"centered-info\" data-bind=\"visible: loading\" style=\"display: none\">\n            <i class=\"cui-spinner cui-spinner-sm\"></i>\n        </div>\n        <div class=\"snapshots-message\" data-bind=\"visible: !error() && !loading() && sortedSnapshots().length === 0\" style=\"display: none\">\n            <p>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.browse.hbase.noSnapshots")), jamonWriter);
    jamonWriter.write("</p>\n        </div>\n        <table class=\"table\" style=\"display: none\" data-bind=\"visible: !loading() && summarizedSnapshots().length\">\n            <tbody data-bind=\"template: { name: 'snapshot-list-item-template', foreach: summarizedSnapshots }\"></tbody>\n        </table>\n    </div>\n");
  }

  /**
   * "Take snapshot" is always listed. The divider and both restore items sit inside a Knockout
   * "if: restoreEnabled" block, so the client leaves them out of the DOM while restoreEnabled is
   * false.
   */
  private void __jamon_innerUnit__tableActionsMenu(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<ul class=\"dropdown-menu\">\n        <li>\n            <a href=\"#\" data-bind=\"click: openTakeSnapshotDialog\">\n                ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.takeSnapshot")), jamonWriter);
    jamonWriter.write("\n            </a>\n        </li>\n        <!-- ko if: restoreEnabled -->\n            <li class=\"divider\"></li>\n            <li>\n                <a href=\"#\" data-bind=\"click: openRestoreSnapshotDialog\">\n                    ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.restoreTable")), jamonWriter);
    jamonWriter.write("\n                </a>\n            </li>\n            <li>\n                <a href=\"#\" data-bind=\"click: openRestoreSnapshotAsDialog\">\n                    ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.restoreTableAs")), jamonWriter);
    jamonWriter.write("\n                </a>\n            </li>\n        <!-- /ko -->\n    </ul>\n");
  }

  /**
   * Shows one of four states. A spinner shows until tablesLoaded. A no-tables message shows when
   * loading succeeded with zero tables. A no-match message shows when tables exist but
   * filteredTables is empty. Otherwise the table of filteredTables shows. A row click calls
   * selectItem, and the row gets the selected class when its tableName equals the selected item's.
   */
  private void __jamon_innerUnit__entriesTable(final Writer jamonWriter)
    throws IOException
  {
    __jamon_innerUnit__templateErrorMessage(jamonWriter);
    jamonWriter.write("\n        <div class=\"centered-info\" data-bind=\"visible: !tablesLoaded()\" style=\"display: none\">\n            <i class=\"cui-spinner cui-spinner-sm\"></i>\n        </div>\n        <div class=\"centered-info\" data-bind=\"visible: !error() && tablesLoaded() && tables().length === 0\" style=\"display: none\">\n            ");
    // The service display name is HTML-escaped first and passed into the message, and the finished
    // message is then written with Escaping.NONE. Markup in the translated text is therefore kept,
    // while the display name is still shown as text.
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.browse.hbase.noTables", escapeHtml(StandardEmitter.valueOf(service.getDisplayName())))), jamonWriter);
    jamonWriter.write("\n        </div>\n        <div class=\"centered-info\" data-bind=\"visible: tablesLoaded() && tables().length > 0 && filteredTables().length === 0\" style=\"display: none\">\n            ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.browse.hbase.filter")), jamonWriter);
    jamonWriter.write("\n        </div>\n        <table class=\"table\" data-bind=\"visible: tablesLoaded() && filteredTables().length > 0\" style=\"display: none\">\n          <tbody data-bind=\"foreach: filteredTables\">\n            <tr data-bind=\"click: $parent.selectItem, css: {selected: $parent.selectedItem() && tableName === $parent.selectedItem().tableName}\">\n              <td>\n                <i class=\"fa fa-calendar\"></i> <strong data-bind=\"text: tableName\"></strong>\n                <span class=\"label label-danger\" data-bind=\"visible: deleted\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.deleted")), jamonWriter);
    jamonWriter.write("</span>\n              </td>\n            </tr>\n          </tbody>\n        </table>\n");
  }

  /**
   * Runs the text through Jamon's HTML escaping into a StringWriter and returns the result, for
   * use where a value must be escaped before it is combined with other text.
   */
  private static String escapeHtml(final String text)
    throws IOException
  {
    final StringWriter out = new StringWriter();
    Escaping.HTML.write(text, out);
    return out.toString();
  }

  /**
   * Writes the filter box. The valueUpdate afterkeydown binding pushes each keystroke into filter,
   * so filteredTables updates while typing, and the button calls clearFilter. The placeholder and
   * aria-label sit inside quoted attributes and use STRICT_HTML escaping.
   */
  private void __jamon_innerUnit__tableHeader(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div class=\"well browse-filters alignRight form-inline\">\n        <div class=\"input-append\">\n            <input type=\"text\" class=\"form-control input-xlarge\" placeholder=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.seachTables")), jamonWriter);
    jamonWriter.write("\"\n                data-bind=\"value: filter, valueUpdate: 'afterkeydown'\"></input>\n            <button class=\"btn btn-default\" data-bind=\"click: clearFilter\" aria-label=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.remove")), jamonWriter);
    jamonWriter.write("\"><i aria-hidden=\"true\" class=\"fa fa-times-circle\"></i></button>\n        </div>\n    </div>\n");
  }
  private final DbService service;
  private final CmfPath.Type selectedPathType;
  private final String serviceUrl;
  private final boolean enableS3Stores;
}
