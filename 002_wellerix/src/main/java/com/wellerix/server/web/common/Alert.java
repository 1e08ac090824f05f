/*
 * Proxy for a modal alert built on ModalDialogBase, taking a required title and message plus the
 * base dialog's optional arguments. render and renderNoFlush store both strings in the ImplData,
 * let the TemplateManager build the implementation, render it into the writer and then reset.
 * makeRenderer and makeParentRenderer capture title and message now and run the same path later:
 * the first flushes and the second does not. Optional dialog arguments must be set on the ImplData
 * before any of these calls.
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

/**
 * Default alert dialog that only displays a title and a message.
 */
@Template(
  signature = "6BA95598630CCC76FC97ADDECBE0BA22",
  inheritanceDepth = 1,
  requiredArguments = { @Argument(name = "title", type ="String"),@Argument(name = "message", type ="String") },
  optionalArguments = { @Argument(name = "primaryActionOnEnterKey", type ="boolean"),@Argument(name = "backdrop", type ="String"),@Argument(name = "bodyClass", type ="String"),@Argument(name = "defaultVisible", type ="boolean"),@Argument(name = "templateId", type ="String"),@Argument(name = "focusFooterButton", type ="boolean"),@Argument(name = "topLevelModal", type ="boolean"),@Argument(name = "dialogClass", type ="String"),@Argument(name = "showCloseButton", type ="boolean"),@Argument(name = "id", type ="String"),@Argument(name = "showModalObservable", type ="String"),@Argument(name = "destroyOnClose", type ="boolean"),@Argument(name = "addTabIndex", type ="boolean") },
  methods = { @Method(name = "cancelButton"),@Method(name = "footer"),@Method(name = "dismissButton", requiredArguments = { @Argument(name = "label", type ="String"),@Argument(name = "clazz", type ="String") }),@Method(name = "closeButton", optionalArguments = { @Argument(name = "clazz", type ="String") }),@Method(name = "subtitle"),@Method(name = "end"),@Method(name = "title") })
public class Alert
  extends ModalDialogBase
{
  // Both fields are required, so unlike the optional ones they carry no __IsNotDefault marker;
  // renderNoFlush sets them on every call.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
    public void setTitle(String p_title)
    {
      m_title = p_title;
    }
    private String m_title;
    public String getTitle()
    {
      return m_title;
    }
    
    public void setMessage(String p_message)
    {
      m_message = p_message;
    }
    private String m_message;
    public String getMessage()
    {
      return m_message;
    }
    
  }
  
  // Returning this subclass is what makes the cast in getImplData valid.
  protected AbstractTemplateProxy.ImplData makeImplData() {
      return new ImplData();
  }
  
  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }
  
  
  
  public Alert(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected Alert(String p_path)
  {
    super(p_path);
  }
  
  public Alert()
  {
    super("/com/wellerix/server/web/common/Alert");
  }
  
  
  public interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }
  // Reflective path: the class must declare a (TemplateManager, ImplData) constructor. Checked
  // exceptions are wrapped in RuntimeException and runtime ones are rethrown as they are.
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
    return new AlertImpl(getTemplateManager(), getImplData());
  }
  
  
  public Renderer makeRenderer(
    final String title,
    final String message
    ) {
    // This renderer flushes the writer after rendering, because it goes through render rather than
    // renderNoFlush.
    return new AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        render(jamonWriter
, title
, message
            );
      }
    };
  }
  
  public void render(Writer jamonWriter,String title,String message)
    throws IOException
  {
    renderNoFlush(jamonWriter
, title
, message
      );
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter,String title,String message)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setTitle(title);
    // Both values must be in the ImplData before constructImpl, which hands that same ImplData to
    // the implementation.
    implData.setMessage(message);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Skipped when rendering throws.
    reset();
  }
  
  public ParentRenderer makeParentRenderer(
    final String title,
    final String message
    ) {
    return new ParentRenderer() {
      @Override
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        // Calls the outer proxy with the captured title and message. There is no flush here, so
        // flushing is left to the enclosing render.
        Alert.this.renderNoFlush(jamonWriter
, title
, message
            );
      }
    };
  }
  
}
