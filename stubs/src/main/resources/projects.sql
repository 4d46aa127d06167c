-- Part of the stand-in server for local runs and tests: projects, credits, requirements, attachments, likes/saves/views (marks), reviews.
CREATE TABLE projects (pid INT AUTO_INCREMENT PRIMARY KEY, uid INT NOT NULL, title VARCHAR(300) DEFAULT '' NOT NULL,
  description VARCHAR(4000) DEFAULT '' NOT NULL, cover_link VARCHAR(500) DEFAULT '' NOT NULL, category VARCHAR(100) DEFAULT '' NOT NULL,
  sub_category VARCHAR(100) DEFAULT '' NOT NULL, stage VARCHAR(5) DEFAULT 'I' NOT NULL, tags VARCHAR(2000) DEFAULT '' NOT NULL,
  data VARCHAR(200000) DEFAULT '' NOT NULL, status VARCHAR(1) DEFAULT 'U' NOT NULL, privacy INT DEFAULT 0 NOT NULL,
  timestamp VARCHAR(19) DEFAULT '' NOT NULL);
CREATE TABLE project_credits (id INT AUTO_INCREMENT PRIMARY KEY, pid INT NOT NULL, uid INT DEFAULT 0 NOT NULL, name VARCHAR(200) DEFAULT '' NOT NULL,
  description VARCHAR(2000) DEFAULT '' NOT NULL, permission INT DEFAULT 2 NOT NULL, is_approved INT DEFAULT 0 NOT NULL,
  timestamp VARCHAR(19) DEFAULT '' NOT NULL);
CREATE TABLE project_requirements (id INT AUTO_INCREMENT PRIMARY KEY, pid INT NOT NULL, title VARCHAR(300) DEFAULT '' NOT NULL,
  description VARCHAR(2000) DEFAULT '' NOT NULL, quantity VARCHAR(30) DEFAULT '' NOT NULL, type VARCHAR(5) DEFAULT 'O' NOT NULL);
CREATE TABLE project_attachments (id INT AUTO_INCREMENT PRIMARY KEY, pid INT NOT NULL, title VARCHAR(300) DEFAULT '' NOT NULL,
  brief VARCHAR(2000) DEFAULT '' NOT NULL, type VARCHAR(10) DEFAULT 'O' NOT NULL, format VARCHAR(10) DEFAULT 'Link' NOT NULL,
  link VARCHAR(500) DEFAULT '' NOT NULL);
-- kind: L like, S save (one per user), V view, K click (val = source), W watch time (val = ms)
CREATE TABLE project_marks (id INT AUTO_INCREMENT PRIMARY KEY, pid INT NOT NULL, uid INT NOT NULL, kind VARCHAR(1) NOT NULL,
  val VARCHAR(30) DEFAULT '' NOT NULL, timestamp VARCHAR(19) DEFAULT '' NOT NULL);
-- cid = parent review id (0 = top-level review)
CREATE TABLE project_reviews (id INT AUTO_INCREMENT PRIMARY KEY, pid INT NOT NULL, cid INT DEFAULT 0 NOT NULL, uid INT NOT NULL,
  data VARCHAR(5000) NOT NULL, timestamp VARCHAR(19) DEFAULT '' NOT NULL);
CREATE TABLE review_likes (rid INT NOT NULL, uid INT NOT NULL, timestamp VARCHAR(19) DEFAULT '' NOT NULL, PRIMARY KEY (rid, uid));
INSERT INTO projects (uid, title, description, cover_link, category, sub_category, stage, tags, data, status, privacy, timestamp) VALUES
 (1, 'Smart Attendance', 'Face recognition attendance for classrooms', 'https://media.example/cover_attendance.jpg', 'Software', 'Machine Learning', 'D75',
  'Android~Machine Learning~Python', '<p>Marks attendance from a single class photo.</p>', 'P', 0, FORMATDATETIME(DATEADD('DAY', -2, CURRENT_TIMESTAMP), 'yyyy-MM-dd HH:mm:ss')),
 (2, 'Solar Tracker', 'Dual-axis solar panel tracker', 'https://media.example/cover_solar.jpg', 'Electronics', 'IoT', 'L',
  'Arduino~IoT~Solar', '<p>Follows the sun with two servos.</p>', 'P', 0, FORMATDATETIME(DATEADD('DAY', -5, CURRENT_TIMESTAMP), 'yyyy-MM-dd HH:mm:ss')),
 (3, 'Campus Map', 'Indoor navigation for the campus', 'https://media.example/cover_map.jpg', 'Software', 'Mobile', 'D50',
  'Android~Maps', '<p>Room-level navigation.</p>', 'P', 0, '2023-06-01 10:00:00'),
 (2, 'Line Follower', 'Fast line follower robot', 'https://media.example/cover_robot.jpg', 'Electronics', 'Robotics', 'L',
  'Robotics~Arduino', '<p>PID tuned line follower.</p>', 'P', 0, '2023-03-15 10:00:00'),
 (1, 'Library Bot', 'Chat bot for the library catalogue', '', 'Software', 'Web', 'I', 'Web~Chatbot', '', 'U', 0, '2024-03-01 10:00:00');
INSERT INTO project_credits (pid, uid, name, description, permission, is_approved, timestamp) VALUES
 (1, 1, '', 'Creator of the project', 0, 1, '2024-03-01 10:00:00'), (1, 2, '', 'Hardware setup', 1, 1, '2024-03-01 10:00:00'),
 (2, 2, '', 'Creator of the project', 0, 1, '2024-03-01 10:00:00'), (2, 1, '', 'Mobile dashboard', 2, 0, '2024-03-01 10:00:00'),
 (3, 3, '', 'Creator of the project', 0, 1, '2024-03-01 10:00:00'), (4, 2, '', 'Creator of the project', 0, 1, '2024-03-01 10:00:00'),
 (5, 1, '', 'Creator of the project', 0, 1, '2024-03-01 10:00:00'), (3, 0, 'Ravi Kumar', 'Floor plans', 2, 1, '2024-03-01 10:00:00');
INSERT INTO notifications (uid, from_user, type, pid, timestamp) VALUES (1, '2', 'NP', '2', '2024-03-01 10:00:00');
INSERT INTO project_requirements (pid, title, description, quantity, type) VALUES
 (1, 'Camera module', '5 MP or better', '2', 'H'), (1, 'OpenCV', 'Face detection library', '1', 'S'), (2, 'Servo motor', 'MG996R', '2', 'H');
INSERT INTO project_attachments (pid, title, brief, type, format, link) VALUES
 (1, 'Source code', 'Android app and model', 'Code', 'Link', 'https://code.example/attendance'),
 (2, 'Circuit', 'Tracker schematic', 'S', 'Image', 'https://uploads.example/solar_circuit.jpg');
INSERT INTO project_marks (pid, uid, kind, timestamp) VALUES (1, 2, 'L', '2024-03-02 10:00:00'), (1, 3, 'L', '2024-03-02 11:00:00'),
 (2, 1, 'L', '2024-03-02 12:00:00'), (3, 1, 'S', '2024-03-02 12:00:00'), (1, 2, 'V', '2024-03-02 10:00:00'), (1, 3, 'V', '2024-03-02 11:00:00'),
 (2, 1, 'V', '2024-03-02 12:00:00'), (3, 1, 'V', '2024-03-02 12:00:00');
INSERT INTO project_reviews (pid, cid, uid, data, timestamp) VALUES (1, 0, 2, 'Works great in our lab!', '2024-03-03 10:00:00'),
 (1, 1, 1, 'Thanks!', '2024-03-03 11:00:00'), (1, 0, 3, 'Try it on larger classes.', '2024-03-04 10:00:00');
INSERT INTO review_likes (rid, uid, timestamp) VALUES (1, 1, '2024-03-03 10:30:00');
