package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.ModalDialogBase;

/**
 * Proxy of the confirmation dialog template: a modal dialog whose body is a form that posts to the
 * action URL of the child template, with a cancel button and a confirmation button.
 */
@org.jamon.annotations.Template(
  signature = "5E0C2B7A4D1F46C8A3B9E6F0D2C41A77",
  inheritanceDepth = 1,
  methods = {
    @org.jamon.annotations.Method(name = "confirmationButtonText"),
    @org.jamon.annotations.Method(name = "cancelButtonText")})
public abstract class ConfirmationDialogBase
  extends ModalDialogBase
{
  public ConfirmationDialogBase(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ConfirmationDialogBase(String p_path)
  {
    super(p_path);
  }

  public static class ImplData
    extends ModalDialogBase.ImplData
  {
  }

  public interface Intf
    extends ModalDialogBase.Intf
  {
  }
}
