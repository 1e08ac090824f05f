/*
 * Writes the body, title and footer of the add-to-dashboard dialog as HTML with Knockout data-bind
 * attributes; ModalDialogBaseImpl supplies the surrounding modal. Before the base constructor
 * runs, __jamon_setOptionalArguments fills defaults for options the caller left unset. The
 * constructor then copies four options into final fields. The form offers three modes: save to the
 * current dashboard, add to an existing one, or add to a new one. Which parts show depends on
 * view-model observables such as mode, canSaveToCurrentDashboard and canSaveToExistingDashboard.
 */
package com.wellerix.server.web.cmf.view;

public class AddToDashboardImpl
  extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements AddToDashboard.Intf
{

  /**
   * Snapshots of the resolved options, taken after the defaults below have been applied.
   */
  private final String id;
  private final boolean defaultVisible;
  private final boolean focusFooterButton;
  private final boolean destroyOnClose;

  /**
   * When an option's IsNotDefault flag is false, defaultVisible, focusFooterButton and
   * destroyOnClose each default to false here. Example: a caller who set only defaultVisible=true
   * keeps true, while the other two become false.
   */
  protected static AddToDashboard.ImplData __jamon_setOptionalArguments(final AddToDashboard.ImplData p_implData)
  {
    if (!p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(false);
    }
    if (!p_implData.getFocusFooterButton__IsNotDefault())
    {
      p_implData.setFocusFooterButton(false);
    }
    if (!p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    // The base class then applies its own defaults to the same ImplData, which is returned for the
    // super constructor.
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public AddToDashboardImpl(org.jamon.TemplateManager p_templateManager, AddToDashboard.ImplData p_implData)
  {
    // Defaults are applied inside the super call because Java runs super first. This way they are
    // in place before the base reads the ImplData and before the fields below copy from it.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
    focusFooterButton = p_implData.getFocusFooterButton();
    destroyOnClose = p_implData.getDestroyOnClose();
  }

  /**
   * Dialog body. An error alert shows whenever errorMessage is not null, and the chart title input
   * updates on each key. Three mode radios follow. The existing-dashboard select starts with an
   * empty-valued option, then lists user-created and then system dashboards; each group is hidden
   * when its list is empty.
   */
  @Override protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write(
     "<div class=\"alert alert-danger\" data-bind=\"visible: errorMessage() !== null, text: errorMessage\"></div>\n\n  <form class=\"form-horizontal\">\n    <div class=\"control-group\">\n      <label class=\"control-label\" data-bind=\"i18n: 'ui.view.chartTitle'\"></label>\n      <div class=\"controls\">\n        <input type=\"text\" class=\"form-control input-xlarge\" data-bind=\"value: title, valueUpdate: 'afterkeydown', i18n: {key: 'ui.view.chartTitle.placeholder', attributeName: 'placeholder'}\"/>\n      </div>\n    </div>\n\n    <div class=\"radio\" data-bind=\"visible: canSaveToCurrentDashboard\">\n      <label>\n      <input type=\"radio\" name=\"mode\" value=\"save-plot\" data-bind=\"checked: mode, i18n: 'ui.view.dashboard.savePlotToCurrent'\">\n        <strong data-bind=\"text: currentDashboardDisplayName\"></strong>\n      </label>\n    </div>\n\n    <!-- ko if: canSaveToExistingDashboard -->\n    <div class=\"radio\">\n      <label>\n      <input type=\"radio\" name=\"mode\" value=\"add-plot\" data-bind=\"checked: mode\">\n      <span data-bind=\"visible: canSaveToCurrentDashboard, i18n: 'ui.view.dashboard.addPlotToOther'\"></span>\n      <span data-bind=\"visible: !canSaveToCurrentDashboard(), i18n: 'ui.view.dashboard.addPlotToExisting'\"></span>\n      </label>\n    </div>\n\n    <div class=\"control-group\" data-bind=\"visible: mode() === 'add-plot'\">\n      <label class=\"control-label\" data-bind=\"i18n: 'ui.view.dashboard.name'\"></label>\n      <div class=\"controls\">\n        <select class=\"form-control input-xlarge\" data-bind=\"value: targetDashboardName\">\n          <option value=\"\" data-bind=\"i18n: 'ui.view.dashboard.userCreated'\"></option>\n          <optgroup data-bind=\"visible: allDashboards.userCreatedDashboards().length, foreach: allDashboards.userCreatedDashboards, i18n: {key: 'ui.view.dashboard.userCreated', attributeName: 'label'}\">\n            <option data-bind=\"value: name, text: displayName\"></option>\n          </optgroup>\n          <optgroup data-bind=\"visible: allDashboards.systemDashboards().length, foreach: allDashboards.systemDashboards, i18n: {key: 'ui.view.dashboard.system', attributeName: 'label'}\">\n              <option data-bind=\"value: name, text: displayName\"></option>\n          </optgroup>\n        </select>\n      </div>\n    </div>\n    <!-- /ko -->\n\n    <div class=\"radio\">\n      <label>\n      <input type=\"radio\" name=\"mode\" value=\"add-to-new\" data-bind=\"checked: mode\">\n      <span data-bind=\"i18n: 'ui.view.dashboard.addPlotToNew'\"></span>\n      </label>\n    </div>\n    <div class=\"control-group\" data-bind=\"visible: mode() === 'add-to-new'\">\n      <label class=\"control-label\" data-bind=\"i18n: 'ui.view.dashboard.name'\"></label>\n      <div class=\"controls\">\n        <input type=\"text\" class=\"form-control input-xlarge\" data-bind=\"value: newDashboardName, valueUpdate: 'afterkeydown'\"/>\n      </div>\n    </div>\n  </form>\n\n");
  }

  @Override protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The title text comes through the i18n binding and uses the same key as the submit button.
    jamonWriter.write("<span data-bind=\"i18n: 'ui.view.dashboard.savePlot'\"></span>\n");
  }

  @Override protected void __jamon_innerUnit__footer(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The inherited cancel button comes first. Then the submit button, which is disabled while
    // canSubmitForm() is false, calls submitForm on click and shows a spinner while loading is
    // true.
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n<button class=\"btn btn-primary\" data-bind=\"attr: {'disabled': !canSubmitForm()}, click: submitForm\"><span data-bind=\"i18n: 'ui.view.dashboard.savePlot'\"></span>\n <i data-bind=\"spinner: { spin: loading }\"></i></button>\n");
  }

}
