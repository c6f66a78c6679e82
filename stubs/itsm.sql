-- Stand-in for the ITSM database (an outside server that can't be had here): the CMDB's CI
-- table and the capacity table that the sync writes, with a few example rows.
-- Load with: mariadb -h127.0.0.1 -uroot < stubs/itsm.sql  (drops and creates database itsm)
DROP DATABASE IF EXISTS itsm;
CREATE DATABASE itsm;
USE itsm;

CREATE TABLE cmdb_ci (
    ci_id VARCHAR(32) NOT NULL PRIMARY KEY,
    ci_name VARCHAR(100),
    mapping_id VARCHAR(32)
);

CREATE TABLE capacity (
    ci_id VARCHAR(32) NOT NULL,
    reference_dt DATETIME NOT NULL,
    cpu_avg DOUBLE,
    memory_avg DOUBLE,
    disk_avg DOUBLE,
    mapping_id VARCHAR(32)
);

-- A server CI's mapping_id is "SMS-" and its EMS z_listid.
INSERT INTO cmdb_ci VALUES
    ('CI-1', 'web-01', 'SMS-1001'),
    ('CI-2', 'db-01', 'SMS-1002'),
    ('CI-3', 'switch-01', 'NMS-9'),
    ('CI-4', 'app-03', 'SMS-1003'),
    ('CI-5', 'mail-01', 'SMS-100');

-- Earlier capacity rows: with deleteDate 30 the first is pruned, the second stays.
INSERT INTO capacity VALUES
    ('CI-1', CURDATE() - INTERVAL 40 DAY, 10, 20, 30, 'SMS-1001'),
    ('CI-1', CURDATE() - INTERVAL 10 DAY, 10, 20, 30, 'SMS-1001');
