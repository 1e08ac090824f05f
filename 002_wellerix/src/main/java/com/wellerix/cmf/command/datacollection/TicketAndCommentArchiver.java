/*
 * Writes two text entries at the archive root, the ticket number and the user's comments, each
 * ending in a newline.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.service.ServiceDataProvider;

import java.io.File;

public class TicketAndCommentArchiver extends DataArchiver {
  // External ticket ID string.
  private String ticketNumber;
  // User comments.
  private String comments;

  public TicketAndCommentArchiver(File archiveDir, ServiceDataProvider sdp,
                                  String ticketNumber, String comments) {
    super(archiveDir, sdp);
    this.ticketNumber = ticketNumber;
    this.comments = comments;
  }

  @Override
  protected void archive() throws Exception {
    // String concatenation turns a null ticket number or comment into the text "null" rather than
    // failing.
    addToArchive("ticket_number.txt", ticketNumber + "\n");
    addToArchive("comments.txt", comments + "\n");
  }
}
