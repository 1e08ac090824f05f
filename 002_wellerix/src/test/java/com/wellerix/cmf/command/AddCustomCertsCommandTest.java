/*
 * Builds add-certificate arguments for two hosts, runs the command's work construction on them,
 * and checks what kind of work comes back.
 */
package com.wellerix.cmf.command;

import com.wellerix.api.model.ApiHostCertInfo;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableList;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test case for AddCustomCertsCommand
 */
public class AddCustomCertsCommandTest extends MockBaseTest {
  /**
   * Each entry sets a hostname, a certificate file name and a key file name, so the two hosts
   * differ only in their number.
   */
  private AddCustomCertsCmdArgs getTestArgs() {
    AddCustomCertsCmdArgs args = new AddCustomCertsCmdArgs();

    ApiHostCertInfo host2Info = new ApiHostCertInfo();

    host2Info.setHostname("hostname2");
    host2Info.setCertificate("host2-cert.pem");
    host2Info.setKey("host2-key.pem");

    ApiHostCertInfo host3Info = new ApiHostCertInfo();
    host3Info.setHostname("hostname3");
    host3Info.setCertificate("host3-cert.pem");
    host3Info.setKey("host3-key.pem");

    args.setHostCerts(ImmutableList.of(host2Info, host3Info));

    return args;
  }

  @Test
  public void testConstructWork() {
    // constructWork gets null as its first argument, and its result is cast to SeqCmdWork, so any
    // other work type makes the test fail with a ClassCastException.
    AddCustomCertsCommand cmd = new AddCustomCertsCommand(sdp);
    // Two hosts still produce a single step, so one AddCustomCertsCmdWork handles all hosts.
    SeqCmdWork work = (SeqCmdWork) cmd.constructWork(null, getTestArgs());

    Assert.assertEquals(1, work.getSteps().size());
    Assert.assertTrue(work.getSteps().get(0).getWork() instanceof AddCustomCertsCmdWork);
  }
}
