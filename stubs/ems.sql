-- Stand-in for the EMS database (an outside server that can't be had here): server memory, CPU
-- and disk samples, several a day per asset, with a few example rows dated around yesterday.
-- Load with: mariadb -h127.0.0.1 -uroot < stubs/ems.sql  (drops and creates database ems)
DROP DATABASE IF EXISTS ems;
CREATE DATABASE ems;
USE ems;

CREATE TABLE sms_memory (z_listid INT NOT NULL, z_dt DATETIME NOT NULL, xpct DOUBLE);
CREATE TABLE sms_cpu (z_listid INT NOT NULL, z_dt DATETIME NOT NULL, xbusyrate DOUBLE);
-- One row per filesystem at each sample time.
CREATE TABLE sms_disk (z_listid INT NOT NULL, z_dt DATETIME NOT NULL, xpct DOUBLE);

-- Only yesterday's samples count: those of today and of the day before are left out.
-- Asset 100's id is a part of asset 1001's.
INSERT INTO sms_memory VALUES
    (1001, CURDATE() - INTERVAL 1 DAY + INTERVAL 9 HOUR, 40),
    (1001, CURDATE() - INTERVAL 1 DAY + INTERVAL 15 HOUR, 60),
    (1001, CURDATE(), 99),
    (1001, CURDATE() - INTERVAL 1 SECOND - INTERVAL 1 DAY, 99),
    (1002, CURDATE() - INTERVAL 1 DAY + INTERVAL 8 HOUR, 20),
    (1002, CURDATE() - INTERVAL 1 DAY + INTERVAL 20 HOUR, 30),
    (100, CURDATE() - INTERVAL 1 DAY + INTERVAL 10 HOUR, 70);

-- Asset 1002 has no CPU rows.
INSERT INTO sms_cpu VALUES
    (1001, CURDATE() - INTERVAL 1 DAY + INTERVAL 9 HOUR, 10),
    (1001, CURDATE() - INTERVAL 1 DAY + INTERVAL 15 HOUR, 30),
    (100, CURDATE() - INTERVAL 1 DAY + INTERVAL 10 HOUR, 80);

INSERT INTO sms_disk VALUES
    (1001, CURDATE() - INTERVAL 1 DAY + INTERVAL 9 HOUR, 70),
    (1001, CURDATE() - INTERVAL 1 DAY + INTERVAL 9 HOUR, 90),
    (1001, CURDATE() - INTERVAL 1 DAY + INTERVAL 15 HOUR, 50),
    (1002, CURDATE() - INTERVAL 1 DAY + INTERVAL 8 HOUR, 10),
    (1002, CURDATE() - INTERVAL 1 DAY + INTERVAL 8 HOUR, 30),
    (1002, CURDATE() - INTERVAL 1 DAY + INTERVAL 20 HOUR, 40),
    (100, CURDATE() - INTERVAL 1 DAY + INTERVAL 10 HOUR, 90);
