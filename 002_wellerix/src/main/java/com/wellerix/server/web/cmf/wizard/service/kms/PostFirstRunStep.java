/*
 * A proxy through which callers render the post-first-run page fragment from an HDFS service, a
 * KMS service and a list of description strings. Each render call stores the three arguments in
 * the proxy's ImplData. It then asks the TemplateManager for an implementation instance built over
 * that data, lets that instance write to the Writer, and finally calls reset. makeRenderer defers
 * all of this until the renderer's renderTo runs. render differs from renderNoFlush only in that
 * it flushes the Writer afterwards.
 */
package com.wellerix.server.web.cmf.wizard.service.kms;

import com.wellerix.cmf.model.DbService;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

/**
 * The annotation declares the three required arguments in the same order the render methods take
 * them.
 */
@Template(signature = "1F71735912F68EAA320BEB1D389F98A0", requiredArguments = {@Argument(name = "hdfsService", type = "DbService"), @Argument(name = "kmsService", type = "DbService"), @Argument(name = "descs", type = "List<String>")})
public class PostFirstRunStep extends AbstractTemplateProxy {

  public PostFirstRunStep(TemplateManager p_manager) {
    super(p_manager);
  }

  protected PostFirstRunStep(String p_path) {
    super(p_path);

  }

  public PostFirstRunStep() {
    // The no-argument constructor names the template by its resource path in this package.
    super("/com/wellerix/server/web/cmf/wizard/service/kms/PostFirstRunStep");

  }

  // Holds the argument values from the moment renderNoFlush sets them until the implementation's
  // constructor reads them.
  public static class ImplData extends AbstractTemplateProxy.ImplData {
    private DbService m_hdfsService;

    public void setHdfsService(DbService hdfsService) {
      m_hdfsService = hdfsService;
    }

    public DbService getHdfsService() {
      return m_hdfsService;
    }

    private DbService m_kmsService;

    public void setKmsService(DbService kmsService) {
      m_kmsService = kmsService;
    }

    public DbService getKmsService() {
      return m_kmsService;
    }

    private List<String> m_descs;

    public void setDescs(List<String> descs) {
      m_descs = descs;
    }

    public List<String> getDescs() {
      return m_descs;
    }

  }

  public static interface Intf extends AbstractTemplateProxy.Intf {

    void renderNoFlush(Writer jamonWriter) throws IOException;

  }

  @Override
  protected ImplData makeImplData() {
    return new ImplData();
  }

  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }

  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class) {
    try {
      // Looks up the constructor that takes a TemplateManager and this ImplData, as
      // PostFirstRunStepImpl declares. Unchecked exceptions pass through unchanged, while checked
      // ones, such as a missing constructor, are wrapped in a RuntimeException.
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, PostFirstRunStep.ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  protected AbstractTemplateImpl constructImpl() {
    return new PostFirstRunStepImpl(getTemplateManager(), getImplData());
  }

  public Renderer makeRenderer(final DbService hdfsService, final DbService kmsService, final List<String> descs) {
    return new AbstractRenderer() {

      public void renderTo(Writer jamonWriter) throws IOException {
        PostFirstRunStep.this.render(jamonWriter, hdfsService, kmsService, descs);
      }

    };
  }

  public void render(Writer jamonWriter, DbService hdfsService, DbService kmsService, List<String> descs) throws IOException {
    renderNoFlush(jamonWriter, hdfsService, kmsService, descs);
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter, DbService hdfsService, DbService kmsService, List<String> descs) throws IOException {
    ImplData implData = getImplData();
    implData.setHdfsService(hdfsService);
    implData.setKmsService(kmsService);
    implData.setDescs(descs);
    // The manager builds the implementation from the ImplData filled in above, so the setters must
    // run before this call.
    final Intf instance = (Intf) getTemplateManager().constructImpl(PostFirstRunStep.this);
    instance.renderNoFlush(jamonWriter);
    // reset runs only when rendering returns normally, because no finally block guards it.
    reset();
  }

}
