package com.wellerix.server.web.cmf;

import com.wellerix.server.cmf.node.NodeScanner;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Set;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

/**
 * The signature and argument list describe this template's required and optional arguments. This
 * class and its Impl have to agree with them.
 */
@Template(
    signature = "5E410FB0D157B3C9BDCFA31CEB31B5F6",
    requiredArguments = {
        @Argument(name = "nodeScanners", type = "List<NodeScanner>")
    },
    optionalArguments = {
        @Argument(name = "existingHostnames", type = "Set<String>")
    }
)
@SuppressWarnings("all")
public class AddHostsWizardHostsScanned 
  extends AbstractTemplateProxy
{
  //Declaration of the Intf interface; instances of the template will implement this
  public interface Intf
    extends AbstractTemplateProxy.Intf
  {
    void renderNoFlush(Writer jamonWriter) throws IOException;
  }

  @Override
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new AddHostsWizardHostsScanned.ImplData();
  }

  @Override
  public ImplData getImplData()
  { return (ImplData) super.getImplData(); }

  // Optional argument of the template
  protected Set<String> existingHostnames;
  
  static public class ImplData
    extends AbstractTemplateProxy.ImplData 
  {
    private List<NodeScanner> m_nodeScanners;
    public void setNodeScanners(List<NodeScanner> p_nodeScanners)
    {
      m_nodeScanners = p_nodeScanners;
    }
    public List<NodeScanner> getNodeScanners()
    {
      return m_nodeScanners;
    }
    private Set<String> m_existingHostnames;
    /**
     * Records whether the optional argument was set explicitly, so the Impl can tell an explicit
     * null from an argument that was never given.
     */
    private boolean m_existingHostnames__IsNotDefault;
    public void setExistingHostnames(Set<String> p_existingHostnames)
    {
      m_existingHostnames = p_existingHostnames;
      m_existingHostnames__IsNotDefault = true;
    }
    public Set<String> getExistingHostnames()
    {
      return m_existingHostnames;
    }
    public boolean getExistingHostnames__IsNotDefault()
    {
      return m_existingHostnames__IsNotDefault;
    }
  }

  // Sets the optional argument. It must be called before render, because renderNoFlush calls
  // reset() afterwards.
  public final AddHostsWizardHostsScanned setExistingHostnames(Set<String> p_existingHostnames)
  {
    getImplData().setExistingHostnames(p_existingHostnames);
    return this;
  }

  /**
   * Class constructor
   */
  public AddHostsWizardHostsScanned(TemplateManager p_manager)
  {
    super(p_manager);
  }

  /**
   * Intended for internal use.
   */
  protected AddHostsWizardHostsScanned(String p_path)
  {
    super(p_path);
  }

  public AddHostsWizardHostsScanned()
  {
    super("/com/wellerix/server/web/cmf/AddHostsWizardHostsScanned");
  }

  /**
   * Constructs an impl instance of the given class through its
   * (TemplateManager, ImplData) constructor.
   * @param p_implClass The Class of implementation to construct
   *
   */
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_implClass)
  {
    try
    {
      // Reflectively calls the impl's (TemplateManager, ImplData) constructor. Checked reflection
      // failures are wrapped in a RuntimeException, and runtime ones are rethrown unchanged.
      return p_implClass.getConstructor(new Class [] {
        org.jamon.TemplateManager.class,
        ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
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

  /**
   * Creates the implementation of this template.
   */
  protected AbstractTemplateImpl constructImpl()
  {
    return new AddHostsWizardHostsScannedImpl(getTemplateManager(), getImplData());
  }

  /**
   * Returns an object that renders this template.
   * This is used to pass the template to another template as an argument.
   *
   * @param nodeScanners the nodeScanners
    * @return a Renderer that will render this template.
   */
  public Renderer makeRenderer(final List<NodeScanner> nodeScanners)
  {
    // The renderer holds nodeScanners and renders only when renderTo is called, which lets the
    // template be passed on as an argument.
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter) throws IOException
      {
        render(jamonWriter, nodeScanners);
      }
    };
  }

  /**
   * Renders this template and flushes the writer.
   *
   * @param jamonWriter the Writer to render to
   * @param nodeScanners the nodeScanners
   * @throws IOException if an IO error occurred
   */
  public void render(Writer jamonWriter, final List<NodeScanner> nodeScanners) throws IOException
  {
    renderNoFlush(jamonWriter, nodeScanners);
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter, final List<NodeScanner> nodeScanners) throws IOException
  {
    // The argument is set on the shared ImplData before the impl is built, because the impl reads
    // it in its constructor.
    AddHostsWizardHostsScanned.ImplData implData = getImplData();
    implData.setNodeScanners(nodeScanners);
    AddHostsWizardHostsScanned.Intf instance = (AddHostsWizardHostsScanned.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clears state after every render, so optional arguments have to be set again before each
    // render.
    reset();
  }

}
