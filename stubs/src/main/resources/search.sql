-- Part of the stand-in server for local runs and tests: companies, jobs, applications, events.
CREATE TABLE companies (cid INT AUTO_INCREMENT PRIMARY KEY, c_name VARCHAR(100) NOT NULL UNIQUE, name VARCHAR(200) NOT NULL,
  logo VARCHAR(500) DEFAULT '' NOT NULL, address VARCHAR(300) DEFAULT '' NOT NULL, industry VARCHAR(100) DEFAULT '' NOT NULL,
  type VARCHAR(100) DEFAULT '' NOT NULL, views INT DEFAULT 0 NOT NULL, vision VARCHAR(2000) DEFAULT '' NOT NULL,
  about VARCHAR(4000) DEFAULT '' NOT NULL, others VARCHAR(2000) DEFAULT '' NOT NULL, web_link VARCHAR(300) DEFAULT '' NOT NULL);
CREATE TABLE company_team (id INT AUTO_INCREMENT PRIMARY KEY, cid INT NOT NULL, name VARCHAR(200) NOT NULL,
  designation VARCHAR(200) DEFAULT '' NOT NULL, dp VARCHAR(500) DEFAULT '' NOT NULL);
CREATE TABLE company_requests (cid INT NOT NULL, uid INT NOT NULL, timestamp VARCHAR(19) DEFAULT '' NOT NULL, PRIMARY KEY (cid, uid));
-- cid 0 = external job: company is a JSON text {name, logo, website, link}; pay = the fixed stipend per month used by the stipend filters
CREATE TABLE jobs (jid INT AUTO_INCREMENT PRIMARY KEY, cid INT DEFAULT 0 NOT NULL, company VARCHAR(1000) DEFAULT '' NOT NULL,
  name VARCHAR(200) DEFAULT '' NOT NULL, logo VARCHAR(500) DEFAULT '' NOT NULL, company_about VARCHAR(4000) DEFAULT '' NOT NULL,
  web_link VARCHAR(300) DEFAULT '' NOT NULL, title VARCHAR(200) NOT NULL, is_job INT DEFAULT 0 NOT NULL, duration VARCHAR(30) DEFAULT '0 Months' NOT NULL,
  location VARCHAR(200) DEFAULT 'null' NOT NULL, timestamp VARCHAR(10) NOT NULL, deadline VARCHAR(10) NOT NULL,
  s_type VARCHAR(30) DEFAULT 'Unpaid' NOT NULL, stipend VARCHAR(60) DEFAULT '~Month' NOT NULL, pay INT DEFAULT 0 NOT NULL,
  openings INT DEFAULT -1 NOT NULL, video VARCHAR(100) DEFAULT '' NOT NULL, allowed VARCHAR(4000) DEFAULT '' NOT NULL,
  responsibilities VARCHAR(4000) DEFAULT '' NOT NULL, learnings VARCHAR(4000) DEFAULT '' NOT NULL, rewards VARCHAR(4000) DEFAULT '' NOT NULL,
  selection VARCHAR(4000) DEFAULT '' NOT NULL, category VARCHAR(100) DEFAULT '' NOT NULL, sub_category VARCHAR(100) DEFAULT '' NOT NULL,
  skills VARCHAR(500) DEFAULT '' NOT NULL);
CREATE TABLE job_details (id INT AUTO_INCREMENT PRIMARY KEY, jid INT NOT NULL, heading VARCHAR(200) NOT NULL, description VARCHAR(4000) NOT NULL);
-- status P pending / A shortlisted / R declined; c_status '' / H hired / D rejected
CREATE TABLE applications (id INT AUTO_INCREMENT PRIMARY KEY, jid INT NOT NULL, uid INT NOT NULL, status VARCHAR(1) DEFAULT 'P' NOT NULL,
  c_status VARCHAR(1) DEFAULT '' NOT NULL, timestamp VARCHAR(19) DEFAULT '' NOT NULL);
CREATE TABLE events (id INT AUTO_INCREMENT PRIMARY KEY, title VARCHAR(200) NOT NULL, image VARCHAR(500) DEFAULT '' NOT NULL,
  link VARCHAR(500) DEFAULT '' NOT NULL, details VARCHAR(4000) DEFAULT '' NOT NULL, b_link VARCHAR(500) DEFAULT '' NOT NULL);
INSERT INTO companies (c_name, name, logo, address, industry, type, views, vision, about, others, web_link) VALUES
 ('orbitlabs', 'Orbit Labs', 'https://uploads.example/logo_orbit.jpg', 'Bengaluru, Karnataka', 'Software', 'Startup', 42,
  'Tools that make campus projects ship.', 'A small team building mobile and web products.', 'Flexible hours~Mentorship~Remote friendly', 'https://orbit.example/'),
 ('bluefern', 'Bluefern Systems', '', 'Pune, Maharashtra', 'Electronics', 'Private Limited', 7,
  'Reliable embedded hardware.', 'Designs controllers for solar and IoT devices.', '', 'https://bluefern.example/');
INSERT INTO company_team (cid, name, designation, dp) VALUES (1, 'Leena Shah', 'Founder', ''), (1, 'Omar Ali', 'Engineering Lead', ''),
 (2, 'Tara Menon', 'Hiring Manager', '');
INSERT INTO jobs (cid, title, is_job, duration, location, timestamp, deadline, s_type, stipend, pay, openings, allowed, responsibilities, learnings,
  rewards, selection, category, sub_category, skills) VALUES
 (1, 'Android Developer', 0, '3 Months', 'Bengaluru', FORMATDATETIME(DATEADD('DAY', -3, CURRENT_DATE), 'yyyy-MM-dd'),
  FORMATDATETIME(DATEADD('DAY', 30, CURRENT_DATE), 'yyyy-MM-dd'), 'Fixed', '8000~Month', 8000, 2, 'Students of any year',
  'Build app screens!`~Fix bugs', 'Android!`~Code review', 'Certificate!`~Letter of recommendation', 'Task!`~Interview', 'Software', 'Mobile', 'Java~Android'),
 (1, 'Web Developer', 0, '2 Months', 'Remote', FORMATDATETIME(DATEADD('DAY', -1, CURRENT_DATE), 'yyyy-MM-dd'),
  FORMATDATETIME(DATEADD('DAY', 20, CURRENT_DATE), 'yyyy-MM-dd'), 'Performance Based', '3000~x 2000~Month', 3000, -1, '',
  'Build pages', '', '', '', 'Software', 'Web', 'Web Development~SQL'),
 (2, 'Embedded Engineer', 1, '0 Months', 'Pune', FORMATDATETIME(DATEADD('DAY', -7, CURRENT_DATE), 'yyyy-MM-dd'),
  FORMATDATETIME(DATEADD('DAY', 45, CURRENT_DATE), 'yyyy-MM-dd'), 'Fixed', '25000~Month', 25000, 1, 'Graduates',
  'Firmware for controllers', 'Embedded C', '', 'Interview', 'Electronics', 'IoT', 'Embedded Systems~C++');
INSERT INTO jobs (cid, company, name, logo, company_about, web_link, title, duration, location, timestamp, deadline, s_type, stipend, category, sub_category) VALUES
 (0, '{"name":"Greenleaf Studio","logo":"https://uploads.example/logo_greenleaf.jpg","website":"https://greenleaf.example/","link":"https://greenleaf.example/apply"}',
  'Greenleaf Studio', 'https://uploads.example/logo_greenleaf.jpg', 'Design studio', 'https://greenleaf.example/apply', 'UI Design Intern', '1 Months', 'null',
  FORMATDATETIME(DATEADD('DAY', -2, CURRENT_DATE), 'yyyy-MM-dd'), FORMATDATETIME(DATEADD('DAY', 15, CURRENT_DATE), 'yyyy-MM-dd'), 'Unpaid', '~Month',
  'Design', 'Product');
INSERT INTO job_details (jid, heading, description) VALUES (1, 'Perks', 'Flexible hours and mentorship'), (1, 'Who can apply', 'Students in Bengaluru');
INSERT INTO applications (jid, uid, status, c_status, timestamp) VALUES (3, 1, 'A', '', '2024-03-01 10:00:00');
INSERT INTO events (title, image, link, details, b_link) VALUES ('Campus Build', 'https://uploads.example/event_campus_build.jpg',
  'https://projecthub.example/', 'A 36 hour build for campus problems.', 'https://uploads.example/campus_build_brochure.pdf');
-- more open jobs so opportunities page (24 a page), two titles that get an apply suggestion, and one closed job
INSERT INTO jobs (cid, title, location, timestamp, deadline, category, sub_category) SELECT 2, CASE X WHEN 1 THEN 'App Development' WHEN 2 THEN 'Marketing' ELSE 'Campus Ambassador' END, 'Delhi', FORMATDATETIME(DATEADD('DAY', -10 - X, CURRENT_DATE), 'yyyy-MM-dd'), FORMATDATETIME(DATEADD('DAY', 10, CURRENT_DATE), 'yyyy-MM-dd'), 'Business', 'Outreach' FROM SYSTEM_RANGE(1, 22);
INSERT INTO jobs (cid, title, location, timestamp, deadline, category, sub_category) VALUES (2, 'Hardware Intern', 'Pune', FORMATDATETIME(DATEADD('DAY', -60, CURRENT_DATE), 'yyyy-MM-dd'), FORMATDATETIME(DATEADD('DAY', -5, CURRENT_DATE), 'yyyy-MM-dd'), 'Electronics', 'IoT');
