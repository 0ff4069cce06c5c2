-- The database that Communicator fills: readings, record headers and the footer, and its user.
CREATE DATABASE IF NOT EXISTS readings_db;
USE readings_db;
CREATE TABLE IF NOT EXISTS readings (pulse INT, o2 INT, status INT, patientID INT, uploadID BIGINT);
CREATE TABLE IF NOT EXISTS header (c0 INT,c1 INT,c2 INT,c3 INT,c4 INT,c5 INT,c6 INT,c7 INT,c8 INT,c9 INT,c10 INT,c11 INT,c12 INT,c13 INT,c14 INT,c15 INT,c16 INT,c17 INT,c18 INT,c19 INT,c20 INT,c21 INT,c22 INT,c23 INT,c24 INT,c25 INT,c26 INT,
    uploadID BIGINT, patientID INT, comment VARCHAR(255), ref BIGINT);
CREATE TABLE IF NOT EXISTS footer (c0 INT,c1 INT,c2 INT,c3 INT,c4 INT,c5 INT,c6 INT,c7 INT,c8 INT,c9 INT,c10 INT,c11 INT,c12 INT,c13 INT,c14 INT,c15 INT,c16 INT,c17 INT,c18 INT,c19 INT,c20 INT,c21 INT,c22 INT,c23 INT,c24 INT,c25 INT,c26 INT,
    uploadID BIGINT, patientID INT);
CREATE USER IF NOT EXISTS 'app_user'@'localhost' IDENTIFIED BY '<DB_PASSWORD>';
GRANT ALL ON readings_db.* TO 'app_user'@'localhost';
