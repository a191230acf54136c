-- Test data for H2 and PostgreSQL alike; each statement only creates what is not there yet.
CREATE TABLE IF NOT EXISTS CONTACT (ID, ACCOUNT_ID, NAME, BIRTHDATE, UPDATED, NOTE) AS SELECT * FROM (VALUES
  (9, 20, 'Grace Hopper', DATE '1906-12-09', TIMESTAMP '2024-03-03 11:15:00', 'COBOL & <FLOW-MATIC>'),
  (10, 100, 'Ada Lovelace', DATE '1815-12-10', TIMESTAMP '2024-03-01 09:30:00', NULL),
  (100, 100, 'Charles Babbage', DATE '1791-12-26', TIMESTAMP '2024-03-02 10:00:00', 'Engines'),
  (1000, 20, 'Left out by the preQuery', DATE '2000-01-01', TIMESTAMP '2024-03-04 00:00:00', NULL)) AS V;
CREATE TABLE IF NOT EXISTS CONTACT_EMAIL (CONTACT_ID, EMAIL) AS SELECT * FROM (VALUES
  (10, 'countess@example.com'), (9, 'grace@example.com'), (10, 'ada@example.com'), (1000, 'nobody@example.com')) AS V;
CREATE TABLE IF NOT EXISTS ACCOUNT_INDUSTRY (ACCOUNT_ID, INDUSTRY) AS SELECT * FROM (VALUES
  (100, 'Computing'), (20, 'Navy'), (100, 'Mathematics')) AS V;
CREATE TABLE IF NOT EXISTS SETTING (PARAM, VAL) AS SELECT * FROM (VALUES ('maxId', '100'), ('owner', 'test')) AS V;
