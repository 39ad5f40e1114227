-- Creates the runtime's schema on an empty Derby database; the tables of the entities follow from the
-- persistence unit RalsalorPU.
CREATE TABLE RALSALOR_VERSION (RALSALOR_VERSION VARCHAR(50) NOT NULL);
INSERT INTO RALSALOR_VERSION (RALSALOR_VERSION) VALUES ('7.1.0');
