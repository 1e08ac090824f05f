package com.wellerix.cmon.components;

import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.cmf.descriptors.CsdBasedMonitoringTypeInitializer;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.csd.HealthCsdInfo;
import com.wellerix.cmon.csd.MiniServiceDescriptor;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.kaiser.csd.CsdInfoBasedHealthTestDescriptors;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.components.CsdLocalRepository;
import com.wellerix.csd.components.MdlRegistry;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.csd.descriptors.ServiceMonitoringDefinitionsDescriptor;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Initialize cmon Monitoring types such as subjects, time series entities and health test categories.
 */
@Component(MonitoringTypesInitializer.BEAN_NAME)
public class MonitoringTypesInitializer {
  public static final String BEAN_NAME = "monitoringTypesInitializer";

  private final CsdLocalRepository csdLocalRepository;
  private final MdlRegistry mdlRegistry;
  // CSD & MDL information used in health monitoring.
  private final HealthCsdInfo healthCsdInfo = new HealthCsdInfo();

  @Autowired
  public MonitoringTypesInitializer(CsdLocalRepository csdLocalRepository, MdlRegistry mdlRegistry) {
    this.csdLocalRepository = checkNotNull(csdLocalRepository);
    this.mdlRegistry = checkNotNull(mdlRegistry);
  }

  @PostConstruct
  public void initialize() {
    // Types must be built before the flags below mark them ready for use.
    initializeMonitoringTypes();

    // Toggles the flag so that objects are aware that the initialization has finished.
    SubjectType.setInitialized(true);
    TimeSeriesEntityType.setInitialized(true);

    // healthCsdInfo is complete only after initializeMonitoringTypes() has marked it initialized.
    CsdInfoBasedHealthTestDescriptors.getInstance().initialize(healthCsdInfo);
  }

  public void initializeMonitoringTypes() {
    CsdBasedMonitoringTypeInitializer csdBasedMonitoringTypeInitializer = new CsdBasedMonitoringTypeInitializer();
    Map<String, ServiceDescriptor> serviceDescriptors = Maps.newHashMap();
    Map<String, ServiceMonitoringDefinitionsDescriptor> monitoringDescriptors = Maps.newHashMap();

    // 1. Add all (valid) installed CSD's into the datastructures so that CsdBasedMonitoringTypeInitializer and
    // HealthCsdInfo can initialize the monitoring data structures.
    for (CsdBundle csd : csdLocalRepository.getAvailableBundles()) {
      // Invalid bundles are skipped entirely, so they contribute neither services nor monitoring
      // definitions.
      if (!csd.isValidBundle()) {
        continue;
      }

      if (csd.containsServiceDefinition()) {
        // Bundles are keyed by name, so a later bundle with the same name replaces an earlier one.
        serviceDescriptors.put(csd.getName(), csd.getServiceDescriptor());
        healthCsdInfo.addService(new MiniServiceDescriptor(csd.getName(), csd.getServiceDescriptor()));
      }

      if (csd.containsServiceMonitoringDefinitions()) {
        monitoringDescriptors.put(csd.getName(), csd.getServiceMonitoringDefinitionsDescriptor());
      }
    }

    // 2. Add all MDL's into the datastructures so that CsdBasedMonitoringTypeInitializer can initialize the monitoring
    // data structures.
    for (MdlRegistry.MdlResource mdlBundle : mdlRegistry.getMonitoringDescriptors()) {
      // An MDL with the same name as a CSD replaces that CSD's monitoring definitions, since MDLs
      // are added second.
      monitoringDescriptors.put(mdlBundle.descriptor.getName(), mdlBundle.descriptor);
    }

    // 3. Initialize the actual monitoring data structures.
    csdBasedMonitoringTypeInitializer.initialize(serviceDescriptors, monitoringDescriptors);

    // Marks the health info complete only after all services have been added.
    healthCsdInfo.initialized();
  }

  public HealthCsdInfo getHealthCsdInfo() {
    return healthCsdInfo;
  }
}
