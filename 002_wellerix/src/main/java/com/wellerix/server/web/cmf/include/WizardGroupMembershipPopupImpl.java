/*
 * Renders the popup body and sets this dialog's own defaults before the base dialog's defaults are
 * applied.
 */
package com.wellerix.server.web.cmf.include;

import java.io.IOException;
import java.io.Writer;

public class WizardGroupMembershipPopupImpl
  extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements WizardGroupMembershipPopup.Intf
{
  protected static WizardGroupMembershipPopup.ImplData __jamon_setOptionalArguments(WizardGroupMembershipPopup.ImplData p_implData)
  {
    // Unless a caller set them, the dialog starts hidden, gets the id membersPopup and is kept
    // when closed.
    if (!p_implData.getDefaultVisible__IsNotDefault()) {
      p_implData.setDefaultVisible(false);
    }
    if (!p_implData.getId__IsNotDefault()) {
      p_implData.setId("membersPopup");
    }
    if (!p_implData.getDestroyOnClose__IsNotDefault()) {
      p_implData.setDestroyOnClose(false);
    }
    
    // Runs after the three defaults above, so the base method sees them already set.
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    
    return p_implData;
  }
  
  public WizardGroupMembershipPopupImpl(org.jamon.TemplateManager p_templateManager, WizardGroupMembershipPopup.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
    destroyOnClose = p_implData.getDestroyOnClose();
  }
  
  private final String id;
  private final boolean defaultVisible;
  private final boolean destroyOnClose;
  
  protected void child_render_1(Writer jamonWriter) throws IOException
  {
    // Writes only an empty description paragraph and an empty role list; nothing here fills them.
    jamonWriter.write("<p class=\"listDescription\"></p>\n<ul class=\"roleList\"></ul>\n");
  }
}
