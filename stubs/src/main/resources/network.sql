-- Part of the stand-in server for local runs and tests: suggestions table; more demo users and their links (seed.sql links users 1-3).
CREATE TABLE suggestions (rid INT AUTO_INCREMENT PRIMARY KEY, uid INT NOT NULL, suggested INT NOT NULL, status INT DEFAULT 0 NOT NULL,
  timestamp VARCHAR(19) DEFAULT '' NOT NULL);
-- more demo users (password "secret123") so recommendations (search 5 needs 8+) and suggestions have people
INSERT INTO users (first_name, last_name, email, password, username, referral_code, headline, cid, college_name, branch, type, start_year, current_location, timestamp) VALUES
 ('Kabir', 'Das', 'kabir@example.com', 'fcf730b6d95236ecd3c9fc2d92d7b6b2bb061514961aec041d6c7a7192f592e4', 'kabirdas', 'REF2001',
  'Robotics enthusiast', 1, 'North Valley Institute of Technology', 'ECE', 0, 21, 'Pune', '2024-01-13 10:00:00'),
 ('Nisha', 'Verma', 'nisha@example.com', 'fcf730b6d95236ecd3c9fc2d92d7b6b2bb061514961aec041d6c7a7192f592e4', 'nishaverma', 'REF2002',
  'Web developer', 1, 'North Valley Institute of Technology', 'CSE', 0, 22, 'Bengaluru', '2024-01-14 10:00:00'),
 ('Arjun', 'Mehta', 'arjun@example.com', 'fcf730b6d95236ecd3c9fc2d92d7b6b2bb061514961aec041d6c7a7192f592e4', 'arjunmehta', 'REF2003',
  'Mechanical design student', 2, 'Riverside College of Engineering', 'CIV', 0, 20, 'Mumbai', '2024-01-15 10:00:00'),
 ('Priya', 'Nair', 'priya@example.com', 'fcf730b6d95236ecd3c9fc2d92d7b6b2bb061514961aec041d6c7a7192f592e4', 'priyanair', 'REF2004',
  'Machine learning intern', 1, 'North Valley Institute of Technology', 'CSE', 0, 1, 'Chennai', '2024-01-16 10:00:00'),
 ('Rohan', 'Gupta', 'rohan@example.com', 'fcf730b6d95236ecd3c9fc2d92d7b6b2bb061514961aec041d6c7a7192f592e4', 'rohangupta', 'REF2005',
  'Android developer', 2, 'Riverside College of Engineering', 'CSE', 0, 21, 'Delhi', '2024-01-17 10:00:00'),
 ('Sara', 'Khan', 'sara@example.com', 'fcf730b6d95236ecd3c9fc2d92d7b6b2bb061514961aec041d6c7a7192f592e4', 'sarakhan', 'REF2006',
  'Product designer', 0, '', '', 1, -1, 'Remote', '2024-01-18 10:00:00'),
 ('Dev', 'Patel', 'dev@example.com', 'fcf730b6d95236ecd3c9fc2d92d7b6b2bb061514961aec041d6c7a7192f592e4', 'devpatel', 'REF2007',
  'Embedded systems', 1, 'North Valley Institute of Technology', 'ECE', 0, 23, 'Hyderabad', '2024-01-19 10:00:00'),
 ('Ananya', 'Bose', 'ananya@example.com', 'fcf730b6d95236ecd3c9fc2d92d7b6b2bb061514961aec041d6c7a7192f592e4', 'ananyabose', 'REF2008',
  'Assistant professor', 2, 'Riverside College of Engineering', 'EEE', 2, -1, 'Kolkata', '2024-01-20 10:00:00');
INSERT INTO skills (uid, title, rank) SELECT uid, 'Python', 0 FROM users WHERE email IN ('kabir@example.com', 'priya@example.com', 'nisha@example.com');
INSERT INTO skills (uid, title, rank) SELECT uid, 'Web Development', 1 FROM users WHERE email IN ('nisha@example.com', 'rohan@example.com');
INSERT INTO connections (from_uid, to_uid, status, timestamp) SELECT uid, 1, 'C', '2024-02-02 11:00:00' FROM users WHERE email IN ('kabir@example.com', 'nisha@example.com');
INSERT INTO connections (from_uid, to_uid, status, timestamp) SELECT uid, 2, 'C', '2024-02-02 12:00:00' FROM users WHERE email = 'kabir@example.com';
INSERT INTO connections (from_uid, to_uid, status, timestamp) SELECT uid, 1, 'I', '2024-02-04 08:00:00' FROM users WHERE email = 'priya@example.com';
INSERT INTO connections (from_uid, to_uid, status, timestamp) SELECT 1, uid, 'I', '2024-02-05 08:00:00' FROM users WHERE email = 'rohan@example.com';
INSERT INTO views (viewer, viewed, timestamp) VALUES (3, 1, '2024-02-06 11:00:00');
INSERT INTO endorsements (sid, uid, timestamp) VALUES (1, 2, '2024-02-07 10:00:00');
INSERT INTO notifications (uid, from_user, type, cid, timestamp) SELECT 1, CAST(uid AS VARCHAR), 'NI', '0', '2024-02-04 08:00:00' FROM users WHERE email = 'priya@example.com';
INSERT INTO notifications (uid, from_user, type, title, link, timestamp) VALUES
 (1, '3', 'JI', 'Campus Build', 'https://uploads.example/hackathon_logo.jpg', '2024-02-08 10:00:00');
