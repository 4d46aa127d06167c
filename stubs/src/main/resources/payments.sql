-- Part of the stand-in server for local runs and tests: demo users with credits (password "secret123") for payments and redeem.
INSERT INTO users (first_name, last_name, email, password, username, referral_code, headline, cid, college_name, branch, type, start_year, credits, timestamp) VALUES
 ('Ishaan', 'Roy', 'ishaan@example.com', 'fcf730b6d95236ecd3c9fc2d92d7b6b2bb061514961aec041d6c7a7192f592e4', 'ishaanroy', 'REF3001',
  'Freelancer', 0, '', '', 1, -1, 250, '2024-01-21 10:00:00'),
 ('Zoya', 'Mirza', 'zoya@example.com', 'fcf730b6d95236ecd3c9fc2d92d7b6b2bb061514961aec041d6c7a7192f592e4', 'zoyamirza', 'REF3002',
  'Freelancer', 0, '', '', 1, -1, 300, '2024-01-22 10:00:00');
INSERT INTO transactions (uid, amount, promo, type, details, timestamp) SELECT uid, 280, '', 'Earned', 'Referral bonus', '2024-02-01 09:00:00' FROM users WHERE email = 'ishaan@example.com';
INSERT INTO transactions (uid, amount, promo, type, details, timestamp) SELECT uid, 30, 'Pending', 'Request', 'Redeem request', '2024-02-05 09:00:00' FROM users WHERE email = 'ishaan@example.com';
