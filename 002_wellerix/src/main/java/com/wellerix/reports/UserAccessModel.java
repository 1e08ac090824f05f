package com.wellerix.reports;

import com.wellerix.headlamp.api.AccessSearchResponse;
import com.wellerix.headlamp.api.FileSearchResult;
import com.wellerix.server.common.CsvInMemoryGenerator;
import com.wellerix.server.web.common.I18n;

/**
 * Holds the result of a user access search on an HDFS service, together with
 * the service and nameservice names, and renders it as CSV.
 */
public class UserAccessModel {
  private final String hdfsName;
  private final String nameservice;

  private AccessSearchResponse userAccess;

  /**
   * The response is kept as given. getCSVData dereferences it without a null check, so a null
   * response fails on the first call.
   */
  public UserAccessModel(String hdfsName, String nameservice, AccessSearchResponse userAccess) {
    this.hdfsName = hdfsName;
    this.nameservice = nameservice;
    this.userAccess = userAccess;
  }

  public CsvInMemoryGenerator getCSVData() {
    CsvInMemoryGenerator csv = new CsvInMemoryGenerator();

    // Push service and nameservice names to CSV
    csv.currentRow().addCell(I18n.t("label.service"))
        .addCell(hdfsName);

    // The nameservice cells are optional and go on the same row as the service name. A null
    // nameservice leaves that row two cells wide.
    if (nameservice != null) {
      csv.currentRow().addCell(I18n.t("label.nameservice"))
          .addCell(nameservice);
    }
    csv.addNewLine();

    // Add number of results to the CSV
    csv.currentRow().addCell(I18n.t("label.numResults"))
        .addCell(userAccess.getSearchResultsSize());
    csv.addNewLine();

    // Push out header row
    addHeaderRow(csv);
    csv.addNewLine();

    // Push out all rows
    for (FileSearchResult res : userAccess.getSearchResults()) {
      csv.currentRow()
          .addCell(res.path)
          .addCell(res.owner)
          .addCell(Integer.toOctalString(res.mode & 0777))
          .addCell(res.size);
      csv.addNewLine();
    }
    // An empty line ends the result block. With no results, the header row is followed directly by
    // that empty line.
    csv.addNewLine();

    return csv;
  }

  /**
   * Adds the header row for the list of search results:
   * path, owner, permissions and cumulative size.
   * @param csv
   */
  private void addHeaderRow(CsvInMemoryGenerator csv) {
    csv.currentRow()
        .addCell(I18n.t("label.reports.path"))
        .addCell(I18n.t("label.reports.owner"))
        .addCell(I18n.t("label.reports.permissions"))
        .addCell(I18n.t("label.reports.cumulativeSize"));
  }
}
