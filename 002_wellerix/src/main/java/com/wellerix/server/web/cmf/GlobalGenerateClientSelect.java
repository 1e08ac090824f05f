/*
 * Defines the caller-facing side of a page that offers a choice among groups of names, each shown
 * as one radio option, and submits the choice with a named command. A caller passes commandName
 * and groups to render or renderNoFlush. These store both values in the shared ImplData, ask the
 * template manager for an implementation bound to that data, render through the Intf view and then
 * call reset(). GlobalGenerateClientSelectImpl copies the values out of the same ImplData in its
 * constructor, so the setters must run before the implementation is built. makeRenderer and
 * makeParentRenderer capture the arguments for a later render.
 */
package com.wellerix.server.web.cmf;

import java.util.List;

import org.jamon.annotations.Template;

@Template(
  signature = "90C28D342723A879D1136280D2D7355C",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "commandName", type = "String"),
    @org.jamon.annotations.Argument(name = "groups", type = "List<List<String>>")
  },
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "pageId", type = "String"),
    @org.jamon.annotations.Argument(name = "pageClass", type = "String"),
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"),
    @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String")
  },
  inheritanceDepth = 3,
  methods = {
    @org.jamon.annotations.Method(name = "bodyclass"),
    @org.jamon.annotations.Method(name = "renderTitleBar"),
    @org.jamon.annotations.Method(name = "pageclass"),
    @org.jamon.annotations.Method(name = "title")
  }
)
public class GlobalGenerateClientSelect
  extends ClustersBase
{
  public GlobalGenerateClientSelect(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected GlobalGenerateClientSelect(String p_path)
  {
    super(p_path);
  }
  
  public GlobalGenerateClientSelect()
  {
    super("/com/wellerix/server/web/cmf/GlobalGenerateClientSelect");
  }
  
  public static class ImplData
    extends ClustersBase.ImplData
  {
    private String m_commandName;
    public void setCommandName(String p_commandName) { m_commandName = p_commandName; }
    public String getCommandName() { return m_commandName; }
    
    private List<List<String>> m_groups;
    public void setGroups(List<List<String>> p_groups) { m_groups = p_groups; }
    public List<List<String>> getGroups() { return m_groups; }
  }
  
  public static interface Intf
    extends ClustersBase.Intf
  {
    public abstract void renderNoFlush(java.io.Writer jamonWriter) throws java.io.IOException;
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Builds an implementation by reflection through its (TemplateManager, ImplData) constructor. A
  // class without that constructor fails with NoSuchMethodException wrapped in RuntimeException,
  // as does any other checked reflective failure. Unchecked exceptions are rethrown unwrapped, so
  // callers see their original type.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(org.jamon.TemplateManager.class, ImplData.class).newInstance(getTemplateManager(), getImplData());
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new GlobalGenerateClientSelectImpl(getTemplateManager(), getImplData()); 
  }
  
  // Defers rendering: the returned Renderer holds commandName and groups and calls render, so each
  // renderTo writes the page and then flushes the writer.
  public org.jamon.Renderer makeRenderer(final String commandName,final List<List<String>> groups)
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(java.io.Writer jamonWriter) throws java.io.IOException
      {
        GlobalGenerateClientSelect.this.render(jamonWriter,commandName,groups); 
      }
    };
  }
  
  // The main render method for this template. Renders template's
  // tree representation to a Writer.
  // @param jamonWriter Writer to render to
  // @param commandName
  // @param groups
  public void render(java.io.Writer jamonWriter,String commandName,List<List<String>> groups)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter,commandName,groups);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(java.io.Writer jamonWriter,String commandName,List<List<String>> groups)
    throws java.io.IOException
  {
    final ImplData implData = getImplData();
    
    // Both values must be in ImplData before constructImpl, because the implementation's
    // constructor copies them into final fields.
    implData.setCommandName(commandName);
    implData.setGroups(groups);
    final org.jamon.AbstractTemplateProxy.Intf impl = getTemplateManager().constructImpl(this);
    Intf instance = (com.wellerix.server.web.cmf.GlobalGenerateClientSelect.Intf) impl;
    instance.renderNoFlush(jamonWriter);
    // reset() runs only when rendering returns normally; an IOException from the writer leaves it
    // uncalled, since there is no finally block.
    reset();
  }
  
  // renderChild replays renderNoFlush with the arguments captured here, so a parent renders this
  // page as its child and flushing is left to that caller.
  public ClustersBase.ParentRenderer makeParentRenderer(final String commandName,final List<List<String>> groups)
  {
    return new ClustersBase.ParentRenderer() {
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        GlobalGenerateClientSelect.this.renderNoFlush(jamonWriter,commandName,groups);
      }
      
    };
  }
  
}
