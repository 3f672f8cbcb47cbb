-- Sample data for DataImportRunner: three clients, each with one lawsuit, its first-instance
-- stage and two sessions (a past one and the next one). Every client carries
-- client_source = 'بيانات تجريبية', which is how the runner's delete button finds them again; the
-- lawsuits, roles, stages and sessions go with them through ON DELETE CASCADE.
-- Each child row is linked to the newest sample row above it, so the file may be run on a database
-- that already holds data. Dates are epoch milliseconds of local midnight, counted from today.

-- 1. موكل فرد: دعوى مطالبة مالية
INSERT INTO clients (name, phone, email, client_type, national_id, address, created_date, client_source)
VALUES ('أحمد محمود السيد', '01001234567', 'ahmed.sample@example.com', 'فرد', '28501011234567',
        'القاهرة - مدينة نصر', strftime('%s', 'now') * 1000, 'بيانات تجريبية');

INSERT INTO lawsuits (client_id, court_name, case_type, case_subject, case_number, case_year,
                      case_registration_date, circuit_number, circuit_name, judge_name, classification,
                      litigation_degree)
SELECT id, 'محكمة شمال القاهرة الابتدائية', 'مدني', 'مطالبة بمبلغ مالي', '1520', 2025,
       '2025-01-15', '7', 'الدائرة السابعة مدني', 'المستشار محمد عبد العزيز', 'مدني', 'أول درجة'
FROM clients WHERE client_source = 'بيانات تجريبية' ORDER BY id DESC LIMIT 1;

INSERT INTO lawsuit_client_roles (lawsuit_id, client_id, primary_role)
SELECT id, client_id, 'مدعي'
FROM lawsuits WHERE client_id IN (SELECT id FROM clients WHERE client_source = 'بيانات تجريبية')
ORDER BY id DESC LIMIT 1;

INSERT INTO litigation_stages (lawsuit_id, stage_type, case_number, case_year, court_name, status,
                               case_registration_date, circuit_number, circuit_name, judge_name,
                               client_role, opponent_role, created_date, updated_date)
SELECT id, 'PRIMARY', case_number, case_year, court_name, 'جارية', case_registration_date,
       circuit_number, circuit_name, judge_name, 'مدعي', 'مدعى عليه',
       strftime('%s', 'now') * 1000, strftime('%s', 'now') * 1000
FROM lawsuits WHERE client_id IN (SELECT id FROM clients WHERE client_source = 'بيانات تجريبية')
ORDER BY id DESC LIMIT 1;

INSERT INTO judicial_sessions (lawsuit_id, stage_id, session_date, session_time, role_number, session_type,
                               judge, session_secretary, decision, next_session_date, notes)
SELECT lawsuit_id, id, strftime('%s', 'now', 'localtime', 'start of day', '-14 days', 'utc') * 1000, '09:00',
       '12', 'جلسة أولى', judge_name, 'سامي فؤاد', 'تأجيل لتقديم المستندات',
       strftime('%s', 'now', 'localtime', 'start of day', '+7 days', 'utc') * 1000, 'حضر الموكل'
FROM litigation_stages WHERE lawsuit_id IN (SELECT id FROM lawsuits WHERE client_id IN
     (SELECT id FROM clients WHERE client_source = 'بيانات تجريبية'))
ORDER BY id DESC LIMIT 1;

INSERT INTO judicial_sessions (lawsuit_id, stage_id, session_date, session_time, role_number, session_type,
                               judge, session_secretary, previous_session_decision, notes)
SELECT lawsuit_id, id, strftime('%s', 'now', 'localtime', 'start of day', '+7 days', 'utc') * 1000, '09:00',
       '31', 'نظر', judge_name, 'سامي فؤاد', 'تأجيل لتقديم المستندات', 'تقديم أصل عقد القرض'
FROM litigation_stages WHERE lawsuit_id IN (SELECT id FROM lawsuits WHERE client_id IN
     (SELECT id FROM clients WHERE client_source = 'بيانات تجريبية'))
ORDER BY id DESC LIMIT 1;

-- 2. موكل شركة: دعوى تجارية
INSERT INTO clients (name, phone, email, client_type, commercial_register, address, created_date, client_source)
VALUES ('شركة الأفق للتجارة والمقاولات', '0223456789', 'info@ofoq.example.com', 'شركة', '45872',
        'الجيزة - الدقي', strftime('%s', 'now') * 1000, 'بيانات تجريبية');

INSERT INTO lawsuits (client_id, court_name, case_type, case_subject, case_number, case_year,
                      case_registration_date, circuit_number, circuit_name, judge_name, classification,
                      litigation_degree)
SELECT id, 'المحكمة الاقتصادية بالقاهرة', 'تجاري', 'فسخ عقد توريد وتعويض', '388', 2025,
       '2025-03-02', '3', 'الدائرة الثالثة اقتصادي', 'المستشار خالد إبراهيم', 'تجاري', 'أول درجة'
FROM clients WHERE client_source = 'بيانات تجريبية' ORDER BY id DESC LIMIT 1;

INSERT INTO lawsuit_client_roles (lawsuit_id, client_id, primary_role)
SELECT id, client_id, 'مدعى عليه'
FROM lawsuits WHERE client_id IN (SELECT id FROM clients WHERE client_source = 'بيانات تجريبية')
ORDER BY id DESC LIMIT 1;

INSERT INTO litigation_stages (lawsuit_id, stage_type, case_number, case_year, court_name, status,
                               case_registration_date, circuit_number, circuit_name, judge_name,
                               client_role, opponent_role, created_date, updated_date)
SELECT id, 'PRIMARY', case_number, case_year, court_name, 'جارية', case_registration_date,
       circuit_number, circuit_name, judge_name, 'مدعى عليه', 'مدعي',
       strftime('%s', 'now') * 1000, strftime('%s', 'now') * 1000
FROM lawsuits WHERE client_id IN (SELECT id FROM clients WHERE client_source = 'بيانات تجريبية')
ORDER BY id DESC LIMIT 1;

INSERT INTO judicial_sessions (lawsuit_id, stage_id, session_date, session_time, role_number, session_type,
                               judge, session_secretary, decision, next_session_date, notes)
SELECT lawsuit_id, id, strftime('%s', 'now', 'localtime', 'start of day', '-7 days', 'utc') * 1000, '10:30',
       '5', 'جلسة أولى', judge_name, 'هالة منصور', 'إحالة الدعوى إلى الخبير',
       strftime('%s', 'now', 'localtime', 'start of day', '+21 days', 'utc') * 1000, 'تقديم مذكرة دفاع'
FROM litigation_stages WHERE lawsuit_id IN (SELECT id FROM lawsuits WHERE client_id IN
     (SELECT id FROM clients WHERE client_source = 'بيانات تجريبية'))
ORDER BY id DESC LIMIT 1;

INSERT INTO judicial_sessions (lawsuit_id, stage_id, session_date, session_time, role_number, session_type,
                               judge, session_secretary, previous_session_decision, notes)
SELECT lawsuit_id, id, strftime('%s', 'now', 'localtime', 'start of day', '+21 days', 'utc') * 1000, '10:30',
       '17', 'نظر', judge_name, 'هالة منصور', 'إحالة الدعوى إلى الخبير', 'متابعة تقرير الخبير'
FROM litigation_stages WHERE lawsuit_id IN (SELECT id FROM lawsuits WHERE client_id IN
     (SELECT id FROM clients WHERE client_source = 'بيانات تجريبية'))
ORDER BY id DESC LIMIT 1;

-- 3. موكلة فرد: دعوى أحوال شخصية
INSERT INTO clients (name, phone, client_type, national_id, address, created_date, client_source)
VALUES ('منى عبد الرحمن حسن', '01112345678', 'فرد', '29003151234567', 'الإسكندرية - سموحة',
        strftime('%s', 'now') * 1000, 'بيانات تجريبية');

INSERT INTO lawsuits (client_id, court_name, case_type, case_subject, case_number, case_year,
                      case_registration_date, circuit_number, circuit_name, judge_name, classification,
                      litigation_degree)
SELECT id, 'محكمة الأسرة بسيدي جابر', 'أحوال شخصية', 'نفقة زوجية وصغار', '742', 2025,
       '2025-02-10', '2', 'الدائرة الثانية أسرة', 'القاضي عمرو الشناوي', 'أحوال شخصية', 'أول درجة'
FROM clients WHERE client_source = 'بيانات تجريبية' ORDER BY id DESC LIMIT 1;

INSERT INTO lawsuit_client_roles (lawsuit_id, client_id, primary_role)
SELECT id, client_id, 'مدعي'
FROM lawsuits WHERE client_id IN (SELECT id FROM clients WHERE client_source = 'بيانات تجريبية')
ORDER BY id DESC LIMIT 1;

INSERT INTO litigation_stages (lawsuit_id, stage_type, case_number, case_year, court_name, status,
                               case_registration_date, circuit_number, circuit_name, judge_name,
                               client_role, opponent_role, created_date, updated_date)
SELECT id, 'PRIMARY', case_number, case_year, court_name, 'جارية', case_registration_date,
       circuit_number, circuit_name, judge_name, 'مدعي', 'مدعى عليه',
       strftime('%s', 'now') * 1000, strftime('%s', 'now') * 1000
FROM lawsuits WHERE client_id IN (SELECT id FROM clients WHERE client_source = 'بيانات تجريبية')
ORDER BY id DESC LIMIT 1;

INSERT INTO judicial_sessions (lawsuit_id, stage_id, session_date, session_time, role_number, session_type,
                               judge, session_secretary, decision, next_session_date, notes)
SELECT lawsuit_id, id, strftime('%s', 'now', 'localtime', 'start of day', '-3 days', 'utc') * 1000, '11:00',
       '9', 'جلسة أولى', judge_name, 'نادية سليم', 'تأجيل لإعلان المدعى عليه',
       strftime('%s', 'now', 'localtime', 'start of day', '+11 days', 'utc') * 1000, 'لم يحضر المدعى عليه'
FROM litigation_stages WHERE lawsuit_id IN (SELECT id FROM lawsuits WHERE client_id IN
     (SELECT id FROM clients WHERE client_source = 'بيانات تجريبية'))
ORDER BY id DESC LIMIT 1;

INSERT INTO judicial_sessions (lawsuit_id, stage_id, session_date, session_time, role_number, session_type,
                               judge, session_secretary, previous_session_decision, notes)
SELECT lawsuit_id, id, strftime('%s', 'now', 'localtime', 'start of day', '+11 days', 'utc') * 1000, '11:00',
       '22', 'نظر', judge_name, 'نادية سليم', 'تأجيل لإعلان المدعى عليه', 'إحضار شهادة ميلاد الصغار'
FROM litigation_stages WHERE lawsuit_id IN (SELECT id FROM lawsuits WHERE client_id IN
     (SELECT id FROM clients WHERE client_source = 'بيانات تجريبية'))
ORDER BY id DESC LIMIT 1;
