/*
 * Renders the markup for a modal dialog that creates or edits a replication schedule, using Jamon
 * and Knockout. The constructor fills any unset dialog options with defaults and hands them to
 * ModalDialogBaseImpl. It then keeps its own copies of those options. child_render_1 writes a set
 * of client-side Knockout templates, followed by an error banner, three tabs and a form that shows
 * whichever template the page's view model names. The server side does little: it inserts
 * translated text, writes enum names and adds help blocks that depend on the current user's global
 * authorities. Visibility, validation hints and field values are all left to Knockout bindings on
 * a view model that this code does not show. The footer and title inner units add a save button
 * bound to onSaveHandler and canSave, and a title bound to dialogTitle.
 */
package com.wellerix.server.web.cmf.bdr2;

import com.wellerix.api.model.ApiHdfsReplicationArguments;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;
import com.google.common.collect.ImmutableSet;

/**
 * Jamon implementation class for the dialog. It extends ModalDialogBaseImpl, so modal chrome such
 * as the cancel button called from the footer comes from the base class, and this class supplies
 * the content, footer and title pieces.
 */
public class CreateReplicationDialogHorizImpl extends ModalDialogBaseImpl implements CreateReplicationDialogHoriz.Intf
{


// Fills in defaults for optional arguments the caller did not set.
protected static CreateReplicationDialogHoriz.ImplData __jamon_setOptionalArguments(CreateReplicationDialogHoriz.ImplData p_implData)
{
  // Each block checks the __IsNotDefault flag and writes a default only when the caller left that
  // argument unset, so a value the caller passed is never overwritten. For example, a caller that
  // sets dialogClass to a different size class keeps it, while bodyClass still becomes
  // create-replication-dialog.
  if(!p_implData.getBodyClass__IsNotDefault())
  {
    p_implData.setBodyClass("create-replication-dialog");
  }
  if(!p_implData.getDefaultVisible__IsNotDefault())
  {
    // By default the dialog starts hidden, stays in the page when closed and gets no tab index; a
    // caller has to opt in to change any of these.
    p_implData.setDefaultVisible(false);
  }
  if(!p_implData.getDialogClass__IsNotDefault())
  {
    p_implData.setDialogClass("modal-lg");
  }
  if(!p_implData.getDestroyOnClose__IsNotDefault())
  {
    p_implData.setDestroyOnClose(false);
  }
  if(!p_implData.getAddTabIndex__IsNotDefault())
  {
    p_implData.setAddTabIndex(false);
  }
  // The base class's own setter runs after the local defaults, so it can fill any optional
  // arguments it declares that are not handled here. It works on the same ImplData instance.
  ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
  // The same instance is returned so the constructor can pass the call's result straight into
  // super.
  return p_implData;
}
/**
 * Builds the template with its defaults resolved. The resolved option values are copied into final
 * fields so they stay fixed for the life of the instance.
 */
public CreateReplicationDialogHorizImpl(org.jamon.TemplateManager p_templateManager, CreateReplicationDialogHoriz.ImplData p_implData)
{
  // The defaults are applied inside the super argument because Java allows no statement before
  // super; the base constructor therefore already sees a fully filled ImplData.
  super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  // These reads come after super, so they see the defaulted values rather than possibly unset
  // ones; for example, dialogClass is modal-lg unless the caller supplied another class.
  dialogClass = p_implData.getDialogClass();
  bodyClass = p_implData.getBodyClass();
  defaultVisible = p_implData.getDefaultVisible();
  destroyOnClose = p_implData.getDestroyOnClose();
  addTabIndex = p_implData.getAddTabIndex();
}
/**
 * Resolved copies of the optional dialog arguments, set once in the constructor from the defaulted
 * ImplData.
 */
private final String dialogClass;
private final String bodyClass;
private final boolean defaultVisible;
private final boolean destroyOnClose;
private final boolean addTabIndex;
  /**
   * Writes the dialog's main content in a single pass. Static markup is interleaved with
   * translated strings, and each string goes through StandardEmitter.valueOf and one of the
   * Escaping writers. Escaping.HTML is used for text between tags, STRICT_HTML where the value
   * lands inside a double-quoted attribute, and NONE for help messages whose markup is meant to
   * reach the page as-is. Every branch is decided on the server by the current user's authorities;
   * everything else is decided in the browser.
   */
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Starts with the two top-level templates, create-replication-HDFS and
    // create-replication-HIVE. Each splits its fields into three panes whose visibility follows
    // shownGeneral, shownResources and shownAdvanced, the same observables that set the active tab
    // further down. Both share the name, timing, general, resource and advanced sub-templates and
    // differ only in their targets template and in the advanced pane's filter or Hive-specific
    // template.
    jamonWriter.write("<script id=\"create-replication-HDFS\" type=\"text/html\">\n  <div class=\"dialog-content\" data-bind=\"visible: shownGeneral\">\n    <!-- ko template: 'replication-name' --><!-- /ko -->\n    <!-- ko template: 'replication-targets-HDFS' --><!-- /ko -->\n    <!-- ko template: 'schedule-timing-options' --><!-- /ko -->\n    <!-- ko template: 'additional-general-options' --><!-- /ko -->\n  </div>\n  <div class=\"dialog-content\" data-bind=\"visible: shownResources\">\n    <!-- ko template: 'replication-resource-usage-options' --><!-- /ko -->\n  </div>\n  <div class=\"dialog-content\" data-bind=\"visible: shownAdvanced\">\n    <!-- ko template: 'hdfs-exclusion-filters' --><!-- /ko -->\n    <!-- ko template: 'replication-advanced-options' --><!-- /ko -->\n  </div>\n</script>\n\n\n<script id=\"create-replication-HIVE\" type=\"text/html\">\n  <div class=\"dialog-content\" data-bind=\"visible: shownGeneral\">\n    <!-- ko template: 'replication-name' --><!-- /ko -->\n    <!-- ko template: 'replication-targets-HIVE' --><!-- /ko -->\n    <!-- ko template: 'schedule-timing-options' --><!-- /ko -->\n    <!-- ko template: 'additional-general-options' --><!-- /ko -->\n  </div>\n  <div class=\"dialog-content\" data-bind=\"visible: shownResources\">\n    <!-- ko template: 'replication-resource-usage-options' --><!-- /ko -->\n  </div>\n  <div class=\"dialog-content\" data-bind=\"visible: shownAdvanced\">\n    <!-- ko template: 'hive-advanced-options' --><!-- /ko -->\n    <!-- ko template: 'replication-advanced-options' --><!-- /ko -->\n  </div>\n</script>\n\n\n<script id=\"replication-name\" type=\"text/html\">\n  <div class=\"control-group\">\n    <label class=\"control-label\">");
    // The label text is HTML-escaped because it sits between tags; the placeholder just below uses
    // STRICT_HTML because it is written inside a double-quoted placeholder attribute.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.name") ), jamonWriter);
    // valueUpdate: 'input' pushes each keystroke into schedule().displayName rather than waiting
    // for blur, so bindings that depend on the name react while the user types; maxlength caps the
    // entry at 100 characters in the browser.
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <input class=\"form-control input-medium\" type=\"text\" maxlength=\"100\" data-bind=\"\n        valueUpdate: 'input',\n        value: schedule().displayName\" placeholder=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.name.placeholder") ), jamonWriter);
    // The HDFS targets template binds the source, source path, destination and destination path,
    // each with its own hint area driven by the view model.
    jamonWriter.write("\"/>\n    </div>\n  </div>\n</script>\n\n<script id=\"replication-targets-HDFS\" type=\"text/html\">\n  <div class=\"control-group\">\n    <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.source") ), jamonWriter);
    // The source select is disabled while isEditing is true, so an existing schedule keeps its
    // source service; the options come from availableSources and display each item's
    // fullDisplayName.
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <select class=\"form-control input-xlarge\" data-bind=\"\n        disable: isEditing,\n        options: availableSources,\n        optionsText: 'fullDisplayName',\n        value: schedule().args.sourceService\"></select>\n        ");
    // The help block is written only for users who hold at least one of the three listed global
    // authorities; users without any of them get no span at all, not a hidden one.
    if (CurrentUser.hasAnyGlobalAuthority(ImmutableSet.of(
          "ROLE_ADMIN", "AUTH_EXTERNAL_ACCOUNT_CONFIG", "AUTH_NAVIGATOR"))) {
      jamonWriter.write("\n        <span class=\"help-block\">\n          <small>");
      // The message takes four arguments in this order: the first accounts URL, its label, the
      // second accounts URL, its label. Writing it with NONE means any markup in the translated
      // text, such as links built from those URLs, reaches the page unchanged.
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.replication.addMoreCloudDestinations.help",
              CmfPath.getAWSExternalAccountsUrl(), I18n.t("label.externalAccounts.aws"),
              CmfPath.getADLSExternalAccountsUrl(), I18n.t("label.externalAccounts.azure")) ), jamonWriter);
      jamonWriter.write("</small><br/>\n          ");
      // This nested check adds the peers help line only for ROLE_ADMIN. Because ROLE_ADMIN is also
      // in the outer set, an admin sees both lines, while a user who holds only AUTH_NAVIGATOR
      // sees the cloud accounts line but not the peers line.
      if (CurrentUser.hasGlobalAuthority("ROLE_ADMIN")) {
        jamonWriter.write("\n          <small>");
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.replication.addPeers.help",
              CmfPath.getPeersLink()) ), jamonWriter);
        jamonWriter.write("</small>\n          ");
      }
      jamonWriter.write("\n        </span>\n        ");
    }
    jamonWriter.write("\n    </div>\n  </div>\n  <div class=\"control-group\">\n    <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.sourcePath") ), jamonWriter);
    // The source path input is read-only while editing, and its placeholder comes from the view
    // model. The hint area below starts with display:none and is revealed by the visible binding
    // once sourcePathHint has a value; the value is then compared as a string against required,
    // aws and adls to pick one message.
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <input type=\"text\" class=\"form-control input-xxlarge\" data-bind=\"\n        attr: { readonly: isEditing, placeholder: sourcePathPlaceholder },\n        valueUpdate: 'input',\n        value: schedule().args.sourcePath\" />\n      <small class=\"help-inline\" data-bind=\"visible: sourcePathHint\" style=\"display:none;\">\n        <!-- ko if: ko.unwrap(sourcePathHint) === 'required' -->\n        <span><i class=\"warn fa fa-warning\"></i> ");
    // The same fieldRequired text is reused for the destination path and the cloud root path
    // below, each time with an HTML-escaped warning next to a warning icon.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.replication.fieldRequired") ), jamonWriter);
    jamonWriter.write("</span>\n        <!-- /ko -->\n        <!-- ko if: ko.unwrap(sourcePathHint) === 'aws' -->\n        <span>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.replication.s3PathReminder") ), jamonWriter);
    jamonWriter.write("</span>\n        <!-- /ko -->\n        <!-- ko if: ko.unwrap(sourcePathHint) === 'adls' -->\n        <span>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.replication.adlsPathReminder") ), jamonWriter);
    jamonWriter.write("</span>\n        <!-- /ko -->\n\n      </small>\n    </div>\n  </div>\n\n  <div class=\"control-group\">\n    <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.destination") ), jamonWriter);
    // The destination select mirrors the source select: it is disabled while editing and bound to
    // schedule().destination, not to a field under args.
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <select class=\"form-control input-xlarge\" data-bind=\"\n        disable: isEditing,\n        options: availableDestinations,\n        optionsText: 'fullDisplayName',\n        value: schedule().destination\"></select>\n        ");
    // Same authority gate as above, but without the nested admin check, so only the cloud-accounts
    // line appears under the destination select.
    if (CurrentUser.hasAnyGlobalAuthority(ImmutableSet.of(
          "ROLE_ADMIN", "AUTH_EXTERNAL_ACCOUNT_CONFIG", "AUTH_NAVIGATOR"))) {
      jamonWriter.write("\n        <span class=\"help-block\">\n          <small>");
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.replication.addMoreCloudDestinations.help",
              CmfPath.getAWSExternalAccountsUrl(), I18n.t("label.externalAccounts.aws"),
              CmfPath.getADLSExternalAccountsUrl(), I18n.t("label.externalAccounts.azure")) ), jamonWriter);
      jamonWriter.write("</small><br/>\n        </span>\n        ");
    }
    jamonWriter.write("\n    </div>\n  </div>\n  <div class=\"control-group\">\n    <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.destinationPath") ), jamonWriter);
    // The destination path is bound to schedule().hdfsArguments.destinationPath. Its scheme
    // warning uses safeHTML, so the view model supplies the warning's markup, while the hint area
    // uses the same required/aws/adls comparison as the source path but with bucket and account
    // reminders.
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <input type=\"text\" class=\"form-control input-xxlarge\" data-bind=\"\n        attr: { placeholder: destinationPathPlaceholder },\n        valueUpdate: 'input',\n        value: schedule().hdfsArguments.destinationPath\" />\n      <small class=\"help-inline\" data-bind=\"visible: warnWrongAzureOrAwsUriScheme\">\n        <i class=\"warn fa fa-warning\"></i> <span data-bind=\"safeHTML: warnWrongAzureOrAwsUriScheme\"></span><br/>\n      </small>\n      <small class=\"help-inline\" data-bind=\"visible: destinationPathHint\" style=\"display:none;\">\n        <!-- ko if: ko.unwrap(destinationPathHint) === 'required' -->\n        <span><i class=\"warn fa fa-warning\"></i> ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.replication.fieldRequired") ), jamonWriter);
    jamonWriter.write("</span>\n        <!-- /ko -->\n        <!-- ko if: ko.unwrap(destinationPathHint) === 'aws' -->\n        <span>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.replication.s3BucketReminder") ), jamonWriter);
    jamonWriter.write("</span>\n        <!-- /ko -->\n        <!-- ko if: ko.unwrap(destinationPathHint) === 'adls' -->\n        <span>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.replication.adlsAccountReminder") ), jamonWriter);
    // A separate help block appears only when destinationPathHint equals adls; its message is
    // written with NONE, so its markup is emitted unescaped.
    jamonWriter.write("</span>\n        <!-- /ko -->\n      </small>\n      <span class=\"help-block\">\n        <!-- ko if: ko.unwrap(destinationPathHint) === 'adls' -->\n        <small>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.replication.addAdlsDestinationPath.help") ), jamonWriter);
    // The Hive targets template adds cloud backup and restore handling, a choice between HDFS and
    // cloud destination, permission import options, table filters and a replication option that
    // only applies to cloud runs.
    jamonWriter.write("</small><br/>\n        <!-- /ko -->\n      </span>\n    </div>\n  </div>\n</script>\n\n\n<script id=\"replication-targets-HIVE\" type=\"text/html\">\n\n  <div class=\"control-group\">\n    <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.source") ), jamonWriter);
    // The Hive source select follows the same pattern as the HDFS one, including being disabled
    // while editing.
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <select class=\"form-control input-xlarge\" data-bind=\"\n      disable: isEditing,\n      options: availableSources,\n      optionsText: 'fullDisplayName',\n      value: schedule().args.sourceService\"></select>\n      ");
    if (CurrentUser.hasAnyGlobalAuthority(ImmutableSet.of(
          "ROLE_ADMIN", "AUTH_EXTERNAL_ACCOUNT_CONFIG", "AUTH_NAVIGATOR"))) {
      jamonWriter.write("\n        <span class=\"help-block\">\n          <small>");
      // Under the Hive source the gated help uses the addMoreCloudSources message key, not the
      // destinations key written under the HDFS source select, but it takes the same four
      // arguments in the same order.
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.replication.addMoreCloudSources.help",
              CmfPath.getAWSExternalAccountsUrl(), I18n.t("label.externalAccounts.aws"),
              CmfPath.getADLSExternalAccountsUrl(), I18n.t("label.externalAccounts.azure")) ), jamonWriter);
      jamonWriter.write("</small><br/>\n        </span>\n      ");
    }
    jamonWriter.write("\n    </div>\n  </div>\n\n  <div class=\"control-group\">\n    <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.destination") ), jamonWriter);
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <select class=\"form-control input-xlarge\" data-bind=\"\n      disable: isEditing,\n      options: availableDestinations,\n      optionsText: 'fullDisplayName',\n      value: schedule().destination\"></select>\n      ");
    if (CurrentUser.hasAnyGlobalAuthority(ImmutableSet.of(
          "ROLE_ADMIN", "AUTH_EXTERNAL_ACCOUNT_CONFIG", "AUTH_NAVIGATOR"))) {
      jamonWriter.write("\n        <span class=\"help-block\">\n          <small>");
      // The Hive destination select carries the cloud-destinations help behind the same
      // three-authority gate.
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.replication.addMoreCloudDestinations.help",
              CmfPath.getAWSExternalAccountsUrl(), I18n.t("label.externalAccounts.aws"),
              CmfPath.getADLSExternalAccountsUrl(), I18n.t("label.externalAccounts.azure")) ), jamonWriter);
      jamonWriter.write("</small><br/>\n        </span>\n      ");
    }
    // The HDFS-or-cloud radio pair appears only when the schedule is neither a cloud backup nor a
    // cloud restore and availableDestinationCloudAccounts has at least one entry. Both radios
    // share a name and bind checked to useCloudDestinationForHiveReplication, so selecting one
    // writes its value constant into that observable. With zero cloud accounts the pair is not
    // rendered at all.
    jamonWriter.write("\n\n    <!-- ko if: !schedule().isCloudBackup() && !schedule().isCloudRestore() && availableDestinationCloudAccounts().length > 0 -->\n    <label class=\"radio-inline\">\n      <input type=\"radio\" name=\"useCloudDestinationForHiveReplication\" data-bind=\"disable: isEditing, attr: { value: USE_HDFS_DESTINATION_FOR_HIVE_REPLICATION }, checked: useCloudDestinationForHiveReplication\" />\n      <span data-bind=\"i18n: 'ui.replication.useHDFSDestinationForHiveReplication.help'\"></span>\n    </label>\n\n    <label class=\"radio-inline\">\n      <input type=\"radio\" name=\"useCloudDestinationForHiveReplication\" data-bind=\"disable: isEditing, attr: { value: USE_CLOUD_DESTINATION_FOR_HIVE_REPLICATION }, checked: useCloudDestinationForHiveReplication\" />\n      <span data-bind=\"i18n: 'ui.replication.useCloudDestinationForHiveReplication.help'\"></span>\n    </label>\n    <!-- /ko -->\n    </div>\n  </div>\n\n  <div class=\"control-group\" data-bind=\"visible: schedule().isCloudBackup() || schedule().isCloudRestore()\">\n    <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.cloudRootPath") ), jamonWriter);
    // The cloud root path group is visible for a cloud backup or a cloud restore. The
    // (hiveArguments || {}) fallback keeps the textInput binding from dereferencing a missing
    // hiveArguments, and the required warning shows while cloudRootPath() is empty.
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <input class=\"form-control input-xxlarge\" type=\"text\" data-bind=\"attr: {placeholder: cloudPathPlaceholder}, textInput: (schedule().hiveArguments || {}).cloudRootPath\" />\n      <small class=\"help-inline\" data-bind=\"visible: !(schedule().hiveArguments || {}).cloudRootPath()\" style=\"display:none;\">\n        <span><i class=\"warn fa fa-warning\"></i> ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.replication.fieldRequired") ), jamonWriter);
    // This whole section is skipped for cloud backups. The cloud-destination fields follow
    // isCloudDestinationForHiveReplication, the HDFS path field follows
    // isHDFSDestinationForHiveReplication, and both write to
    // hiveArguments.hdfsArguments.destinationPath. The permission radios here appear only when the
    // schedule is neither backup nor restore, while the ones further down appear only when one of
    // the two holds. All of them share the name sentryMigrationOption and bind to includeSentry.
    jamonWriter.write("</span>\n      </small>\n    </div>\n  </div>\n\n  <!-- ko if: !schedule().isCloudBackup() -->\n    <!-- ko if: isCloudDestinationForHiveReplication -->\n      <!-- ko if: !schedule().isCloudRestore() && availableDestinationCloudAccounts().length > 0 -->\n      <div class=\"control-group clearfix\" data-bind=\"visible: useCloudDestinationForHiveReplication\">\n        <label class=\"control-label\" data-bind=\"i18n: 'ui.replication.destinationCloudAccount'\"></label>\n        <div class=\"controls\">\n          <select class=\"form-control inlineBlock input-xxlarge\" data-bind=\"options: availableDestinationCloudAccounts,\n          disable: isEditing,\n          optionsText: 'fullDisplayName',\n          optionsValue: 'serviceName',\n          value: schedule().hiveArguments.hdfsArguments.destinationCloudAccount\"></select>\n          <a class=\"clickable\" data-bind=\"popover: { content: i18n.t('ui.replication.destinationCloudAccount.help')}\">\n            <i aria-hidden=\"true\" class=\"fa fa-question-circle\"></i>\n          </a>\n        </div>\n      </div>\n      <!-- /ko -->\n\n\n      <div class=\"control-group clearfix\">\n        <label class=\"control-label\" data-bind=\"i18n: 'ui.replication.destinationCloudPath'\"></label>\n        <div class=\"controls\">\n          <input type=\"text\" class=\"form-control inlineBlock input-xxlarge\" data-bind=\"value: schedule().hiveArguments.hdfsArguments.destinationPath, attr: {placeholder: destinationCloudAccountPlaceholder}\" />\n          <a class=\"clickable\" data-bind=\"popover: { content: i18n.t('ui.replication.destinationCloudPath.help')}\">\n            <i aria-hidden=\"true\" class=\"fa fa-question-circle\"></i>\n          </a>\n        </div>\n      </div>\n    <!-- /ko -->\n\n    <!-- ko if: isHDFSDestinationForHiveReplication -->\n    <div class=\"control-group clearfix\">\n      <label class=\"control-label\" data-bind=\"i18n: 'ui.replication.hdfsDestinationPath'\"></label>\n      <div class=\"controls\">\n        <input type=\"text\" class=\"form-control inlineBlock input-xxlarge\" data-bind=\"value: schedule().hiveArguments.hdfsArguments.destinationPath, i18n: { key: 'ui.replication.hdfsDestinationPath.placeholder', attributeName: 'placeholder' }\" />\n        <a class=\"clickable\" data-bind=\"popover: { content: i18n.t('ui.replication.hdfsDestinationPath.help')}\">\n          <i aria-hidden=\"true\" class=\"fa fa-question-circle\"></i>\n        </a>\n      </div>\n    </div>\n    <!-- /ko -->    \n    <!-- ko if: schedule() && !schedule().isCloudRestore() -->\n      <label class=\"control-label\" data-bind=\"i18n: 'ui.replication.import.permissions'\"></label>\n        <div class=\"controls\">\n          <div class=\"radio\">\n            <label>\n              <input type=\"radio\" name=\"sentryMigrationOption\" data-bind=\"attr: { value: sentryPermission.NO }, checked: includeSentry\"/>\n              <span data-bind=\"i18n: 'ui.replication.import.skipSentryPermissions'\"></span>\n            </label>\n          </div>\n          <div class=\"radio\">\n            <label>\n              <input type=\"radio\" name=\"sentryMigrationOption\" data-bind=\"attr: { value: sentryPermission.OBJECTS_AND_URLS }, checked: includeSentry\"/>\n              <span data-bind=\"i18n: 'ui.replication.import.objectAndUrlPermissions'\"></span>\n            </label>\n          </div>\n          <div class=\"radio\">\n            <label>\n              <input type=\"radio\" name=\"sentryMigrationOption\" data-bind=\"attr: { value: sentryPermission.OBJECTS_ONLY }, checked: includeSentry\"/>\n              <span data-bind=\"i18n: 'ui.replication.import.objectPermissionsOnly'\"></span>\n            </label>\n          </div>\n        </div>\n    <!-- /ko -->    \n  <!-- /ko -->\n\n  <div class=\"control-group\">\n    <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.databases") ), jamonWriter);
    // The Replicate all databases checkbox is shown while tableFilters is missing or empty, and
    // clicking anywhere in it calls addTableFilter. Once a filter exists the checkbox hides and
    // the filter list becomes visible, so "all databases" is represented by an empty filter list
    // rather than a stored flag.
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <div class=\"checkbox\" data-bind=\"visible: !schedule().hiveArguments.tableFilters() || !schedule().hiveArguments.tableFilters().length, click: addTableFilter\">\n        <label>\n          <input type=\"checkbox\" checked />\n          ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replicateAllDatabases") ), jamonWriter);
    // The list repeats one row per entry in tableFilters; inside foreach the database and
    // tableName bindings resolve against the current filter entry.
    jamonWriter.write("\n        </label>\n      </div>\n      <ul class=\"list-unstyled unstyled list-input cui-add-remove-list\" data-bind=\"visible: schedule().hiveArguments.tableFilters() && schedule().hiveArguments.tableFilters().length, foreach: schedule().hiveArguments.tableFilters\">\n        <li class=\"input-row form-inline\">\n          <input class=\"form-control input-large\" type=\"text\"\n            data-bind=\"value: database\" placeholder=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.databaseName") ), jamonWriter);
    jamonWriter.write("\" />\n          <input class=\"form-control input-xlarge\" type=\"text\"\n            data-bind=\"value: tableName\" placeholder=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.tableNameOrRegEx") ), jamonWriter);
    // The row controls call removeTableFilter and addTableFilter through $parent, because inside
    // foreach the binding context is the filter entry rather than the dialog view model. After
    // that comes the cloud-only block, whose permission radios differ by mode: a cloud backup
    // offers YES or NO, a cloud restore offers NO, objects and URLs, or objects only.
    jamonWriter.write("\" />\n          <div class=\"add-remove-controls inlineBlock\">\n            <a href=\"#\" data-bind=\"click: $parent.removeTableFilter\"><i class=\"fa fa-minus-square-o\"></i></a>\n            <a href=\"#\" data-bind=\"click: $parent.addTableFilter\"><i class=\"fa fa-plus-square-o\"></i></a>\n          </div>\n        </li>\n      </ul>\n    </div>\n  </div>\n\n  <!-- ko if: schedule().isCloudBackup() || schedule().isCloudRestore() -->\n  <div class=\"control-group\">\n    <!-- ko if: schedule() -->\n      <!-- ko if: schedule().isCloudBackup() -->\n        <label class=\"control-label\" data-bind=\"i18n: 'ui.replication.sentryMigration'\"></label>\n        <div class=\"controls\">\n          <div class=\"radio\">\n            <label>\n              <input type=\"radio\" name=\"sentryMigrationOption\" data-bind=\"attr: { value: sentryPermission.YES }, checked: includeSentry\"/>\n              <span data-bind=\"i18n: 'ui.replication.sentryMigrationOn'\"></span>\n            </label>\n          </div>\n          <div class=\"radio\">\n            <label>\n              <input type=\"radio\" name=\"sentryMigrationOption\" data-bind=\"attr: { value: sentryPermission.NO }, checked: includeSentry\"/>\n              <span data-bind=\"i18n: 'ui.replication.sentryMigrationOff'\"></span>\n            </label>\n          </div>\n        </div>\n      <!-- /ko -->\n\n      <!-- ko if: schedule().isCloudRestore() -->\n        <label class=\"control-label\" data-bind=\"i18n: 'ui.replication.import.permissions'\"></label>\n        <div class=\"controls\">\n          <div class=\"radio\">\n            <label>\n              <input type=\"radio\" name=\"sentryMigrationOption\" data-bind=\"attr: { value: sentryPermission.NO }, checked: includeSentry\"/>\n              <span data-bind=\"i18n: 'ui.replication.import.skipSentryPermissions'\"></span>\n            </label>\n          </div>\n          <div class=\"radio\">\n            <label>\n              <input type=\"radio\" name=\"sentryMigrationOption\" data-bind=\"attr: { value: sentryPermission.OBJECTS_AND_URLS }, checked: includeSentry\"/>\n              <span data-bind=\"i18n: 'ui.replication.import.objectAndUrlPermissions'\"></span>\n            </label>\n          </div>\n          <div class=\"radio\">\n            <label>\n              <input type=\"radio\" name=\"sentryMigrationOption\" data-bind=\"attr: { value: sentryPermission.OBJECTS_ONLY }, checked: includeSentry\"/>\n              <span data-bind=\"i18n: 'ui.replication.import.objectPermissionsOnly'\"></span>\n            </label>\n          </div>\n        </div>\n      <!-- /ko -->\n    <!-- /ko -->\n\n    <label class=\"control-label\">");
    // Replication option radios share the name replicationOption and bind to
    // hiveArguments.replicationOption. KEEP_DATA_IN_CLOUD is offered only on restore, and one help
    // paragraph is shown by comparing the current value with each option string, so a value
    // outside the three shows no help.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.hiveS3.replicationOption") ), jamonWriter);
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <div class=\"radio\">\n        <label>\n          <input type=\"radio\" name=\"replicationOption\" data-bind=\"checked: schedule().hiveArguments.replicationOption\" value=\"METADATA_AND_DATA\" />\n          ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.hiveS3.metadataAndData") ), jamonWriter);
    jamonWriter.write("\n        </label>\n      </div>\n      <div class=\"radio\">\n        <label>\n          <input type=\"radio\" name=\"replicationOption\" data-bind=\"checked: schedule().hiveArguments.replicationOption\" value=\"METADATA_ONLY\" />\n          ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.hiveS3.metadataOnly") ), jamonWriter);
    jamonWriter.write("\n        </label>\n      </div>\n      <!-- ko if: schedule().isCloudRestore() -->\n      <div class=\"radio\">\n        <label>\n          <input type=\"radio\" name=\"replicationOption\" data-bind=\"checked: schedule().hiveArguments.replicationOption\" value=\"KEEP_DATA_IN_CLOUD\" />\n          ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.hiveS3.keepDataInCloud") ), jamonWriter);
    jamonWriter.write("\n        </label>\n      </div>\n      <!-- /ko -->\n      <!-- ko if: schedule().hiveArguments.replicationOption() === 'METADATA_AND_DATA' -->\n        <p class=\"help-block\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.replication.replicationOption.metaDataAndData") ), jamonWriter);
    jamonWriter.write("</p>\n      <!-- /ko -->\n      <!-- ko if: schedule().hiveArguments.replicationOption() === 'METADATA_ONLY' -->\n        <p class=\"help-block\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.replication.replicationOption.metaDataOnly") ), jamonWriter);
    jamonWriter.write("</p>\n      <!-- /ko -->\n      <!-- ko if: schedule().hiveArguments.replicationOption() === 'KEEP_DATA_IN_CLOUD' -->\n        <p class=\"help-block\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.replication.replicationOption.keepDataInTheCloud") ), jamonWriter);
    // The general options template marks the run-as group with the error class whenever
    // checkUsername holds a value, and later shows that same value as the message via safeHTML.
    jamonWriter.write("</p>\n      <!-- /ko -->\n    </div>\n  </div>\n  <!-- /ko -->\n\n</script>\n\n\n<script id=\"additional-general-options\" type=\"text/html\">\n  <div class=\"control-group\" data-bind=\"css: {error: schedule().checkUsername}\">\n    <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.runAs") ), jamonWriter);
    // textInput updates userName on every keystroke, under effectiveHdfsArguments rather than
    // args, so the same field serves both HDFS and Hive schedules.
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <input class=\"form-control input-medium\" type=\"text\" data-bind=\"textInput: schedule().effectiveHdfsArguments.userName\" placeholder=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.runAsPlaceholder") ), jamonWriter);
    // The preserve-permissions warning is also rendered via safeHTML. The source user group that
    // follows exists only when hasSourceUser is truthy and mirrors the run-as error handling with
    // checkSourceUser.
    jamonWriter.write("\"/>\n      <small class=\"help-inline\" data-bind=\"visible: warnPreservePermissionsText\">\n        <i class=\"warn fa fa-warning\"></i> <span data-bind=\"safeHTML: warnPreservePermissionsText\"></span>\n      </small>\n      <br data-bind=\"visible: schedule().checkUsername\"/>\n      <small class=\"help-inline\" data-bind=\"visible: schedule().checkUsername, safeHTML: schedule().checkUsername\" ></small>\n    </div>\n  </div>\n  <!-- ko if: hasSourceUser -->\n  <div class=\"control-group\" data-bind=\"css: {error: schedule().checkSourceUser}\">\n    <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.sourceUser") ), jamonWriter);
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <input class=\"form-control input-medium\" type=\"text\" data-bind=\"textInput: schedule().effectiveHdfsArguments.sourceUser\" placeholder=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.sourceUserPlaceholder") ), jamonWriter);
    // The timing template offers three periodicity values; the start time and interval groups
    // below are shown or hidden by comparing periodicity() with these literal strings.
    jamonWriter.write("\"/>\n      <small class=\"help-inline\" data-bind=\"visible: schedule().checkSourceUser, safeHTML: schedule().checkSourceUser\" ></small>\n    </div>\n  </div>\n  <!-- /ko -->\n</script>\n\n\n<script id=\"schedule-timing-options\" type=\"text/html\">\n\n  <div class=\"control-group\">\n    <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.schedule") ), jamonWriter);
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <select class=\"form-control input-medium\" required data-bind=\"value: schedule().periodicity\">\n        <option value=\"IMMEDIATE\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.schedule.immediate") ), jamonWriter);
    jamonWriter.write("</option>\n        <option value=\"ONCE\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.schedule.once") ), jamonWriter);
    jamonWriter.write("</option>\n        <option value=\"RECURRING\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.schedule.recurring") ), jamonWriter);
    // The start time is hidden only for IMMEDIATE, so ONCE and RECURRING both show it; the picker
    // writes schedule().startTime and formattedDate displays it.
    jamonWriter.write("</option>\n      </select>\n    </div>\n  </div>\n\n  <div class=\"control-group\" data-bind=\"visible: schedule().periodicity() !== 'IMMEDIATE'\">\n    <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.startTime") ), jamonWriter);
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <span class=\"date-time-picker-output form-control-static\" data-bind=\"formattedDate: schedule().startTime, datetimepicker: { value: schedule().startTime }\"></span>\n      <span>");
    // Next to the picker the server writes Humanize.getTimezoneDisplayName() once at render time,
    // so the label reflects the zone known to the server when the dialog was produced, not a
    // client setting.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( Humanize.getTimezoneDisplayName() ), jamonWriter);
    // The interval group is visible only for RECURRING, and the number input is also disabled
    // otherwise; min="1" asks the browser for a value of at least one, for example 6 with unit
    // HOUR for every six hours.
    jamonWriter.write("</span>\n    </div>\n  </div>\n\n  <div class=\"control-group\" data-bind=\"visible: schedule().periodicity() === 'RECURRING'\">\n    <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.interval") ), jamonWriter);
    // Interval unit values run from MINUTE to YEAR and are written as fixed option values; only
    // their labels are translated.
    jamonWriter.write("</label>\n    <div class=\"controls form-inline\">\n      <input type=\"number\" class=\"form-control input-small\" min=\"1\" data-bind=\"value: schedule().interval, disable: schedule().periodicity() !== 'RECURRING'\"/>\n      <select class=\"form-control input-small\" data-bind=\"value: schedule().intervalUnit\">\n        <option value=\"MINUTE\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.unit.minutes") ), jamonWriter);
    jamonWriter.write("</option>\n        <option value=\"HOUR\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.unit.hours") ), jamonWriter);
    jamonWriter.write("</option>\n        <option value=\"DAY\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.unit.days") ), jamonWriter);
    jamonWriter.write("</option>\n        <option value=\"WEEK\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.unit.weeks") ), jamonWriter);
    jamonWriter.write("</option>\n        <option value=\"MONTH\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.unit.months") ), jamonWriter);
    jamonWriter.write("</option>\n        <option value=\"YEAR\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.unit.years") ), jamonWriter);
    // The exclusion filters template takes its help text into a title attribute, hence STRICT_HTML
    // there.
    jamonWriter.write("</option>\n      </select>\n    </div>\n  </div>\n</script>\n\n\n<script id=\"hdfs-exclusion-filters\" type=\"text/html\">\n\n  <div class=\"control-group\">\n    <label class=\"control-label\">\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.regexPathExclusions") ), jamonWriter);
    jamonWriter.write("\n        <span class=\"showTooltip\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.replication.regexPathExclusions.help") ), jamonWriter);
    // with: schedule rebinds the context, so the bindings below refer to effectiveHdfsArguments
    // directly. When the filter list is empty, an add link inserts an empty string through
    // insertAfter, which in turn reveals the list with one blank row.
    jamonWriter.write("\">\n            <i aria-hidden=\"true\" class=\"fa fa-info-circle\"></i></span>\n    </label>\n    <div class=\"controls\" data-bind=\"with: schedule\">\n      <!-- ko if: effectiveHdfsArguments._exclusionFilters().length === 0 -->\n        <a class=\"btn btn-link\" href=\"#\" data-bind=\"click: function() { effectiveHdfsArguments._exclusionFilters.insertAfter(''); }\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.addExclusion") ), jamonWriter);
    // Each row binds value: value on the list item and uses $parent to reach removeItem and
    // insertAfter on the list itself. The Hive advanced template then starts: its replication
    // options are skipped for cloud backups, and within them Replicate HDFS files is skipped for
    // cloud restores.
    jamonWriter.write("</a>\n      <!-- /ko -->\n\n      <ul class=\"list-unstyled unstyled cui-add-remove-list\" data-bind=\"foreach: effectiveHdfsArguments._exclusionFilters\">\n          <li class=\"input-row form-inline\">\n              <input type=\"text\" class=\"form-control input-large\" data-bind=\"value: value\"/>\n              <div class=\"add-remove-controls inlineBlock\">\n                <a href=\"#\" data-bind=\"click: $parent.effectiveHdfsArguments._exclusionFilters.removeItem\"><i class=\"fa fa-minus-square-o\"></i></a>\n                <a href=\"#\" data-bind=\"click: $parent.effectiveHdfsArguments._exclusionFilters.insertAfter\"><i class=\"fa fa-plus-square-o\"></i></a>\n              </div>\n          </li>\n      </ul>\n    </div>\n  </div>\n</script>\n\n\n<script id=\"hive-advanced-options\" type=\"text/html\">\n  <!-- ko if: !schedule().isCloudBackup() -->\n  <div class=\"control-group\">\n    <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.hiveReplication") ), jamonWriter);
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <!-- ko if: !schedule().isCloudRestore() -->\n      <div class=\"checkbox\">\n      <label>\n        <input type=\"checkbox\" data-bind=\"checked: schedule().hiveArguments.replicateData\" />\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replicateHdfsFiles") ), jamonWriter);
    jamonWriter.write("\n      </label>\n      </div>\n      <!-- /ko -->\n      <div class=\"checkbox\">\n      <label>\n        <input type=\"checkbox\" data-bind=\"checked: schedule().hiveArguments.force\" />\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.forceOverwrite") ), jamonWriter);
    // The Impala metadata group exists only when canEditReplicateImpalaMetadata is truthy.
    jamonWriter.write("\n      </label>\n      </div>\n    </div>\n  </div>\n  <!-- /ko -->\n\n  <!-- ko if: canEditReplicateImpalaMetadata -->\n  <div class=\"control-group\">\n    <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replicateImpalaMetadata") ), jamonWriter);
    // The select binds a three-state value: null for auto, false for no, true for yes.
    // optionsValue: 'value' stores the raw value, and the translated labels are placed inside
    // single-quoted string literals within the data-bind attribute.
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <select class=\"form-control input-medium\" data-bind=\"\n        options: [\n          { 'value': null,  'text': '");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.auto") ), jamonWriter);
    jamonWriter.write("' },\n          { 'value': false, 'text': '");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.no") ), jamonWriter);
    jamonWriter.write("' },\n          { 'value': true,  'text': '");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.yes") ), jamonWriter);
    // The help text is shown only when replicateImpalaMetadata() is exactly null, that is while
    // auto is selected; choosing no (false) hides it.
    jamonWriter.write("' }\n        ],\n        optionsText: 'text',\n        optionsValue: 'value',\n        value: schedule().hiveArguments.replicateImpalaMetadata\"></select>\n      <span class=\"help-block\">\n        <small data-bind=\"visible: schedule().hiveArguments.replicateImpalaMetadata() === null\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.replication.replicateImpalaMetadata.help") ), jamonWriter);
    // The invalidate checkbox appears only when canInvalidateImpalaMetadata is truthy, and its
    // help line appears only once the checkbox is ticked.
    jamonWriter.write("</small>\n      </span>\n    </div>\n  </div>\n  <!-- /ko -->\n\n  <!-- ko if: canInvalidateImpalaMetadata -->\n  <div class=\"control-group\">\n    <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.impalaMetaData") ), jamonWriter);
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <div class=\"checkbox\">\n        <label>\n        <input type=\"checkbox\" data-bind=\"checked: schedule().hiveArguments.runInvalidateMetadata\" />\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.invalidateImpalaMetadata") ), jamonWriter);
    jamonWriter.write("\n        </label>\n      </div>\n      <span class=\"help-block\" data-bind=\"visible: schedule().hiveArguments.runInvalidateMetadata\">\n        <small>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.replication.invalidateImpalaMetadata.help") ), jamonWriter);
    // The export directory input shows the translated default label as its placeholder, so an
    // empty field presents as the default location.
    jamonWriter.write("</small>\n      </span>\n    </div>\n  </div>\n  <!-- /ko -->\n\n  <div class=\"control-group\">\n    <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.metadataFileDir") ), jamonWriter);
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <input type=\"text\" class=\"form-control input-xlarge\"\n      data-bind=\"value: schedule().hiveArguments.exportDir\" placeholder=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.default") ), jamonWriter);
    jamonWriter.write("\" />\n      <span class=\"help-block\">\n        <small>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.replication.metadataFileDir.help") ), jamonWriter);
    // The thread count field appears only when hasMultithreadedSupport is truthy; it is a plain
    // text input, so the view model receives whatever string is typed.
    jamonWriter.write("</small>\n      </span>\n    </div>\n  </div>\n\n  <!-- ko if: hasMultithreadedSupport -->\n  <div class=\"control-group\">\n    <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.numThreads") ), jamonWriter);
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <input type=\"text\" class=\"form-control input-xlarge\"\n      data-bind=\"value: schedule().hiveArguments.numThreads\" />\n      <span class=\"help-block\">\n        <small>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.replication.numThreads.help") ), jamonWriter);
    // The resource usage template is shared by both replication types and binds everything under
    // effectiveHdfsArguments.
    jamonWriter.write("</small>\n      </span>\n    </div>\n  </div>\n  <!-- /ko -->\n\n  <!-- /ko -->\n</script>\n\n\n<script id=\"replication-resource-usage-options\" type=\"text/html\">\n\n  <div class=\"control-group\">\n      <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.schedulerPool") ), jamonWriter);
    jamonWriter.write("</label>\n      <div class=\"controls\">\n          <input class=\"form-control input-medium\" type=\"text\" data-bind=\"value: schedule().effectiveHdfsArguments.schedulerPoolName\" />\n      </div>\n  </div>\n\n  <div class=\"control-group\">\n      <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.maxMapreduceSlots") ), jamonWriter);
    // Map count and bandwidth inputs are number fields with min="1"; bandwidth is labelled as
    // megabytes per mapper per second, so 100 means 100 for each map task.
    jamonWriter.write("</label>\n      <div class=\"controls\">\n          <input type=\"number\" class=\"form-control input-small\" min=\"1\" data-bind=\"value: schedule().effectiveHdfsArguments.numMaps\" />\n      </div>\n  </div>\n\n  <div class=\"control-group\">\n      <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.maximumBandwidth") ), jamonWriter);
    jamonWriter.write("</label>\n      <div class=\"controls form-inline\">\n          <input type=\"number\" class=\"form-control input-small\" min=\"1\" data-bind=\"value: schedule().effectiveHdfsArguments.bandwidthPerMap\" />\n          <span class=\"help-inline\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.megabytesPerMapperPerSecond") ), jamonWriter);
    jamonWriter.write("</span>\n      </div>\n  </div>\n\n  <div class=\"control-group\">\n    <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.replicationStrategy") ), jamonWriter);
    // The strategy radio values come from ApiHdfsReplicationArguments.ReplicationStrategy names,
    // so the values sent back match the API enum constants exactly, and renaming a constant
    // changes the submitted value.
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <div class=\"radio\">\n        <label>\n          <input type=\"radio\" data-bind=\"checked: schedule().effectiveHdfsArguments.replicationStrategy\" value=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( ApiHdfsReplicationArguments.ReplicationStrategy.DYNAMIC.name() ), jamonWriter);
    jamonWriter.write("\" />\n          ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.replicationStrategy.dynamic") ), jamonWriter);
    jamonWriter.write("\n        </label>\n      </div>\n      <div class=\"radio\">\n        <label>\n          <input type=\"radio\" data-bind=\"checked: schedule().effectiveHdfsArguments.replicationStrategy\" value=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( ApiHdfsReplicationArguments.ReplicationStrategy.STATIC.name() ), jamonWriter);
    jamonWriter.write("\" />\n          ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.replicationStrategy.static") ), jamonWriter);
    // The advanced template is shared by both types and holds the service, log path, description,
    // error handling, preserve, delete policy and alert settings.
    jamonWriter.write("\n        </label>\n      </div>\n      <p class=\"help-block\" data-bind=\"text: replicationStrategyHelpMessage\"></p>\n    </div>\n  </div>\n</script>\n\n\n<script id=\"replication-advanced-options\" type=\"text/html\">\n\n  <div class=\"control-group\">\n    <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.mapreduceService") ), jamonWriter);
    // The service select stores serviceName through optionsValue, not the whole object, into
    // mapreduceServiceName.
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <select class=\"form-control input-xlarge\" data-bind=\"options: availableMapReduceServices, optionsText: 'fullDisplayName', optionsValue: 'serviceName', value: schedule().effectiveHdfsArguments.mapreduceServiceName\"></select>\n    </div>\n  </div>\n\n  <div class=\"control-group\">\n    <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.logPath") ), jamonWriter);
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <input class=\"form-control input-xlarge\" type=\"text\" data-bind=\"value: schedule().effectiveHdfsArguments.logPath\" placeholder=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.logPathPlaceholder") ), jamonWriter);
    jamonWriter.write("\"/>\n    </div>\n  </div>\n\n  <div class=\"control-group\">\n    <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.description") ), jamonWriter);
    // The description uses textInput and a maxlength of 250, so the browser limits the text as it
    // is typed.
    jamonWriter.write("</label>\n    <div class=\"controls\">\n        <textarea rows=\"3\" class=\"form-control input-xlarge\" maxlength=\"250\" data-bind=\"textInput: schedule().description\"></textarea>\n    </div>\n  </div>\n\n  <div class=\"control-group\">\n    <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.errorHandling") ), jamonWriter);
    // The checkbox labels carry tooltips in title attributes, which is why their texts go through
    // STRICT_HTML while the visible label texts use HTML.
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <div class=\"checkbox\">\n        <label title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.skipChecksumChecks.tooltip") ), jamonWriter);
    jamonWriter.write("\">\n        <input type=\"checkbox\" data-bind=\"checked: schedule().effectiveHdfsArguments.skipChecksumChecks\" />\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.skipChecksumChecks") ), jamonWriter);
    jamonWriter.write("\n        </label>\n      </div>\n      <div class=\"checkbox\">\n        <label title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.skipListingChecksumChecks.tooltip") ), jamonWriter);
    jamonWriter.write("\">\n        <input type=\"checkbox\" data-bind=\"checked: schedule().effectiveHdfsArguments.skipListingChecksumChecks\" />\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.skipListingChecksumChecks") ), jamonWriter);
    jamonWriter.write("\n        </label>\n      </div>\n      <div class=\"checkbox\">\n        <label>\n        <input type=\"checkbox\" data-bind=\"checked: schedule().effectiveHdfsArguments.abortOnError\" />\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.abortOnError") ), jamonWriter);
    // The snapshot diff failure option is rendered only when hasRaiseSnapshotDiffFailures is
    // truthy.
    jamonWriter.write("\n        </label>\n      </div>\n      <!-- ko if: hasRaiseSnapshotDiffFailures -->\n      <div class=\"checkbox\">\n        <label title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.raiseSnapshotDiffFailures.tooltip") ), jamonWriter);
    jamonWriter.write("\">\n        <input type=\"checkbox\" data-bind=\"checked: schedule().effectiveHdfsArguments.raiseSnapshotDiffFailures\" />\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.raiseSnapshotDiffFailures") ), jamonWriter);
    jamonWriter.write("\n        </label>\n      </div>\n      <!-- /ko -->\n    </div>\n  </div>\n\n  <div class=\"control-group\">\n    <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.preserve") ), jamonWriter);
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <div class=\"checkbox\">\n        <label>\n        <input type=\"checkbox\" data-bind=\"checked: schedule().effectiveHdfsArguments.preserveBlockSize\" />\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.blockSize") ), jamonWriter);
    jamonWriter.write("\n        </label>\n      </div>\n      <div class=\"checkbox\">\n        <label>\n        <input type=\"checkbox\" data-bind=\"checked: schedule().effectiveHdfsArguments.preserveReplicationCount\" />\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.replicaCount") ), jamonWriter);
    jamonWriter.write("\n        </label>\n      </div>\n      <div class=\"checkbox\">\n        <label>\n        <input type=\"checkbox\" data-bind=\"checked: schedule().effectiveHdfsArguments.preservePermissions\" />\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.permissions") ), jamonWriter);
    // The xattrs preserve option is rendered only when canEditPreserveXAttrs is truthy; the other
    // three preserve boxes are shown unconditionally.
    jamonWriter.write("\n        </label>\n      </div>\n      <!-- ko if: canEditPreserveXAttrs -->\n      <div class=\"checkbox\">\n        <label>\n        <input type=\"checkbox\" data-bind=\"checked: schedule().effectiveHdfsArguments.preserveXAttrs\" />\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.xattrs") ), jamonWriter);
    jamonWriter.write("\n        </label>\n      </div>\n      <!-- /ko -->\n    </div>\n  </div>\n\n  <div class=\"control-group\">\n    <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.deletePolicy") ), jamonWriter);
    // Delete policy values are the literal strings keep, trash and permanentDelete. The trash
    // choice is not offered for cloud backups, and the warning paragraph appears only when the
    // value equals permanentDelete.
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <div class=\"radio\">\n        <label>\n          <input type=\"radio\" data-bind=\"checked: schedule().effectiveHdfsArguments.deletePolicy\" value=\"keep\" />\n          ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.deletePolicyKeep") ), jamonWriter);
    jamonWriter.write("\n        </label>\n      </div>\n      <!-- ko if: !schedule().isCloudBackup() -->\n      <div class=\"radio\">\n        <label>\n          <input type=\"radio\" data-bind=\"checked: schedule().effectiveHdfsArguments.deletePolicy\" value=\"trash\" />\n          ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.deletePolicyTrash") ), jamonWriter);
    jamonWriter.write("\n        </label>\n      </div>\n      <!-- /ko -->\n      <div class=\"radio\">\n        <label>\n          <input type=\"radio\" data-bind=\"checked: schedule().effectiveHdfsArguments.deletePolicy\" value=\"permanentDelete\" />\n          ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.deletePolicyPermDelete") ), jamonWriter);
    jamonWriter.write("\n        </label>\n      </div>\n      <p class=\"help-block\" data-bind=\"text: schedule().effectiveHdfsArguments.deletePolicyHelpMessage\"></p>\n      <!-- ko if: schedule().effectiveHdfsArguments.deletePolicy() === \"permanentDelete\" -->\n        <p class=\"alert alert-warning\" data-bind=\"text: schedule().effectiveHdfsArguments.deletePolicyWarningMessage\"></p>\n      <!-- /ko -->\n    </div>\n  </div>\n\n  <div class=\"control-group\">\n    <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.alerts") ), jamonWriter);
    // Four independent alert checkboxes bind directly to schedule() fields, not under the argument
    // objects.
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <div class=\"checkbox\">\n        <label>\n        <input type=\"checkbox\" data-bind=\"checked: schedule().alertOnFail\" />\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.onFailure") ), jamonWriter);
    jamonWriter.write("\n        </label>\n      </div>\n      <div class=\"checkbox\">\n        <label>\n        <input type=\"checkbox\" data-bind=\"checked: schedule().alertOnStart\" />\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.onStart") ), jamonWriter);
    jamonWriter.write("\n        </label>\n      </div>\n      <div class=\"checkbox\">\n        <label>\n        <input type=\"checkbox\" data-bind=\"checked: schedule().alertOnSuccess\" />\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.onSuccess") ), jamonWriter);
    jamonWriter.write("\n        </label>\n      </div>\n      <div class=\"checkbox\">\n        <label>\n        <input type=\"checkbox\" data-bind=\"checked: schedule().alertOnAbort\" />\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.onAbort") ), jamonWriter);
    // After the template definitions comes the visible shell: an error banner shown whenever
    // errorMessage is non-empty, and three tabs whose click handlers switch the pane observables
    // used inside the top-level templates.
    jamonWriter.write("\n        </label>\n      </div>\n    </div>\n  </div>\n</script>\n\n\n<div class=\"alert alert-danger\" data-bind=\"visible: errorMessage, text: errorMessage\"></div>\n\n<ul class=\"nav nav-tabs\">\n  <li data-bind=\"css: {active: shownGeneral}\">\n    <a data-bind=\"click: showGeneral\" href=\"#\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.general") ), jamonWriter);
    jamonWriter.write("</a>\n  </li>\n  <li data-bind=\"css: {active: shownResources}\">\n    <a data-bind=\"click: showResources\" href=\"#\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.resources") ), jamonWriter);
    jamonWriter.write("</a>\n  </li>\n  <li data-bind=\"css: {active: shownAdvanced}\">\n    <a data-bind=\"click: showAdvanced\" href=\"#\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.advanced") ), jamonWriter);
    // The form renders the template named by templateName only when templateName() and schedule()
    // are both truthy, so nothing inside it binds against a missing schedule.
    jamonWriter.write("</a>\n  </li>\n</ul>\n\n<form class=\"form-horizontal tab-content\">\n  <!-- ko template: { name: templateName, if: templateName() && schedule() } --><!-- /ko -->\n</form>\n");
  }


/**
 * Footer content: the base class's cancel button first, then a primary save button that calls
 * onSaveHandler and is enabled only while canSave is truthy.
 */
protected void __jamon_innerUnit__footer(final java.io.Writer jamonWriter)
    throws java.io.IOException
{
  __jamon_innerUnit__cancelButton(jamonWriter);
  jamonWriter.write("\n    <button class=\"btn btn-primary\" data-bind=\"click: onSaveHandler, enable: canSave\">");
  org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.replication.saveSchedule") ), jamonWriter);
  jamonWriter.write("</button>\n");
}


/**
 * Title content is a span bound to dialogTitle, so the title text is chosen in the browser, not on
 * the server.
 */
protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
{
  jamonWriter.write("<span data-bind=\"text: dialogTitle\"></span>\n");
}


}
