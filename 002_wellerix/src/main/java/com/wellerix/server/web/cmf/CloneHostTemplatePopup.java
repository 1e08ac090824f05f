/*
 * Proxies a Jamon template for a modal dialog that requires one argument, the template name, plus
 * the optional dialog arguments listed in its @Template annotation. Rendering stores the name in
 * ImplData, then has the TemplateManager build the implementation from that data and write to the
 * Writer, then calls reset. render flushes the Writer after writing and renderNoFlush does not, so
 * makeParentRenderer can embed this dialog in an enclosing template's output.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.ModalDialogBase;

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
 * The annotation records the argument and method names the template accepts; inheritanceDepth 1
 * matches the single parent template, ModalDialogBase.
 */
@Template(
  signature = "F6AC2702B3AC3117517F9DCA0A2FE63D",
  inheritanceDepth = 1,
  requiredArguments = {
    @Argument(name = "templateName", type = "String")},
  optionalArguments = {
    @Argument(name = "primaryActionOnEnterKey", type = "boolean"),
    @Argument(name = "backdrop", type = "String"),
    @Argument(name = "bodyClass", type = "String"),
    @Argument(name = "defaultVisible", type = "boolean"),
    @Argument(name = "templateId", type = "String"),
    @Argument(name = "focusFooterButton", type = "boolean"),
    @Argument(name = "topLevelModal", type = "boolean"),
    @Argument(name = "dialogClass", type = "String"),
    @Argument(name = "showCloseButton", type = "boolean"),
    @Argument(name = "id", type = "String"),
    @Argument(name = "showModalObservable", type = "String"),
    @Argument(name = "destroyOnClose", type = "boolean"),
    @Argument(name = "addTabIndex", type = "boolean")},
  methods = {
    @Method(name = "cancelButton"),
    @Method(name = "footer"),
    @Method(name = "dismissButton", requiredArguments = {
      @Argument(name = "label", type = "String"),
      @Argument(name = "clazz", type = "String")}),
    @Method(name = "closeButton", optionalArguments = {
      @Argument(name = "clazz", type = "String")}),
    @Method(name = "subtitle"),
    @Method(name = "end"),
    @Method(name = "title")})
public class CloneHostTemplatePopup extends ModalDialogBase
{

public CloneHostTemplatePopup(TemplateManager p_templateManager)
{
  super(p_templateManager);
}

protected CloneHostTemplatePopup(String p_path)
{
  super(p_path);
}

public CloneHostTemplatePopup()
{
  // The no-argument form fixes the template path to this class's package path, which the manager
  // uses to find the implementation.
  super("/com/wellerix/server/web/cmf/CloneHostTemplatePopup");
}

static public class ImplData
  extends
    com.wellerix.server.web.common.ModalDialogBase.ImplData
{

  /**
   * Set in renderNoFlush before the implementation is constructed, and read by that implementation
   * while it renders.
   */
  private String m_templateName;

  public void setTemplateName(String p_templateName)
  {
    m_templateName = p_templateName;
  }

  public String getTemplateName()
  {
    return m_templateName;
  }

}

public interface Intf
  extends
    com.wellerix.server.web.common.ModalDialogBase.Intf
{

  void renderNoFlush(Writer jamonWriter)
    throws IOException;

}

// The base proxy calls this to create its data object, and returning this subclass's ImplData is
// what lets the cast in getImplData succeed.
@Override protected AbstractTemplateProxy.ImplData makeImplData()
{
  return new CloneHostTemplatePopup.ImplData();
}

@Override
public CloneHostTemplatePopup.ImplData getImplData()
{
  return (CloneHostTemplatePopup.ImplData) super.getImplData();
}

@Override
public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
{
  try
  {
    // Looks up a constructor taking (TemplateManager, ImplData) on the given class. Unchecked
    // exceptions pass through as they are, and checked reflection exceptions are wrapped in
    // RuntimeException.
    return p_class.getConstructor( new Class [] { TemplateManager.class, CloneHostTemplatePopup.ImplData.class }).newInstance(getTemplateManager(), getImplData());
  }
  catch (RuntimeException e) { throw e; }
  catch (Exception e) { throw new RuntimeException(e); }
}

protected AbstractTemplateImpl constructImpl() {
      return new CloneHostTemplatePopupImpl(getTemplateManager(), getImplData());
}

// Nothing renders here; templateName is captured and passed to render once renderTo is called.
public Renderer makeRenderer(final String templateName )
{
  return new AbstractRenderer() {
    @Override
    public void renderTo(Writer jamonWriter) throws IOException
    {
      CloneHostTemplatePopup.this.render(jamonWriter ,templateName );
    }
  };
}

public void render(Writer jamonWriter, final String templateName )
  throws IOException
{
  renderNoFlush(jamonWriter ,templateName );
  jamonWriter.flush();
}

public void renderNoFlush(Writer jamonWriter, final String templateName )
  throws IOException
{
  CloneHostTemplatePopup.ImplData implData = getImplData();
  
  implData.setTemplateName(templateName);
  // The manager builds the implementation from the ImplData filled just above, so the setter has
  // to run first.
  CloneHostTemplatePopup.Intf instance = (CloneHostTemplatePopup.Intf) getTemplateManager().constructImpl(this);
  instance.renderNoFlush(jamonWriter);
  reset();
}

public ModalDialogBase.ParentRenderer makeParentRenderer(final String templateName )
{
  // Uses renderNoFlush so that flushing is left to whichever render call started the enclosing
  // output.
  return new ModalDialogBase.ParentRenderer() {
    @Override
    protected void renderChild(Writer jamonWriter)
      throws IOException
    {
      CloneHostTemplatePopup.this.renderNoFlush(jamonWriter ,templateName );
    }
  };
}

}
