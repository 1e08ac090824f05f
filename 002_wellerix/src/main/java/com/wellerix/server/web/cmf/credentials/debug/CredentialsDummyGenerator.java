package com.wellerix.server.web.cmf.credentials.debug;

import com.wellerix.cmf.model.DbCredential;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

/**
 * This provides a convenient mechanism for debugging the UI.
 */
public class CredentialsDummyGenerator {

  private CredentialsDummyGenerator() {
  }

  public static List<DbCredential> generateDummyCredentials(int dummyCredentialCount) throws IOException {
    List<DbCredential> dbCredentials = Lists.newArrayList();
    // A count of zero or less yields an empty list.
    for (int i=0; i < dummyCredentialCount; i++) {
      DbCredential credential = new DbCredential(String.format("user%02d/instance%02d@REALM.%02d",
          (int)(Math.random() * 50),
          (int)(Math.random() * 20),
          (int)(Math.random() * 20)), "keytab".getBytes("UTF-8"));
      // Ids follow the loop index, so they are unique within the list even when principals repeat.
      credential.setId((long) i);
      dbCredentials.add(credential);
    }
    return dbCredentials;
  }
}
