/*
 * Implementation behind EmptyModalDialog that lets ModalDialogBaseImpl apply the base defaults,
 * then overrides the body and footer hooks to write nothing.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.ModalDialogBaseImpl;

public class EmptyModalDialogImpl
  extends ModalDialogBaseImpl
  implements EmptyModalDialog.Intf
{

  protected static EmptyModalDialog.ImplData __jamon_setOptionalArguments(EmptyModalDialog.ImplData p_implData)
  {
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public EmptyModalDialogImpl(org.jamon.TemplateManager p_templateManager, EmptyModalDialog.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  /**
   * Empty, so this template adds no content at this hook.
   */
  @Override
  protected void child_render_1(final java.io.Writer jamonWriter)
  {
  }

  /**
   * Also empty, so this subclass writes no footer markup.
   */
  @Override
  protected void __jamon_innerUnit__footer(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
  }

}
