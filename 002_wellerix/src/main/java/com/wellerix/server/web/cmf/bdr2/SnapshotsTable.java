/*
 * Jamon template proxy for the snapshot policies table nested in the Snapshots page, extending
 * ReplicationsBase without arguments of its own. As with Snapshots, rendering asks the template
 * manager to build a SnapshotsTableImpl from ImplData, writes the output and then resets.
 * makeParentRenderer lets the ReplicationsBase layout wrap this template.
 */
package com.wellerix.server.web.cmf.bdr2;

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
 * Declares a template method generateIdFromSchedule with one optional String argument named data.
 */
@Template(
  signature = "CD48032561BF10876BA44713BE51357C",
  inheritanceDepth = 1,
  methods =
    @Method(name="generateIdFromSchedule",
      optionalArguments =
        @Argument(name = "data", type = "String"))
  )
public class SnapshotsTable
  extends ReplicationsBase
{

  public SnapshotsTable(TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected SnapshotsTable(String p_path)
  {
    super(p_path);
  }

  public SnapshotsTable()
  {
    super("/com/cloudera/server/web/cmf/bdr2/SnapshotsTable");
  }

  // Adds no fields, so all data comes from ReplicationsBase.ImplData. makeImplData still returns
  // this subtype so that the cast in getImplData succeeds.
  public static class ImplData
    extends ReplicationsBase.ImplData
  {

  }

  public interface Intf
    extends ReplicationsBase.Intf
  {

    public void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }

  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Same contract as in Snapshots: the class needs a public (TemplateManager, ImplData)
  // constructor, runtime exceptions pass through, and checked ones are wrapped.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return (AbstractTemplateImpl) p_class.getConstructor(TemplateManager.class, ImplData.class)
        .newInstance(getTemplateManager(), getImplData());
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

  protected AbstractTemplateImpl constructImpl()
  {
    return new SnapshotsTableImpl(getTemplateManager(), getImplData());
  }

  public Renderer makeRenderer()
  {
    return new AbstractRenderer()
    {

      @Override
      public void renderTo(Writer jamonWriter) throws IOException
      {
        SnapshotsTable.this.render(jamonWriter);
      }
    };
  }

  public void render(Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  // SnapshotsImpl calls this method, so the table's output is written into the page without an
  // extra flush, and reset clears its data afterwards.
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  public ReplicationsBase.ParentRenderer makeParentRenderer()
  {
    return new ReplicationsBase.ParentRenderer()
    {

      @Override
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        SnapshotsTable.this.renderNoFlush(jamonWriter);
      }
    };
  }

}
