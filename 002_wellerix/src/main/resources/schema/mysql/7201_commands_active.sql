-- COMMANDS.ACTIVE holds 0 or 1 (Hibernate type numeric_boolean), so that the queries that compare
-- it with 1 and those that compare it with true both run.
alter table COMMANDS modify ACTIVE tinyint;
