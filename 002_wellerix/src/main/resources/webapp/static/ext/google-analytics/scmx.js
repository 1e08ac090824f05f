/* Stand-in for the usage-data script that pages load when sending usage data is allowed: it sends nothing. */
