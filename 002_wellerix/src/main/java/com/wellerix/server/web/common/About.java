/*
 * Proxy for the about dialog, a modal built on ModalDialogBase whose one required input is the
 * trial flag. A caller sets any optional dialog arguments on the ImplData, then calls render or
 * renderNoFlush with isTrialOn. That call stores the flag in the ImplData, asks the
 * TemplateManager for the implementation object, renders through it and then calls reset().
 * makeRenderer and makeParentRenderer capture the flag now and run that same path later. The
 * ImplData is the state shared between this proxy and AboutImpl, which reads it in its
 * constructor.
 */
package com.wellerix.server.web.common;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(
  signature = "DA717FBF5241DB61FD6BEAFDF71708AD",
  inheritanceDepth = 1,
  requiredArguments = { @Argument(name = "isTrialOn", type ="boolean") },
  optionalArguments = { @Argument(name = "primaryActionOnEnterKey", type ="boolean"),@Argument(name = "backdrop", type ="String"),@Argument(name = "bodyClass", type ="String"),@Argument(name = "defaultVisible", type ="boolean"),@Argument(name = "templateId", type ="String"),@Argument(name = "focusFooterButton", type ="boolean"),@Argument(name = "topLevelModal", type ="boolean"),@Argument(name = "dialogClass", type ="String"),@Argument(name = "showCloseButton", type ="boolean"),@Argument(name = "id", type ="String"),@Argument(name = "showModalObservable", type ="String"),@Argument(name = "destroyOnClose", type ="boolean"),@Argument(name = "addTabIndex", type ="boolean") },
  methods = { @Method(name = "cancelButton"),@Method(name = "footer"),@Method(name = "dismissButton", requiredArguments = { @Argument(name = "label", type ="String"),@Argument(name = "clazz", type ="String") }),@Method(name = "closeButton", optionalArguments = { @Argument(name = "clazz", type ="String") }),@Method(name = "subtitle"),@Method(name = "end"),@Method(name = "title") })
public class About
  extends ModalDialogBase
{
  // Adds the required trial flag to the base dialog's arguments; it has no __IsNotDefault marker
  // because renderNoFlush sets it on every call.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
    public void setIsTrialOn(boolean p_isTrialOn)
    {
      m_isTrialOn = p_isTrialOn;
    }
    private boolean m_isTrialOn;
    public boolean getIsTrialOn()
    {
      return m_isTrialOn;
    }
    
  }
  
  // Overridden so the base proxy holds this subclass of ImplData, which the cast in getImplData
  // depends on.
  protected AbstractTemplateProxy.ImplData makeImplData() {
      return new ImplData();
  }
  
  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }
  
  
  
  public About(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected About(String p_path)
  {
    super(p_path);
  }
  
  public About()
  {
    super("/com/wellerix/server/web/common/About");
  }
  
  
  public interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }
  // Reflective path: the given class must declare a constructor taking exactly (TemplateManager,
  // ImplData). Unchecked exceptions pass through unchanged, while checked ones such as
  // NoSuchMethodException are wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class) {
    try {
      return (AbstractTemplateImpl)
        p_class.getConstructor(
          new Class[] { TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  protected AbstractTemplateImpl constructImpl() {
    return new AboutImpl(getTemplateManager(), getImplData());
  }
  
  
  public Renderer makeRenderer(
    final boolean isTrialOn
    ) {
    return new AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        render(jamonWriter
, isTrialOn
            );
      }
    };
  }
  
  public void render(Writer jamonWriter,boolean isTrialOn)
    throws IOException
  {
    renderNoFlush(jamonWriter
, isTrialOn
      );
    // Only render flushes; callers that embed this output in a larger page use renderNoFlush
    // instead.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter,boolean isTrialOn)
    throws IOException
  {
    ImplData implData = getImplData();
    // The flag has to be in the ImplData before constructImpl, because AboutImpl copies it out in
    // its constructor.
    implData.setIsTrialOn(isTrialOn);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset() is reached only when rendering returns normally; an IOException from the writer
    // skips it.
    reset();
  }
  
  public ParentRenderer makeParentRenderer(
    final boolean isTrialOn
    ) {
    return new ParentRenderer() {
      @Override
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        // Calls the outer proxy with the flag captured when makeParentRenderer ran, and leaves
        // flushing to the enclosing render.
        About.this.renderNoFlush(jamonWriter
, isTrialOn
            );
      }
    };
  }
  
}
