/*
 * Renders the heatmap popup dialog through Jamon, as a modal dialog built on ModalDialogBase.
 * Callers hand over the entity, test name, chart descriptors, instant and mode, and renderNoFlush
 * stores them in the per-render ImplData. It then asks the TemplateManager for an implementation
 * built from that data (HeatmapPopupImpl by default), writes it out and resets. makeRenderer and
 * makeParentRenderer defer the same call until a writer is available, and render adds a flush.
 * Arguments live in the shared ImplData between set and reset, so one instance should not render
 * on two threads at once.
 */
package com.wellerix.server.web.common.charts.include.heatmap;

import com.wellerix.server.web.cmon.HeatmapDescriptor;
import com.wellerix.server.web.common.ModalDialogBase;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;
import org.joda.time.Instant;

/**
 * The optional arguments, such as id and dialogClass, are stored in ModalDialogBase.ImplData,
 * which this ImplData extends; HeatmapPopupImpl supplies its own defaults for id and dialogClass
 * when a caller leaves them unset.
 */
@Template(
    signature = "E1CCE6A42ACAF7E4D4C39AEA98072B2B",
    inheritanceDepth = 1,
    requiredArguments = {
      @Argument(name = "entity", type = "HeatmapEntity"),
      @Argument(name = "testName", type = "String"),
      @Argument(name = "descriptors", type = "List<HeatmapDescriptor>"),
      @Argument(name = "instant", type = "Instant"),
      @Argument(name = "currentMode", type = "boolean")
    },
    optionalArguments = {
      @Argument(name = "focusFooterButton", type = "boolean"),
      @Argument(name = "destroyOnClose", type = "boolean"),
      @Argument(name = "id", type = "String"),
      @Argument(name = "defaultVisible", type = "boolean"),
      @Argument(name = "showCloseButton", type = "boolean"),
      @Argument(name = "dialogClass", type = "String")
    },
    methods = {
      @Method(name = "footer"),
      @Method(name = "title"),
      @Method(name = "cancelButton"),
      @Method(name = "closeButton", optionalArguments = @Argument(name = "clazz", type = "String")),
      @Method(name = "end"),
      @Method(name = "dismissButton", requiredArguments = {
        @Argument(name = "label", type = "String"),
        @Argument(name = "clazz", type = "String")
      })
    }
)
public class HeatmapPopup extends ModalDialogBase {

  public HeatmapPopup(TemplateManager p_manager) {
    super(p_manager);
  }

  // Lets a subclass point the proxy at a different template path.
  protected HeatmapPopup(String p_path) {
    super(p_path);
  }

  // Binds the proxy to this template's own path.
  public HeatmapPopup() {
    super("/com/wellerix/server/web/common/charts/include/heatmap/HeatmapPopup");
  }

  // Holds the five required arguments for one render; HeatmapPopupImpl copies them into final
  // fields when it is constructed, so setting them after construction has no effect on that
  // implementation.
  public static class ImplData extends ModalDialogBase.ImplData {
    private HeatmapEntity m_entity;
    private String m_testName;
    private List<HeatmapDescriptor> m_descriptors;
    private Instant m_instant;
    private boolean m_currentMode;

    public void setEntity(HeatmapEntity entity) {
      m_entity = entity;
    }

    public HeatmapEntity getEntity() {
      return m_entity;
    }

    public void setTestName(String testName) {
      m_testName = testName;
    }

    public String getTestName() {
      return m_testName;
    }

    public void setDescriptors(List<HeatmapDescriptor> descriptors) {
      m_descriptors = descriptors;
    }

    public List<HeatmapDescriptor> getDescriptors() {
      return m_descriptors;
    }

    public void setInstant(Instant instant) {
      m_instant = instant;
    }

    public Instant getInstant() {
      return m_instant;
    }

    public void setCurrentMode(boolean currentMode) {
      m_currentMode = currentMode;
    }

    public boolean getCurrentMode() {
      return m_currentMode;
    }
  }

  public interface Intf extends ModalDialogBase.Intf {
    void renderNoFlush(Writer p0) throws IOException;
  }

  // Called by the base proxy to create the argument holder, which is why getImplData can cast the
  // result to HeatmapPopup.ImplData.
  protected AbstractTemplateProxy.ImplData makeImplData() {
    return new HeatmapPopup.ImplData();
  }

  @Override
  public HeatmapPopup.ImplData getImplData() {
    return (HeatmapPopup.ImplData) super.getImplData();
  }

  // Builds an implementation of a given class by reflection; the class must have a public
  // constructor taking (TemplateManager, HeatmapPopup.ImplData). Runtime exceptions pass through
  // unchanged, while checked ones from the lookup or the constructor are wrapped in a
  // RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class) {
    try {
      return (AbstractTemplateImpl) p_class.getConstructor(TemplateManager.class, HeatmapPopup.ImplData.class)
          .newInstance(getTemplateManager(), getImplData());
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  protected AbstractTemplateImpl constructImpl() {
    return new HeatmapPopupImpl(getTemplateManager(), getImplData());
  }

  // The arguments are captured now, but nothing is written until renderTo is called, which then
  // renders and flushes.
  public Renderer makeRenderer(HeatmapEntity entity, String testName, List<HeatmapDescriptor> descriptors,
      Instant instant, boolean currentMode) {
    return new AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter) throws IOException {
        HeatmapPopup.this.render(jamonWriter, entity, testName, descriptors, instant, currentMode);
      }
    };
  }

  public void render(Writer jamonWriter, HeatmapEntity entity, String testName, List<HeatmapDescriptor> descriptors,
      Instant instant, boolean currentMode) throws IOException {
    renderNoFlush(jamonWriter, entity, testName, descriptors, instant, currentMode);
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter, HeatmapEntity entity, String testName,
      List<HeatmapDescriptor> descriptors, Instant instant, boolean currentMode) throws IOException {
    HeatmapPopup.ImplData implData = getImplData();
    implData.setEntity(entity);
    implData.setTestName(testName);
    implData.setDescriptors(descriptors);
    implData.setInstant(instant);
    implData.setCurrentMode(currentMode);
    // Construction reads the ImplData filled just above, so the setters must run before this call.
    HeatmapPopup.Intf instance = (HeatmapPopup.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clears the stored arguments so they don't carry over into the next render through this
    // proxy.
    reset();
  }

  // Lets a parent dialog template render this popup as its child; unlike makeRenderer, this path
  // never flushes.
  public ModalDialogBase.ParentRenderer makeParentRenderer(HeatmapEntity entity, String testName,
      List<HeatmapDescriptor> descriptors, Instant instant, boolean currentMode) {
    return new ModalDialogBase.ParentRenderer() {
      @Override
      protected void renderChild(Writer jamonWriter) throws IOException {
        HeatmapPopup.this.renderNoFlush(jamonWriter, entity, testName, descriptors, instant, currentMode);
      }
    };
  }

}
