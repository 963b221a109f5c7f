-- Reference rows the dialogs look up by key, and the first user (admin / admin).

INSERT INTO dmo_ug_type (ug_type_id, ug_type_name, ug_icon) VALUES
    (0, 'Gebruiker', 'user.png'),
    (1, 'Groep', 'group.png'),
    (3, 'Organisatie', 'organization.png');

-- role codes the dialogs compare with the session role (cuserrole)
INSERT INTO dmo_roles (role_id, role_code, role_description) VALUES
    (1, 'admin', 'Applicatiebeheerder'),
    (2, 'sysadm', 'Systeembeheerder'),
    (3, 'modman', 'Modelbeheerder'),
    (4, 'beheerder', 'Organisatiebeheerder'),
    (5, 'user', 'Gebruiker'),
    (6, 'docent', 'Docent'),
    (7, 'prcuser', 'Procesgebruiker'),
    (8, 'manager', 'Manager'),
    (9, 'mailer', 'Mailarchief');

-- the role whose users administer their own organisation (DMOOrgLst)
INSERT INTO dmo_ini (ini_keyword, ini_int_value) VALUES ('ORGANIZATION_BYPASS_ROLE', 4);

INSERT INTO xam_language (lang, lang_name) VALUES ('nl', 'Nederlands'), ('en', 'English');

-- question types, looked up by exact name
INSERT INTO xam_questiontype (questiontype_id, questiontype_name, questiontype_description, questiontype_hasanswers) VALUES
    (1, 'open', 'Open vraag', 0),
    (2, 'number', 'Getal', 0),
    (3, 'date', 'Datum', 0),
    (4, 'text', 'Tekst', 0),
    (5, 'single_sel', 'Enkele keuze', 1),
    (6, 'multi_sel', 'Meerkeuze', 1),
    (7, 'assessment', 'Beoordeling', 1),
    (8, 'set', 'Set van vragen', 0),
    (9, 'comment', 'Toelichting', 0),
    (10, 'DynamicLabel', 'Dynamisch label', 0),
    (11, 'document', 'Document', 0),
    (12, 'single_sel_q', 'Enkele keuze uit query', 0);

-- display types per question type; a FORMAT ending in '|bok' is the optional variant
INSERT INTO xam_displaytype (displaytype_id, questiontype_id, displaytype_code, displaytype_name, displaytype_description,
                             displaytype_format, displaytype_cols, displaytype_rows, displaytype_maxlength,
                             displaytype_linebreak, displaytype_multiselect) VALUES
    (1, 1, 'textarea', 'Tekstvak', 'Meerregelig tekstvak', NULL, 60, 4, 4000, 1, 0),
    (2, 2, 'text', 'Getal', 'Invoerveld voor een getal', 'number|bok', 10, NULL, 20, 0, 0),
    (3, 3, 'date_picker', 'Datum', 'Datumkiezer', 'date|dd-mm-yyyy|-|bok', 10, NULL, 10, 0, 0),
    (4, 4, 'text', 'Small text', 'Invoerregel', NULL, 40, NULL, 256, 0, 0),
    (5, 5, 'radio', 'Keuzerondjes', 'Keuzerondjes onder elkaar', NULL, NULL, NULL, NULL, 1, 0),
    (6, 5, 'radio_horizontal', 'Keuzerondjes naast elkaar', 'Keuzerondjes naast elkaar', NULL, NULL, NULL, NULL, 0, 0),
    (7, 5, 'popup', 'Keuzelijst', 'Uitklaplijst', 'select|bok', NULL, NULL, NULL, 0, 0),
    (8, 6, 'checkbox', 'Vinkjes', 'Vinkjes onder elkaar', NULL, NULL, NULL, NULL, 1, 1),
    (9, 6, 'checkbox_horizontal', 'Vinkjes naast elkaar', 'Vinkjes naast elkaar', NULL, NULL, NULL, NULL, 0, 1),
    (10, 7, 'radio_horizontal', 'Beoordeling', 'Schaal naast elkaar', NULL, NULL, NULL, NULL, 0, 0),
    (11, 8, 'set', 'Set', 'Groep van vragen', NULL, NULL, NULL, NULL, 1, 0),
    (12, 9, 'comment', 'Toelichting', 'Alleen tekst', NULL, NULL, NULL, NULL, 1, 0),
    (13, 10, 'label', 'Dynamisch label', 'Berekende tekst', NULL, NULL, NULL, NULL, 1, 0),
    (14, 11, 'upload', 'Document', 'Bestand uploaden', NULL, 40, NULL, NULL, 0, 0),
    (15, 12, 'popup', 'Keuzelijst uit query', 'Uitklaplijst met waarden uit een query', 'select|bok', NULL, NULL, NULL, 0, 0),
    (16, 2, 'text', 'Valuta', 'Bedrag met twee decimalen', 'number|bok', 10, NULL, 20, 0, 0);

-- filter conditions
INSERT INTO xam_condition (condition_id, condition_name, condition_description, condition_hassecondinput) VALUES
    (1, '=', 'is gelijk aan', 0),
    (2, '<>', 'is ongelijk aan', 0),
    (3, '<', 'is kleiner dan', 0),
    (4, '<=', 'is kleiner dan of gelijk aan', 0),
    (5, '>', 'is groter dan', 0),
    (6, '>=', 'is groter dan of gelijk aan', 0),
    (7, 'between', 'ligt tussen', 1);

-- XAM roles of a user towards a subject, each with its own bit position in the question rights
INSERT INTO xam_roles (role_id, role_name, is_default) VALUES
    (1, 'Medewerker', 1),
    (2, 'Docent', 0),
    (3, 'Manager', 0);
INSERT INTO xam_role_position (role_id, position) VALUES (1, 1), (2, 2), (3, 3);

-- process states (the dialogs decode 200-204) and deadline units
INSERT INTO prc_reference (ref_id, ref_type, ref_abbr, ref_value, ref_order) VALUES
    (200, 'PRC_STATUS', 'NEW', 'Nieuw', 1),
    (201, 'PRC_STATUS', 'IN_PROCESS', 'In behandeling', 2),
    (202, 'PRC_STATUS', 'IN_HOLD', 'Aangehouden', 3),
    (203, 'PRC_STATUS', 'ENDED', 'Afgerond', 4),
    (204, 'PRC_STATUS', 'IGNORE', 'Overgeslagen', 5),
    (210, 'DEADLINE_UNIT', 'HOUR', 'Uren', 1),
    (211, 'DEADLINE_UNIT', 'DAY', 'Dagen', 2),
    (212, 'DEADLINE_UNIT', 'WEEK', 'Weken', 3),
    (213, 'DEADLINE_UNIT', 'MONTH', 'Maanden', 4);

-- dashboard 1 (the default dashboard a user can be given): a content box and side boxes with links
INSERT INTO dmo_dashboard_link (link_id, link, link_description, link_type) VALUES
    (1, 'cheyenne?cddid=DMOObjectInfo', 'Objecten van een model', 'MODEL'),
    (2, 'cheyenne?cddid=PRCCaseOverview', 'Mijn zaken', 'STATIC'),
    (3, 'cheyenne?cddid=XAMIntakeNew', 'Vragenlijst invullen', 'STATIC');
INSERT INTO dmo_dashboarditem (dashboarditem_id, dashboard_id, title, description, item_order, position, visible) VALUES
    (1, 1, 'Welkom', 'Kies links of rechts waar u mee verder wilt.', 1, 'CONTENT', 1),
    (2, 1, 'Zaken', 'Uw lopende zaken.', 1, 'LEFT', 1),
    (3, 1, 'Vragenlijsten', 'Vragenlijsten die u kunt invullen.', 1, 'RIGHT', 1);
INSERT INTO dmo_dashboarditem_link (dashboard_item_link_id, dashboarditem_id, link_id, link, link_order) VALUES
    (1, 2, 2, 'cheyenne?cddid=PRCCaseOverview', 1),
    (2, 3, 3, 'cheyenne?cddid=XAMIntakeNew', 1);

-- the contexts looked up by code: organisations (mail archive, bp_org_vw) and activities (calendar)
-- (ORG is 1002, the context json.popup takes by default and test.organisaties links with)
INSERT INTO xam_context (context_id, context_code, context_name) VALUES (1002, 'ORG', 'Organisaties'), (2, 'ACT', 'Activiteiten');
SELECT setval('xam_seq_context_id', 1002);
-- their tagged questions, which bp_org_vw, gen_organisaties, json.popup, bp_act_vw and
-- activiteiten.save_activiteit read (rights open to every role; ORG_NAME and W_ACT_NAAM come first)
WITH q (ctx, tag, type, text, ord) AS (VALUES
        ('ORG', 'ORG_NAME', 1, 'Naam', 1), ('ORG', 'ORG_EMAIL', 1, 'E-mail', 2), ('ORG', 'ORG_WEB', 1, 'Website', 3),
        ('ORG', 'ORG_KVK', 1, 'KvK-nummer', 4), ('ORG', 'ORG_KLNR', 1, 'Klantnummer', 5), ('ORG', 'ORG_BTW', 1, 'Btw-nummer', 6),
        ('ORG', 'ORG_RELATIE', 1, 'Relatie', 7),
        ('ACT', 'W_ACT_NAAM', 1, 'Activiteit', 1), ('ACT', 'W_PROJ', 2, 'Project', 2), ('ACT', 'W_PROJ_TXT', 1, 'Projectnaam', 3),
        ('ACT', 'W_STATUS_TXT', 1, 'Status', 4), ('ACT', 'W_EIGENAAR', 2, 'Eigenaar', 5), ('ACT', 'W_CALDAV_ID', 1, 'Agenda-id', 6),
        ('ACT', 'W_GEPL_START', 3, 'Gepland begin', 7), ('ACT', 'W_GEPL_EIND', 3, 'Gepland eind', 8),
        ('ACT', 'W_WERK_START', 3, 'Werkelijk begin', 9), ('ACT', 'W_WERK_EIND', 3, 'Werkelijk eind', 10),
        ('ACT', 'W_STARTTIJD', 1, 'Starttijd', 11), ('ACT', 'W_EINDTIJD', 1, 'Eindtijd', 12)),
t AS (INSERT INTO xam_tag (tag) SELECT tag FROM q RETURNING tag_id, tag),
n AS (INSERT INTO xam_question (questiontype_id, question_name, question_text) SELECT type, tag, text FROM q
      RETURNING question_id, question_name, questiontype_id)
INSERT INTO xam_context_question (context_id, question_id, displaytype_id, display_order, tag_id)
SELECT c.context_id, n.question_id, (SELECT min(d.displaytype_id) FROM xam_displaytype d WHERE d.questiontype_id = n.questiontype_id),
       q.ord, t.tag_id
FROM q JOIN t ON t.tag = q.tag JOIN n ON n.question_name = q.tag JOIN xam_context c ON c.context_code = q.ctx;

-- the first organisation and user: admin / admin, role admin, language nl
INSERT INTO dmo_ug (ug_id, ug_name, displayname, type, is_active) VALUES (1, 'beheer', 'Beheer', 3, 1);

DO $$ BEGIN
    IF dmo_authorization.useraddedit(NULL, 'admin', 'admin', 1, 'Administrator', 1) <> 0 THEN
        RAISE EXCEPTION 'first user not created';
    END IF;
END $$;
UPDATE dmo_ug SET lang = 'nl' WHERE ug_name = 'admin' AND type = 0;

-- what the member and address reports (NGKGeRpt01..05, NGKPaRpt01..03, NGKObjectDetails) name by
-- id: member model 1818 and address model 1817 (owned by admin) with their questions and answer
-- options, and relation 2430 of an address to its members
INSERT INTO dmo_entity (entity_id, entitytype_id, entity_name, owner, org_id, created_by, modified_by)
SELECT m.id, 1, m.name, u.ug_id, u.org_id, u.ug_id, u.ug_id
FROM (VALUES (1817, 'Adressen'), (1818, 'Leden')) m(id, name), dmo_ug u WHERE u.ug_name = 'admin' AND u.type = 0;
WITH c AS (INSERT INTO xam_context (context_name) VALUES ('Adressen'), ('Leden') RETURNING context_id, context_name)
INSERT INTO dmo_model (entity_id, parent_id, context_id)
SELECT CASE c.context_name WHEN 'Adressen' THEN 1817 ELSE 1818 END, 0, c.context_id FROM c;
INSERT INTO dmo_modelmodel (mm_id, mod_id, mod_rel_id, relation_name, reverse_name, relation_order, relation_mode, reverse_mode,
                            model_occurrences, related_occurrences, directional)
VALUES (2430, 1817, 1818, 'Bewoners', 'Adres', 1, 'popup', 'popup', 0, 0, 1);
INSERT INTO xam_question (question_id, questiontype_id, question_name, question_text) VALUES
    (35424, 5, 'Wijk', 'Wijk'), (35425, 5, 'Kring', 'Kring'), (35586, 5, 'Lidmaatschap', 'Lidmaatschap'),
    (35591, 5, 'Status', 'Status');
-- the events of a member: a set of an event (birth, death) and its date
WITH s AS (INSERT INTO xam_question (questiontype_id, question_name, question_text) VALUES (8, 'Gebeurtenissen', 'Gebeurtenissen')
           RETURNING question_id)
INSERT INTO xam_question (question_id, questiontype_id, question_name, question_text, set_id, set_order)
SELECT q.id, q.type, q.name, q.name, s.question_id, q.ord FROM s, (VALUES (35594, 5, 'Gebeurtenis', 1), (35598, 3, 'Datum', 2)) q(id, type, name, ord);
INSERT INTO xam_questionanswer (questionanswer_id, question_id, questionanswer_value) VALUES
    (20787, 35591, 'Lid'), (20498, 35594, 'Geboorte'), (20502, 35594, 'Overlijden');
-- on the models' forms, the choices as list columns 2 and 3
SELECT xam_contexts.context_question_attach(m.context_id, a.question_id, NULL, NULL, NULL, 0, a.col, NULL)
FROM (VALUES (1817, 35424, 2), (1817, 35425, 3), (1818, 35586, 2), (1818, 35591, 3)) a(model, question_id, col)
JOIN dmo_model m ON m.entity_id = a.model;
SELECT xam_contexts.context_question_attach(m.context_id, q.question_id, NULL, NULL, NULL, 0, NULL, NULL)
FROM dmo_model m, xam_question q WHERE m.entity_id = 1818 AND q.question_name = 'Gebeurtenissen';
SELECT setval('dmo_seq_entity_id', 1818), setval('dmo_seq_modelmodel_id', 2430);
