package com.wellerix.server.web.cmf.cloud;

import org.jclouds.aws.ec2.AWSEC2Client;
import org.jclouds.compute.ComputeServiceContext;
import org.jclouds.compute.ComputeServiceContextFactory;
import org.jclouds.ec2.EC2Client;
import org.jclouds.ec2.options.DescribeRegionsOptions;
import org.jclouds.rest.AuthorizationException;

/**
 * Tests Amazon EC2 credentials.
 */
public class EC2CredentialsTester extends CloudCredentialsTesterBase {
  @Override
  protected CredentialsTestResult credentialsValid(String accessId, String secretKey) {
    // The context uses the jclouds "aws-ec2" provider with the given access id and secret key.
    ComputeServiceContext context =
        new ComputeServiceContextFactory().createContext("aws-ec2", accessId, secretKey);

    EC2Client client =
        AWSEC2Client.class.cast(
            context.getProviderSpecificContext()
            .getApi());

    try {
      // describeRegions is a cheap call that needs valid credentials; its result is not used.
      client.getAvailabilityZoneAndRegionServices().
          describeRegions(new DescribeRegionsOptions[0]);
      LOG.debug("EC2 Credentials valid");
      return CredentialsTestResult.SUCCESS;
    } catch (AuthorizationException e) {
      LOG.debug("EC2 authorization failed: {}", e.getMessage());
      return CredentialsTestResult.AUTHORIZATION_FAILED;
    } catch (Exception e) {
      LOG.debug("EC2 credentials test failed: {}", e.getMessage());
      return CredentialsTestResult.UNKNOWN_ERROR;
    }
  }
}
