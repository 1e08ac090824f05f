/*
 * Proxy for the argument-less replication history table template, which ReplicationHistoryImpl
 * writes inside its page. Each render asks the TemplateManager for the implementation,
 * ReplicationHistoryTableImpl by default, lets it write, and then resets the proxy. The
 * generateIdFromSchedule method is declared through ReplicationsBase.
 */
package com.wellerix.server.web.cmf.bdr2;

@org.jamon.annotations.Template(
   signature="CD48032561BF10876BA44713BE51357C",
   inheritanceDepth = 1,
   methods =
    {
      @org.jamon.annotations.Method(name = "generateIdFromSchedule", optionalArguments =
          {   @org.jamon.annotations.Argument(name = "data", type = "String")})})
public class ReplicationHistoryTable
  extends ReplicationsBase
{

  public final static java.lang.String PATH = "/com/cloudera/server/web/cmf/bdr2/ReplicationHistoryTable";
  public ReplicationHistoryTable(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ReplicationHistoryTable(java.lang.String p_path)
  {
    super(p_path);
  }

  public ReplicationHistoryTable()
  {
    super(PATH);
  }

  // Adds no fields; it exists so that getImplData and the reflective constructor lookup use this
  // class as the data type.
  public static class ImplData extends com.wellerix.server.web.cmf.bdr2.ReplicationsBase.ImplData
  {
  }

  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // The given class needs a public (TemplateManager, ImplData) constructor. Checked reflection
  // errors are wrapped in RuntimeException, and unchecked ones are rethrown as they are.
  public org.jamon.AbstractTemplateImpl constructImpl(final Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor( new Class [] { org.jamon.TemplateManager.class, ImplData.class } ).newInstance(new Object [] { getTemplateManager(), getImplData() });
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

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ReplicationHistoryTableImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer(
    )
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
         throws java.io.IOException
      {
        render(jamonWriter);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter)
  throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  // With no arguments to store, rendering is just building the implementation, writing, and
  // resetting the proxy.
  public void renderNoFlush(final java.io.Writer jamonWriter)
  throws java.io.IOException
  {
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  public interface Intf
    extends com.wellerix.server.web.cmf.bdr2.ReplicationsBase.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
    ;
  }
  // Used when a ReplicationsBase parent writes this table as its child; this child path does not
  // flush.
  public ReplicationsBase.ParentRenderer makeParentRenderer(
    )
  {
    return new ReplicationsBase.ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ReplicationHistoryTable.this.renderNoFlush(jamonWriter);
      }
    };
  }

}
