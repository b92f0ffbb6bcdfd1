-- Tables of the example beans (H2): java -cp "$CP" org.h2.tools.RunScript -url jdbc:h2:./target/ejbexample -user sa -script examples/ejb/tables.sql
CREATE TABLE IF NOT EXISTS NOTES (ID INT AUTO_INCREMENT PRIMARY KEY, TEXT VARCHAR(100));
CREATE TABLE IF NOT EXISTS ACCOUNTS (ID INT PRIMARY KEY, OWNER VARCHAR(40), BALANCE DOUBLE);
