-- The database, user and table that fixpriv reads through db.properties; safe to load again.
CREATE DATABASE IF NOT EXISTS billing;
CREATE USER IF NOT EXISTS 'billing'@'localhost' IDENTIFIED BY 'billing_pw';
GRANT ALL PRIVILEGES ON billing.* TO 'billing'@'localhost';

CREATE TABLE IF NOT EXISTS billing.billingservice (
  billingservice_no INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  service_code VARCHAR(10),
  region VARCHAR(2)
);
