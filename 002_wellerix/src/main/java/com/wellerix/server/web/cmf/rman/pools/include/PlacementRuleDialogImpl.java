/*
 * Writes the HTML of the placement-rule dialog: a form for one rule's type and pool name, the
 * pool-creation choices, a title and a footer with cancel and OK buttons. Construction first fills
 * defaults for five optional arguments, then hands the completed ImplData to ModalDialogBaseImpl.
 * The body, title and footer units emit fixed markup whose behaviour comes from Knockout data-bind
 * attributes evaluated in the browser. The only value computed on the server is one translated
 * select caption.
 */
package com.wellerix.server.web.cmf.rman.pools.include;

import com.wellerix.server.web.common.I18n;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class PlacementRuleDialogImpl
  extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements PlacementRuleDialog.Intf
{
  /**
   * These five fields hold copies of the resolved arguments, taken after the defaults below are
   * applied.
   */
  private String dialogClass;
  private String id;
  private boolean defaultVisible;
  private String templateId;
  private boolean destroyOnClose;
  
  /**
   * Each of the five arguments gets a default only when the caller left it unset. For example, a
   * caller that set id to "x" keeps "x", while templateId still becomes this dialog's own value.
   * The base class then handles the arguments it declares.
   */
  protected static PlacementRuleDialog.ImplData __jamon_setOptionalArguments(PlacementRuleDialog.ImplData p_implData)
  {
    if (!p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(false);
    }
    if (!p_implData.getTemplateId__IsNotDefault())
    {
      p_implData.setTemplateId("tmpl-rman-placement-rule-dialog");
    }
    if (!p_implData.getDialogClass__IsNotDefault())
    {
      p_implData.setDialogClass("placement-rule-dialog modal-lg");
    }
    if (!p_implData.getId__IsNotDefault())
    {
      p_implData.setId("placementRuleDialog");
    }
    if (!p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    // Called last, so the base class receives ImplData that already holds this dialog's five
    // values.
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public PlacementRuleDialogImpl(org.jamon.TemplateManager p_templateManager, PlacementRuleDialog.ImplData p_implData)
  {
    // Defaulting must run inside the super call because the base constructor takes the ImplData.
    // The field copies that follow therefore read the defaulted values, not the caller's unset
    // ones.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    dialogClass = p_implData.getDialogClass();
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
    templateId = p_implData.getTemplateId();
    destroyOnClose = p_implData.getDestroyOnClose();
  }
  
  /**
   * Writes the dialog body, bound with Knockout to selectedEntry. The select draws its options
   * from the parent's availableOptions and stores the chosen option's type. The pool-name group is
   * shown only when allowQueueInput holds and is marked as an error while isQueueValid() is false.
   */
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"form-horizontal\" data-bind=\"with: selectedEntry\">\n  <div class=\"control-group\">\n    <label class=\"control-label\" data-bind=\"i18n: 'ui.rman.pool.type'\"></label>\n    <div class=\"controls\">\n      <select class=\"form-control input-xlarge\" data-bind=\"options: $parent.availableOptions,\n                       optionsText: 'displayName',\n                       optionsValue: 'type',\n                       value: type,\n                       optionsCaption: '");
    // The translated caption is HTML-escaped and written into a single-quoted string inside the
    // double-quoted data-bind attribute.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.selectOne")), jamonWriter);
    // Pool-creation choices depend on the entry's flags. Take isNestedUserQueue true and
    // isNestedSecondaryGroupUserQueue false: the checkbox test is (false &&
    // allowOuterPoolCreation) || false, which is false, while the radio test is true, so the three
    // createOuterInner radios appear. Their values are "false false", "true true" and "true
    // false".
    jamonWriter.write("'\"></select>\n      <p class=\"help-block\" data-bind=\"visible: type() !== '', text: help\"></p>\n    </div>\n  </div>\n\n  <div class=\"control-group\" data-bind=\"visible: $parent.allowQueueInput, css: { error: !isQueueValid() }\">\n    <!-- ko ifnot: isNestedUserQueue -->\n    <label class=\"control-label\" data-bind=\"i18n: 'ui.rman.pool.poolName'\"></label>\n    <!-- /ko -->\n    <!-- ko if: isNestedUserQueue -->\n    <label class=\"control-label\" data-bind=\"i18n: 'ui.rman.pool.poolName'\"></label>\n    <!-- /ko -->\n    <div class=\"controls\">\n      <input type=\"text\" class=\"form-control input-xlarge\" data-bind=\"textInput: queue\"/>\n      <p class=\"help-block\" data-bind=\"visible: !isQueueValid(), i18n: 'ui.rman.pool.placementRule.name.help'\"></p>\n    </div>\n  </div>\n\n  <div class=\"control-group\">\n    <div class=\"controls\" data-bind=\"visible: name\">\n      <!-- this include root.[primary group], root.[secondary group].[username], root.[username] -->\n      <!-- ko if: (!isNestedUserQueue() && $parent.allowOuterPoolCreation()) || isNestedSecondaryGroupUserQueue() -->\n      <div class=\"checkbox\">\n        <label>\n          <input type=\"checkbox\" data-bind=\"checked: createOuter\"/> <span data-bind=\"i18n: 'ui.rman.pool.placementRule.create.outer'\"></span>\n        </label>\n      </div>\n      <!-- /ko -->\n\n      <!-- this include root.[primary group].[username], root.[pool name].[username] -->\n      <!-- ko if: isNestedUserQueue() && !isNestedSecondaryGroupUserQueue() -->\n      <!-- don't create any pools -->\n      <div class=\"radio\">\n        <label>\n          <input type=\"radio\" value=\"false false\" data-bind=\"checked: createOuterInner\"/> <span data-bind=\"i18n: 'ui.rman.pool.placementRule.createOuterInner.false_false'\"></span>\n        </label>\n      </div>\n\n      <!-- always create pools if not present -->\n      <div class=\"radio\">\n        <label>\n          <input type=\"radio\" value=\"true true\" data-bind=\"checked: createOuterInner\"/> <span data-bind=\"i18n: 'ui.rman.pool.placementRule.createOuterInner.true_true'\"></span>\n        </label>\n      </div>\n\n      <!-- createOuter = true, createInner = false, this means create the user pool, don't create the parent pool -->\n      <div class=\"radio\">\n        <label>\n          <input type=\"radio\" value=\"true false\" data-bind=\"checked: createOuterInner\"/> <span data-bind=\"i18n: 'ui.rman.pool.placementRule.createOuterInner.true_false'\"></span>\n        </label>\n      </div>\n      <!-- /ko -->\n\n    </div>\n  </div>\n</div>\n\n");
  }
  
  /**
   * Both title spans are written; isAddMode and isEditMode decide in the browser which one shows.
   */
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<span data-bind=\"visible: isAddMode, i18n: 'ui.rman.pool.createPlacementRule'\"></span>\n<span data-bind=\"visible: isEditMode, i18n: 'ui.rman.pool.editPlacementRule'\"></span>\n");
  }
  
  protected void __jamon_innerUnit__footer(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The inherited cancel button comes first, so it precedes OK in the footer.
    __jamon_innerUnit__cancelButton(jamonWriter);
    // OK is enabled and gets btn-primary only while enableOKButton is true; its label follows the
    // add or edit mode.
    jamonWriter.write("\n<button class=\"btn btn-default\" data-bind=\"click: onOK, css: { 'btn-primary': enableOKButton }, enable: enableOKButton\">\n  <!-- ko if: isAddMode --><span data-bind=\"i18n: 'ui.rman.pool.create'\"></span><!-- /ko -->\n  <!-- ko if: isEditMode --><span data-bind=\"i18n: 'ui.rman.pool.save'\"></span><!-- /ko -->\n</button>\n");
  }
}
