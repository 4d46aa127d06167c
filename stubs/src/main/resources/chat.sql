-- Part of the stand-in server for local runs and tests: chat messages (ciphertext as sent by the client) and chat rows.
-- status '' sent / D delivered / S seen
CREATE TABLE messages (id INT AUTO_INCREMENT PRIMARY KEY, mid VARCHAR(64) NOT NULL UNIQUE, from_user INT NOT NULL, to_user INT NOT NULL,
  data VARCHAR(20000) NOT NULL, link VARCHAR(300) DEFAULT '' NOT NULL, timestamp VARCHAR(19) NOT NULL, status VARCHAR(1) DEFAULT '' NOT NULL);
-- one row per side: state C chat / R message request received / I request ignored; blocked = uid blocked other
CREATE TABLE chats (uid INT NOT NULL, other INT NOT NULL, state VARCHAR(1) DEFAULT 'C' NOT NULL, blocked INT DEFAULT 0 NOT NULL,
  timestamp VARCHAR(19) DEFAULT '' NOT NULL, PRIMARY KEY (uid, other));
INSERT INTO chats (uid, other, state, timestamp) VALUES (1, 2, 'C', '2024-03-05 09:00:00'), (2, 1, 'C', '2024-03-05 09:00:00');
INSERT INTO chats (uid, other, state, timestamp) SELECT 1, uid, 'R', '2024-03-06 09:00:00' FROM users WHERE email = 'priya@example.com';
INSERT INTO chats (uid, other, state, timestamp) SELECT uid, 1, 'C', '2024-03-06 09:00:00' FROM users WHERE email = 'priya@example.com';
INSERT INTO messages (mid, from_user, to_user, data, timestamp, status) VALUES
 ('seed-0001', 2, 1, 'Hi Asha, is the attendance app open source?', '2024-03-05 09:00:00', 'S'),
 ('seed-0002', 1, 2, 'Yes, the link is in the attachments.', '2024-03-05 09:05:00', 'D'),
 ('seed-0003', 2, 1, 'Great, thanks!', '2024-03-05 09:06:00', ''),
 ('seed-0003b', 1, 2, 'See you at the lab.', '2024-03-05 09:10:00', '');
INSERT INTO messages (mid, from_user, to_user, data, timestamp) SELECT 'seed-0004', uid, 1, 'Could I join the attendance project?', '2024-03-06 09:00:00'
 FROM users WHERE email = 'priya@example.com';
