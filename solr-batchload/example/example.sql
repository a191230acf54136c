-- Example data for the README's batch load. The loader's JDBC URL runs this script on every
-- connection, so each statement only creates what is not there yet.
CREATE TABLE IF NOT EXISTS CONTACT (ID, ACCOUNT_ID, NAME, BIRTHDATE, UPDATED, NOTE) AS SELECT * FROM (VALUES
  (1, 100, 'Ada Lovelace', DATE '1815-12-10', TIMESTAMP '2024-03-01 09:30:00', 'Analyst & <engine> notes'),
  (2, 100, 'Charles Babbage', DATE '1791-12-26', TIMESTAMP '2024-03-02 10:00:00', NULL),
  (3, 200, 'Grace Hopper', DATE '1906-12-09', TIMESTAMP '2024-03-03 11:15:00', 'COBOL'));

CREATE TABLE IF NOT EXISTS CONTACT_EMAIL (CONTACT_ID, EMAIL) AS SELECT * FROM (VALUES
  (1, 'ada@example.com'),
  (1, 'countess@example.com'),
  (3, 'grace@example.com'));

CREATE TABLE IF NOT EXISTS ACCOUNT_INDUSTRY (ACCOUNT_ID, INDUSTRY) AS SELECT * FROM (VALUES
  (100, 'Computing'),
  (100, 'Mathematics'),
  (200, 'Navy'));
