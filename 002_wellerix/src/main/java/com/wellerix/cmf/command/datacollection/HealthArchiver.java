package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.wellerix.cmon.firehose.nozzle.AvroHealthSubject;
import com.wellerix.cmon.firehose.nozzle.AvroHealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.SubjectType;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Archiver for host, service, and role health. Collects the health from the Service Monitor and
 * the Host Monitor using their bulk request API.
 */
public class HealthArchiver extends DataArchiver {

  private static final Logger LOG = LoggerFactory.getLogger(HealthArchiver.class);

  private final BulkHealthRequest bulkHealthRequest;
  private final MgmtServiceLocator mgmtServiceLocator;

  public HealthArchiver(File archiveDir,
      ServiceDataProvider sdp,
      BulkHealthRequest bulkHealthRequest,
      MgmtServiceLocator mgmtServiceLocator) {
    super(archiveDir, sdp);
    this.bulkHealthRequest = bulkHealthRequest;
    this.mgmtServiceLocator = mgmtServiceLocator;
  }

  @Override
  public void archive() throws Exception {

    // health reports for service, role, and hosts.
    List<EntityHealthReport> serviceAndRoleReports = Lists.newArrayList();
    List<EntityHealthReport> hostReports = Lists.newArrayList();

    // get health from the SMON and HMON. These can fail, so log the error and move on.
    try {
      // The subjects are fetched first; the reports returned by the request line up with them.
      List<AvroHealthSubject> subjects = bulkHealthRequest.getServiceAndRoleSubjects();
      List<AvroHealthReport> reports = bulkHealthRequest.makeServiceAndRoleRequest(mgmtServiceLocator);
      addPerfData("smonRequestElapsedTimeMillis", bulkHealthRequest.getSmonRequestElapsedTimeMillis());
      // Subjects present but no reports are treated as a Service Monitor failure, and nothing is
      // added; with no subjects, an empty report list is normal and passes through.
      if (!subjects.isEmpty() && reports.isEmpty()) {
        LOG.error("Failed to get service and role health reports from the Service Monitor. Service and role health reports will not be present in the support bundle. Check the Service Monitor log for more detail.");
      } else {
        // Reports are paired with subjects by position, so both lists must come from the same
        // request cycle in the same order.
        serviceAndRoleReports.addAll(createEntityHealthReports(reports, subjects));
      }
    } catch (BulkHealthRequestException e) {
      LOG.error("Was unable to retrieve service and role health reports.", e);
    }

    try {
      List<AvroHealthSubject> subjects = bulkHealthRequest.getHostSubjects();
      List<AvroHealthReport> reports = bulkHealthRequest.makeHostRequest(mgmtServiceLocator);
      addPerfData("hmonRequestElapsedTimeMillis", bulkHealthRequest.getHmonRequestElapsedTimeMillis());
      // Same rule as for services and roles: no reports for a non-empty subject list means the
      // Host Monitor request failed.
      if (!subjects.isEmpty() && reports.isEmpty()) {
        LOG.error("Failed to get host health reports from the Host Monitor. Host health reports will not be present in the support bundle. Check the Host Monitor log for more detail.");
      } else {
        hostReports.addAll(createEntityHealthReports(reports, subjects));
      }
    } catch (BulkHealthRequestException e) {
      LOG.error("Was unable to retrieve host health reports.", e);
    }

    // Group health results by entity type so that each type is written together
    Multimap<String, EntityHealthReport> entityHealthReportsByType = HashMultimap.create();
    for (EntityHealthReport report : Iterables.concat(serviceAndRoleReports, hostReports)) {
      entityHealthReportsByType.put(report.getEntityType(), report);
    }

    for (String entityType : entityHealthReportsByType.keySet()) {
      addHealthReportsToArchive(entityType, Lists.newArrayList(entityHealthReportsByType.get(
          entityType)));
    }
  }

  /**
   * Helper method to add a list of health of reports of the given type to the archive.
   */
  private void addHealthReportsToArchive(String entityType, List<EntityHealthReport> healthReports)
      throws IOException {
    File fileInArchive = getFileForHealth(entityType);

    // Reports are sorted by entity name so each file has a stable order; a null name would throw
    // NullPointerException here.
    Collections.sort(healthReports, new Comparator<EntityHealthReport>() {
      @Override
      public int compare(EntityHealthReport one, EntityHealthReport two) {
        return one.getEntityName().compareTo(two.getEntityName());
      }
    });
    addToArchive(fileInArchive.getPath(), healthReports);
  }

  /**
   * Maps health of a certain type (service, role, or host) to its data file. Health is stored in its
   * own file for each type.
   */
  private File getFileForHealth(String entityType) {
    if (entityType.equals("service")) {
      return DataCollectionConstants.SERVICES_HEALTH_FILE;
    }
    if (entityType.equals("role")) {
      return DataCollectionConstants.ROLES_HEALTH_FILE;
    }
    return DataCollectionConstants.HOSTS_HEALTH_FILE;
  }

  /**
   * Helper method to convert the AvroHealthReports and AvroHealthSubjects into EntityHealthReports.
   * The subject supplies the entity name, type and version that the report lacks.
   */
  private List<EntityHealthReport> createEntityHealthReports(List<AvroHealthReport> reports,
      List<AvroHealthSubject> subjects) {
    // Rejects unequal list sizes with IllegalArgumentException, because reports are matched to
    // subjects by index.
    Preconditions.checkArgument(reports.size() == subjects.size(),
        "Mismatched reports and subjets lists: " + reports.size() + " reports. " + subjects.size() + " subjects.");

    List<EntityHealthReport> entityHealthReports = Lists.newArrayList();
    int index = 0;
    for (AvroHealthReport report : reports) {
      AvroHealthSubject subject = subjects.get(index);
      // Assemble list of health test results
      List<EntityHealthTestResult> testResults = Lists.newArrayList();
      for (AvroHealthTestResult testResult : report.getTestResults()) {
        testResults.add(new EntityHealthTestResult(testResult.getTestName(),
            HealthTestResult.Summary.fromInt(testResult.getSummary()).name(),
            testResult.getExplanation(),
            testResult.getSuppressed()));
      }
      // Determine what type of entity we have
      String entityType = null;
      // Summaries are stored by enum name, so an integer code that fromInt does not map would fail
      // the whole conversion.
      SubjectType subjectType = SubjectType.fromString(subject.getSubjectType());
      if (subjectType.isServiceSubjectType()) {
        entityType = "service";
      } else if (subjectType.isRoleSubjectType()) {
        entityType = "role";
      } else if (subjectType.isHostSubjectType()) {
        entityType = "host";
      } else {
        // Subjects of any other type are left out of the archive.
        index++;
        continue;
      }

      entityHealthReports.add(new EntityHealthReport(subject.getContextKey(),
          entityType,
          subject.getSubjectVersion(),
          HealthTestResult.Summary.fromInt(report.getSummary()).name(),
          testResults));
      index++;
    }

    return entityHealthReports;
  }

  /**
   * Contains the health of an entity written to the archive.
   */
  private static class EntityHealthReport {
    private final String entityName;
    private final String entityType;
    private final String entityVersion;
    private final String summary;
    private final List<EntityHealthTestResult> testResults;

    public EntityHealthReport(String entityName,
        String entityType,
        String entityVersion,
        String summary,
        List<EntityHealthTestResult> testResults) {
      this.entityName = entityName;
      this.entityType = entityType;
      this.entityVersion = entityVersion;
      this.summary = summary;
      this.testResults = testResults;
    }

    public String getEntityName() {
      return entityName;
    }

    public String getEntityType() {
      return entityType;
    }

    public String getEntityVersion() {
      return entityVersion;
    }

    public String getSummary() {
      return summary;
    }

    public List<EntityHealthTestResult> getTestResults() {
      return testResults;
    }
  }

  /**
   * Contains data about a health test.
   */
  private static class EntityHealthTestResult {
    private final String testName;
    private final String summary;
    private final String explanation;
    private final boolean suppressed;

    public EntityHealthTestResult(String testName, String summary, String explanation,
        boolean suppressed) {
      this.testName = testName;
      this.summary = summary;
      this.explanation = explanation;
      this.suppressed = suppressed;
    }

    public String getTestName() {
      return testName;
    }

    public String getSummary() {
      return summary;
    }

    public String getExplanation() {
      return explanation;
    }

    public boolean isSuppressed() {
      return suppressed;
    }
  }
}
