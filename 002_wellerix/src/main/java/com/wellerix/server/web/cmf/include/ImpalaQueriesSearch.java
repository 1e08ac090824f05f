/*
 * Proxy for the Impala queries search panel. All three arguments are required, so there are no
 * fluent setters and no default flags. renderNoFlush stores the service and both attribute lists
 * in the ImplData, has the template manager build the implementation, renders it and resets the
 * data. render adds a flush, and makeRenderer captures the three arguments for a later render.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import java.util.List;

import java.io.IOException;

/**
 * Proxy for the search panel of an Impala service's queries page: the filter box, suggested
 * filters and the attributes the user may select.
 */
@org.jamon.annotations.Template(
  signature="3E30E483BED87CCF25EEE0619D00805C",
  requiredArguments={@org.jamon.annotations.Argument(name="service", type="DbService"), @org.jamon.annotations.Argument(name="availableAttributes", type="List<AvroFilterMetadata>"), @org.jamon.annotations.Argument(name="userSelectedAttributes", type="List<String>")}
)
public class ImpalaQueriesSearch
  extends org.jamon.AbstractTemplateProxy
{

  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setService(DbService service) { m_service = service; }
    private DbService m_service;
    public DbService getService() { return m_service; }

    /**
     * The setter stores the list as given, not a copy, so later changes the caller makes to it are
     * visible through the getter.
     */
    public void setAvailableAttributes(List<AvroFilterMetadata> availableAttributes) { m_availableAttributes = availableAttributes; }
    private List<AvroFilterMetadata> m_availableAttributes;
    public List<AvroFilterMetadata> getAvailableAttributes() { return m_availableAttributes; }

    /**
     * The user's selection is a list of plain strings, kept separate from the AvroFilterMetadata
     * list of available attributes.
     */
    public void setUserSelectedAttributes(List<String> userSelectedAttributes) { m_userSelectedAttributes = userSelectedAttributes; }
    private List<String> m_userSelectedAttributes;
    public List<String> getUserSelectedAttributes() { return m_userSelectedAttributes; }
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter) throws IOException;
  }

  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() { return new ImplData(); }

  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }

  public ImpalaQueriesSearch(org.jamon.TemplateManager p_manager) { super(p_manager); }

  protected ImpalaQueriesSearch(String p_path) { super(p_path); }

  public ImpalaQueriesSearch()
  {
    super("/com/wellerix/server/web/cmf/include/ImpalaQueriesSearch");
  }

  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // A replacement implementation needs a public (TemplateManager,
      // ImpalaQueriesSearch.ImplData) constructor. Checked reflection failures are rethrown as
      // RuntimeException.
      return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImpalaQueriesSearch.ImplData.class }).newInstance(getTemplateManager(), getImplData());
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ImpalaQueriesSearchImpl(getTemplateManager(), getImplData());
  }

  // All three arguments are captured at this point. Each renderTo passes them to render, so every
  // use flushes the writer.
  public org.jamon.Renderer makeRenderer(final DbService service, final List<AvroFilterMetadata> availableAttributes, final List<String> userSelectedAttributes) {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(final java.io.Writer jamonWriter) throws IOException {
        ImpalaQueriesSearch.this.render(jamonWriter, service, availableAttributes, userSelectedAttributes);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final DbService service, final List<AvroFilterMetadata> availableAttributes, final List<String> userSelectedAttributes) throws IOException {
    renderNoFlush(jamonWriter, service, availableAttributes, userSelectedAttributes);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final DbService service, final List<AvroFilterMetadata> availableAttributes, final List<String> userSelectedAttributes) throws IOException {
    // All three values are set before constructImpl, because the implementation is built from this
    // ImplData.
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setAvailableAttributes(availableAttributes);
    implData.setUserSelectedAttributes(userSelectedAttributes);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clears the stored arguments once rendering is done, so this proxy can be rendered again with
    // new values.
    reset();
  }
}
