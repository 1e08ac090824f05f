/*
 * The HDFS disable-high-availability wizard (hdfs/DisableHAWizardPage): the NameNode that stays
 * and the host of the new SecondaryNameNode, the review, the command and the clean-up, as the
 * generic wizard makes them for this page's step ids.
 */
define("cloudera/cmf/wizard/service/hdfs/DisableHAWizard", ["cloudera/cmf/wizard/WizardBase",
    "cloudera/cmf/wizard/service/DisableHAWizard"], function(WizardBase, GenericDisableHAWizard) {

  function DisableHAWizard(options) {
    this.wizard = new WizardBase(options, GenericDisableHAWizard.steps(options));
  }

  return DisableHAWizard;
});
