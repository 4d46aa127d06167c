-- Part of the stand-in server for local runs and tests: seed data loaded at start.
INSERT INTO constants (type, param) VALUES
 ('Categories', 'Electronics~Software~Mechanical~Civil~Design'),
 ('Sub Categories', 'Electronics_IoT~Electronics_Robotics~Software_Web~Software_Mobile~Software_Machine Learning~Mechanical_Automotive~Mechanical_Manufacturing~Civil_Structures~Design_Product'),
 ('Locations', 'Delhi~Mumbai~Bengaluru~Pune~Hyderabad~Chennai~Kolkata~Remote'),
 ('Skills', 'Java~Python~C++~Android~Web Development~Machine Learning~AutoCAD~Embedded Systems~UI Design~SQL~Public Speaking'),
 ('Branches', 'Computer Science~Electronics and Communication~Mechanical~Civil~Electrical~Information Technology'),
 ('Branch Keys', 'CSE~ECE~MEC~CIV~EEE~ITE');
INSERT INTO colleges (name, branches, branch_keys, f_branches, f_branch_keys, manager, result, features, is_added) VALUES
 ('North Valley Institute of Technology', 'Computer Science~Electronics and Communication~Mechanical', 'CSE~ECE~MEC',
  'Computer Science~Electronics and Communication~Mechanical~Applied Sciences', 'CSE~ECE~MEC~ASC', '1', '', 'Q~F~C~G', 1),
 ('Riverside College of Engineering', 'Computer Science~Civil~Electrical', 'CSE~CIV~EEE',
  'Computer Science~Civil~Electrical', 'CSE~CIV~EEE', '', '', 'Q~F', 1),
 ('Lakeshore Polytechnic', '', '', '', '', '', '', '', 0);
INSERT INTO subjects (cid, branch, subjects) VALUES
 (1, 'CSE', 'Data Structures~Operating Systems~Computer Networks~Database Systems'),
 (1, 'ECE', 'Signals and Systems~Digital Electronics~Analog Circuits'),
 (1, 'MEC', 'Thermodynamics~Fluid Mechanics~Engineering Mathematics'),
 (2, 'CSE', 'Data Structures~Compiler Design~Engineering Mathematics'),
 (2, 'CIV', 'Surveying~Structural Analysis');
INSERT INTO banners (cid, image, link, title) VALUES
 (0, 'https://uploads.example/banner_welcome.jpg', 'https://projecthub.example/', 'Welcome'),
 (1, 'https://uploads.example/banner_fest.jpg', 'https://projecthub.example/', 'Tech Fest');
INSERT INTO promos (code, type, quantity, expiry) VALUES ('WELCOME50', 'Credits', 50, '2099-12-31');
-- demo users, password "secret123"
INSERT INTO users (first_name, last_name, email, password, username, referral_code, headline, cid, college_name, branch, type, start_year, credits, timestamp) VALUES
 ('Asha', 'Rao', 'asha@example.com', 'fcf730b6d95236ecd3c9fc2d92d7b6b2bb061514961aec041d6c7a7192f592e4', 'asharao1', 'REF1001',
  'Student at North Valley', 1, 'North Valley Institute of Technology', 'CSE', 0, 22, 120, '2024-01-10 10:00:00'),
 ('Vikram', 'Sen', 'vikram@example.com', 'fcf730b6d95236ecd3c9fc2d92d7b6b2bb061514961aec041d6c7a7192f592e4', 'vikramsen2', 'REF1002',
  'Embedded developer', 2, 'Riverside College of Engineering', 'EEE', 0, 1, 0, '2024-01-11 10:00:00'),
 ('Meera', 'Iyer', 'meera@example.com', 'fcf730b6d95236ecd3c9fc2d92d7b6b2bb061514961aec041d6c7a7192f592e4', 'meeraiyer3', 'REF1003',
  'Professor', 1, 'North Valley Institute of Technology', 'CSE', 2, -1, 0, '2024-01-12 10:00:00');
INSERT INTO skills (uid, title, rank) VALUES (1, 'Java', 0), (1, 'Android', 1), (2, 'Embedded Systems', 0), (3, 'SQL', 0);
INSERT INTO badges (uid, badge, title, result) VALUES (1, 'Gold', 'Campus Build', 'first');
INSERT INTO certificates (uid, name, c_name, link, modified) VALUES (1, 'Android Intern', 'Demo Company', 'cert_1001', '2024-03-01');
INSERT INTO offer_letters (uid, status, cid, name, c_name, link, timestamp) VALUES (1, 'P', '1', 'Android Intern', 'Demo Company', 'offer_1001', '2024-03-05 12:00:00');
INSERT INTO transactions (uid, amount, promo, type, details, timestamp) VALUES (1, 120, '', 'Earned', 'Referral bonus', '2024-02-01 09:00:00');
INSERT INTO transactions (uid, amount, promo, type, details, timestamp) VALUES (1, 30, 'Pending', 'Request', 'Redeem request', '2024-02-05 09:00:00');
INSERT INTO connections (from_uid, to_uid, status, timestamp) VALUES (1, 3, 'C', '2024-02-02 10:00:00'), (2, 1, 'I', '2024-02-03 10:00:00');
INSERT INTO views (viewer, viewed, timestamp) VALUES (2, 1, '2024-02-03 11:00:00');
INSERT INTO endorsements (sid, uid, timestamp) VALUES (1, 3, '2024-02-04 10:00:00');
INSERT INTO notifications (uid, from_user, type, cid, title, details, timestamp) VALUES
 (0, '', 'GN', '', 'Welcome', 'Welcome to the hub', '2024-01-01 09:00:00'),
 (1, '2', 'NI', '0', '', '', '2024-02-03 10:00:00'),
 (1, '3', 'SE', '', '', 'Java', '2024-02-04 10:00:00');
