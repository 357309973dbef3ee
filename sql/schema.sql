-- The tables that the daemon reads and writes, with the columns its SQL uses. Safe to load twice.
CREATE DATABASE IF NOT EXISTS vas_bulk;
USE vas_bulk;

CREATE TABLE IF NOT EXISTS sys_sender_id (
    sender_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    sender_value VARCHAR(20) NOT NULL,
    mno_ref VARCHAR(50),
    airtel_account VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS sys_message (
    message_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    sender_id INT NOT NULL,
    partner_id INT NOT NULL,
    message TEXT NOT NULL,
    sms_units INT NOT NULL DEFAULT 1,
    date_send DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);

-- sys_status and status_id start at the unprocessed status of the settings (0), and a row is
-- due from the moment it is inserted.
CREATE TABLE IF NOT EXISTS sys_recipient (
    recipient_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    message_id INT NOT NULL,
    mobile VARCHAR(20) NOT NULL,
    network_id INT NOT NULL,
    sys_link_id VARCHAR(64),
    sys_sends INT NOT NULL DEFAULT 0,
    sys_status INT NOT NULL DEFAULT 0,
    status_id INT NOT NULL DEFAULT 0,
    sys_next_send BIGINT NOT NULL DEFAULT (UNIX_TIMESTAMP())
);

CREATE TABLE IF NOT EXISTS usr_blacklist (
    sender_id VARCHAR(20) NOT NULL,
    msisdn VARCHAR(20) NOT NULL,
    PRIMARY KEY (sender_id, msisdn)
);
