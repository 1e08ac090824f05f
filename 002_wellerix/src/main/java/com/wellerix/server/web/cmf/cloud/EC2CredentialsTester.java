/*
 * Checks a pair of EC2 access credentials by making one real EC2 call through jclouds, and sorts
 * the outcome into success, authorization failure or unknown error.
 */
package com.wellerix.server.web.cmf.cloud;

import org.jclouds.ContextBuilder;
import org.jclouds.aws.ec2.AWSEC2Api;
import org.jclouds.compute.ComputeServiceContext;
import org.jclouds.ec2.EC2Api;
import org.jclouds.ec2.options.DescribeRegionsOptions;
import org.jclouds.rest.AuthorizationException;

/**
 * Tests Amazon EC2 credentials.
 */
public class EC2CredentialsTester extends CloudCredentialsTesterBase {
  @Override
  protected CredentialsTestResult credentialsValid(String accessId, String secretKey) {
    ComputeServiceContext context =
        ContextBuilder.newBuilder("aws-ec2").credentials(accessId, secretKey)
            .buildView(ComputeServiceContext.class);

    EC2Api client = context.unwrapApi(AWSEC2Api.class);

    try {
      // Listing regions needs valid credentials but changes nothing; an absent region API makes
      // get() throw, and that lands in UNKNOWN_ERROR.
      client.getAvailabilityZoneAndRegionApi().get().
          describeRegions(new DescribeRegionsOptions[0]);
      LOG.debug("EC2 Credentials valid");
      return CredentialsTestResult.SUCCESS;
    } catch (AuthorizationException e) {
      LOG.debug("EC2 authorization failed: {}", e.getMessage());
      return CredentialsTestResult.AUTHORIZATION_FAILED;
    } catch (Exception e) {
      LOG.debug("EC2 credentials test failed: {}", e.getMessage());
      return CredentialsTestResult.UNKNOWN_ERROR;
    } finally {
      // The context is closed on every path, failures included.
      context.close();
    }
  }
}
