-- chy database: tables, sequences and views (PostgreSQL 15 + orafce).
-- Names are unquoted, so they fold to lower case like the dialogs' unquoted upper-case SQL.
-- Ids are numeric (Oracle NUMBER); ids a routine generates default to one sequence per table
-- (DMO_SEQ_x_ID / XAM_SEQ_x_ID / PRC_SEQ_x_ID / GEN_SEQ_x_ID); every sequence starts at 1000 so the
-- reference rows of data.sql keep their fixed low ids. Flags are numeric 0/1, dates timestamp.

-- ---------------------------------------------------------------- sequences
CREATE SEQUENCE dmo_seq_ug_id START 1000;
CREATE SEQUENCE dmo_seq_entity_id START 1000;              -- models, objects and processes share it
CREATE SEQUENCE dmo_seq_modelform_id START 1000;
CREATE SEQUENCE dmo_seq_modelmodel_id START 1000;
CREATE SEQUENCE dmo_seq_objectobject_id START 1000;
CREATE SEQUENCE dmo_seq_document_id START 1000;
CREATE SEQUENCE dmo_seq_dashboard_id START 1000;
CREATE SEQUENCE dmo_seq_dashboarditem_id START 1000;
CREATE SEQUENCE dmo_seq_dashboard_link_id START 1000;
CREATE SEQUENCE dmo_seq_dashboard_item_link_id START 1000;
CREATE SEQUENCE gen_seq_enum_id START 1000;
CREATE SEQUENCE gen_seq_enum_type_id START 1000;
CREATE SEQUENCE gen_seq_enum_language_id START 1000;
CREATE SEQUENCE gen_seq_taxonomy_type_id START 1000;
CREATE SEQUENCE gen_seq_taxonomy_id START 1000;
CREATE SEQUENCE gen_seq_document_id START 1000;
CREATE SEQUENCE prc_seq_step_id START 1000;
CREATE SEQUENCE prc_seq_deliverable_id START 1000;
CREATE SEQUENCE prc_seq_case_id START 1000;
CREATE SEQUENCE prc_seq_reference_id START 1000;
CREATE SEQUENCE xam_seq_condition_id START 1000;
CREATE SEQUENCE xam_seq_context_id START 1000;
CREATE SEQUENCE xam_seq_contexttype_id START 1000;
CREATE SEQUENCE xam_seq_data_context_id START 1000;
CREATE SEQUENCE xam_seq_displaytype_id START 1000;
CREATE SEQUENCE xam_seq_document_id START 1000;
CREATE SEQUENCE xam_seq_email_id START 1000;
CREATE SEQUENCE xam_seq_ext_table_id START 1000;
CREATE SEQUENCE xam_seq_filter_id START 1000;
CREATE SEQUENCE xam_seq_filter_score_id START 1000;
CREATE SEQUENCE xam_seq_form_id START 1000;
CREATE SEQUENCE xam_seq_form_template_id START 1000;
CREATE SEQUENCE xam_seq_instance_id START 1000;
CREATE SEQUENCE xam_seq_intake_id START 1000;
CREATE SEQUENCE xam_seq_intake_answer_id START 1000;
CREATE SEQUENCE xam_seq_jobdef_id START 1000;
CREATE SEQUENCE xam_seq_keyword_id START 1000;
CREATE SEQUENCE xam_seq_label_id START 1000;
CREATE SEQUENCE xam_seq_lib_domain_id START 1000;
CREATE SEQUENCE xam_seq_named_set_id START 1000;
CREATE SEQUENCE xam_seq_navigation_id START 1000;
CREATE SEQUENCE xam_seq_query_id START 1000;
CREATE SEQUENCE xam_seq_question_id START 1000;
CREATE SEQUENCE xam_seq_questionanswer_id START 1000;
CREATE SEQUENCE xam_seq_questiontype_id START 1000;
CREATE SEQUENCE xam_seq_report_id START 1000;
CREATE SEQUENCE xam_seq_reportrule_id START 1000;
CREATE SEQUENCE xam_seq_reporttemplate_id START 1000;
CREATE SEQUENCE xam_seq_role_id START 1000;
CREATE SEQUENCE xam_seq_rule_id START 1000;
CREATE SEQUENCE xam_seq_sequence_id START 1000;
CREATE SEQUENCE xam_seq_state_id START 1000;
CREATE SEQUENCE xam_seq_subject_id START 1000;
CREATE SEQUENCE xam_seq_tag_id START 1000;
CREATE SEQUENCE xam_seq_targetgroup_id START 1000;
CREATE SEQUENCE xam_seq_task_id START 1000;

-- ---------------------------------------------------------------- DMO: users, groups, organisations
CREATE TABLE dmo_roles (
    role_id             numeric PRIMARY KEY,
    role_code           varchar(30) NOT NULL UNIQUE,
    role_description    varchar(256)
);

CREATE TABLE dmo_ug_type (                                  -- 0 user, 1 group, 3 organisation
    ug_type_id          numeric PRIMARY KEY,
    ug_type_name        varchar(60),
    ug_icon             varchar(256)
);

-- Users (TYPE 0), groups (TYPE 1) and organisations (TYPE 3). PASSWORD holds
-- crypt(password, gen_salt('bf')) as written by dmo_authorization.useraddedit.
CREATE TABLE dmo_ug (
    ug_id               numeric PRIMARY KEY DEFAULT nextval('dmo_seq_ug_id'),
    ug_name             varchar(256) NOT NULL,
    displayname         varchar(256),
    type                numeric NOT NULL DEFAULT 0 REFERENCES dmo_ug_type (ug_type_id),
    role_id             numeric REFERENCES dmo_roles (role_id),
    org_id              numeric REFERENCES dmo_ug (ug_id),
    is_active           numeric NOT NULL DEFAULT 1,
    password            varchar(256),
    lang                varchar(10) DEFAULT 'nl',
    email               varchar(256),
    default_dashboard   numeric,
    created             timestamp DEFAULT localtimestamp,
    modified            timestamp DEFAULT localtimestamp
);
CREATE UNIQUE INDEX dmo_ug_name_uk ON dmo_ug (upper(ug_name), type);

CREATE TABLE dmo_ug_childs (                                -- group UG_ID has member CHILD_UG_ID
    ug_id               numeric NOT NULL REFERENCES dmo_ug (ug_id) ON DELETE CASCADE,
    child_ug_id         numeric NOT NULL REFERENCES dmo_ug (ug_id) ON DELETE CASCADE,
    is_default          numeric NOT NULL DEFAULT 0,
    PRIMARY KEY (ug_id, child_ug_id)
);

CREATE TABLE dmo_ini (
    ini_keyword         varchar(60) PRIMARY KEY,
    ini_int_value       numeric,
    ini_text_value      varchar(4000)
);

CREATE VIEW dmo_organization AS
SELECT ug_id AS org_id, coalesce(displayname, ug_name) AS org_name, ug_name, displayname, is_active
FROM dmo_ug
WHERE type = 3;

-- ---------------------------------------------------------------- DMO: dashboard
CREATE TABLE dmo_dashboard_link (
    link_id             numeric PRIMARY KEY DEFAULT nextval('dmo_seq_dashboard_link_id'),
    link                varchar(2000),
    link_description    varchar(256),
    link_type           varchar(30)                       -- 'STATIC' or a model link
);

CREATE TABLE dmo_dashboarditem (
    dashboarditem_id    numeric PRIMARY KEY DEFAULT nextval('dmo_seq_dashboarditem_id'),
    dashboard_id        numeric,                          -- = DMO_UG.DEFAULT_DASHBOARD
    title               varchar(256),
    description         varchar(2000),
    image               varchar(256),
    item_order          numeric,
    link_id             numeric REFERENCES dmo_dashboard_link (link_id),
    position            varchar(30),                      -- 'CONTENT', ...
    visible             numeric DEFAULT 1                 -- 0 hidden (admin sees), 1 shown, 2 direct frame
);

CREATE TABLE dmo_dashboarditem_link (
    dashboard_item_link_id numeric PRIMARY KEY DEFAULT nextval('dmo_seq_dashboard_item_link_id'),
    dashboarditem_id    numeric REFERENCES dmo_dashboarditem (dashboarditem_id) ON DELETE CASCADE,
    link_id             numeric REFERENCES dmo_dashboard_link (link_id),
    display_name        varchar(256),
    link                varchar(2000),
    link_order          numeric
);

-- ---------------------------------------------------------------- DMO: entities, models, objects
-- DMO_ENTITY is the common row of models (ENTITYTYPE_ID 1), objects (2) and processes (3):
-- ENTITY_ID = MODEL_ID / OBJECT_ID / PROCESS_ID.
CREATE TABLE dmo_entity (
    entity_id           numeric PRIMARY KEY DEFAULT nextval('dmo_seq_entity_id'),
    entitytype_id       numeric NOT NULL,
    entity_name         varchar(256),
    owner               numeric REFERENCES dmo_ug (ug_id) ON DELETE SET NULL,
    org_id              numeric,
    created_by          numeric,
    created_date        timestamp DEFAULT localtimestamp,
    modified_by         numeric,
    modified_date       timestamp DEFAULT localtimestamp
);

CREATE TABLE dmo_entity_acl (                               -- PERMISSION bits: 1 view 2 add 4 edit 8 delete 16 copy 32 move 64 permission 128 document
    entity_id           numeric NOT NULL REFERENCES dmo_entity (entity_id) ON DELETE CASCADE,
    ug_id               numeric NOT NULL,                 -- -1 = everyone
    permission          numeric NOT NULL DEFAULT 0,
    PRIMARY KEY (entity_id, ug_id)
);

CREATE TABLE dmo_model (
    entity_id           numeric PRIMARY KEY REFERENCES dmo_entity (entity_id) ON DELETE CASCADE,
    parent_id           numeric,                          -- 0 / null = root
    context_id          numeric,                          -- XAM_CONTEXT holding the model's questions
    description         varchar(4000),
    default_doc_id      numeric
);

CREATE TABLE dmo_modelform (
    mf_id               numeric PRIMARY KEY DEFAULT nextval('dmo_seq_modelform_id'),
    mod_id              numeric NOT NULL REFERENCES dmo_model (entity_id) ON DELETE CASCADE,
    form_id             numeric NOT NULL,
    modelform_name      varchar(256),
    modelform_order     numeric,
    max_occurrences     numeric,
    attr1               numeric, attr2 numeric, attr3 numeric, attr4 numeric, attr5 numeric,   -- question ids shown as list columns
    created_by          numeric,
    created_date        timestamp DEFAULT localtimestamp
);

CREATE TABLE dmo_modelmodel (                               -- relation between two models
    mm_id               numeric PRIMARY KEY DEFAULT nextval('dmo_seq_modelmodel_id'),
    mod_id              numeric NOT NULL REFERENCES dmo_model (entity_id) ON DELETE CASCADE,
    mod_rel_id          numeric NOT NULL REFERENCES dmo_model (entity_id) ON DELETE CASCADE,
    relation_name       varchar(256),
    reverse_name        varchar(256),
    relation_order      numeric,
    relation_condition  varchar(4000),
    relation_mode       varchar(30),                      -- popup, table_sel, table_multi_sel
    reverse_mode        varchar(30),
    model_occurrences   numeric,
    related_occurrences numeric,
    directional         numeric DEFAULT 0,
    form_id             numeric,
    attr1               numeric, attr2 numeric, attr3 numeric, attr4 numeric, attr5 numeric,
    created_by          numeric,
    created_date        timestamp DEFAULT localtimestamp
);

CREATE TABLE dmo_object (
    entity_id           numeric PRIMARY KEY REFERENCES dmo_entity (entity_id) ON DELETE CASCADE,
    model_id            numeric NOT NULL REFERENCES dmo_model (entity_id),
    default_doc_id      numeric,
    obj_active          numeric DEFAULT 1
);

CREATE TABLE dmo_objectobject (                             -- relation OBJ_ID -> OBJ_REL_ID of model relation MM_ID
    oo_id               numeric PRIMARY KEY DEFAULT nextval('dmo_seq_objectobject_id'),
    obj_id              numeric NOT NULL REFERENCES dmo_object (entity_id) ON DELETE CASCADE,
    obj_rel_id          numeric NOT NULL REFERENCES dmo_object (entity_id) ON DELETE CASCADE,
    mm_id               numeric NOT NULL REFERENCES dmo_modelmodel (mm_id) ON DELETE CASCADE
);

-- Documents of models/objects; DOC_ID comes from DMO_SEQ_DOCUMENT_ID (reserved before upload).
CREATE TABLE dmo_objdoc (
    doc_id              numeric PRIMARY KEY DEFAULT nextval('dmo_seq_document_id'),
    obj_id              numeric,
    mod_id              numeric,
    doc_name            varchar(512),                     -- stored file name
    doc_original_name   varchar(512),
    doc_title           varchar(512),
    doc_contenttype     varchar(256),
    doc_width           numeric,
    doc_height          numeric,
    doc_docstore_id     varchar(512),                     -- name the document store holds the file under
    doc_event           varchar(60),
    create_date         timestamp DEFAULT localtimestamp
);

-- ---------------------------------------------------------------- GEN
CREATE TABLE gen_enum_type (
    enum_type_id        numeric PRIMARY KEY DEFAULT nextval('gen_seq_enum_type_id'),
    enum_type_code      varchar(60) UNIQUE,
    enum_type_name      varchar(256),
    enum_type_desc      varchar(4000),
    enum_type_display_id numeric,
    enum_hierarchical   numeric DEFAULT 0,
    enum_searchable     numeric DEFAULT 0
);

CREATE TABLE gen_enum (
    enum_id             numeric PRIMARY KEY DEFAULT nextval('gen_seq_enum_id'),
    enum_type_id        numeric NOT NULL REFERENCES gen_enum_type (enum_type_id),
    enum_parent_id      numeric,
    enum_desc           varchar(4000),
    enum_text_val       varchar(4000),
    enum_numeric_val    numeric,
    enum_date_val       timestamp,
    sortorder           numeric,
    deleted             numeric DEFAULT 0
);

CREATE TABLE gen_enum_language (
    enum_language_id    numeric PRIMARY KEY DEFAULT nextval('gen_seq_enum_language_id'),
    enum_id             numeric NOT NULL REFERENCES gen_enum (enum_id) ON DELETE CASCADE,
    lang                varchar(10) NOT NULL,
    enum_desc           varchar(4000)
);

CREATE TABLE gen_taxonomy_type (
    txnt_id             numeric PRIMARY KEY DEFAULT nextval('gen_seq_taxonomy_type_id'),
    txnt_code           varchar(60) UNIQUE,
    txnt_name           varchar(256),
    txnt_desc           varchar(4000),
    txnt_hierarchical   numeric DEFAULT 0,
    txnt_active         numeric DEFAULT 1
);

CREATE TABLE gen_taxonomy (
    txn_id              numeric PRIMARY KEY DEFAULT nextval('gen_seq_taxonomy_id'),
    txnt_id             numeric NOT NULL REFERENCES gen_taxonomy_type (txnt_id),
    txn_parent_id       numeric,
    txn_name            varchar(256),
    txn_desc            varchar(4000),
    txn_order           numeric
);

CREATE TABLE gen_document (                                 -- a stored file (one version of a XAM_DOCUMENT)
    doc_id              numeric PRIMARY KEY DEFAULT nextval('gen_seq_document_id'),
    name                varchar(512),
    title               varchar(512),
    contenttype         varchar(256),
    docstore_path       varchar(2000),
    doc_size            numeric,
    created             timestamp DEFAULT localtimestamp
);

-- ---------------------------------------------------------------- XAM: settings and library
CREATE TABLE xam_language (
    lang                varchar(10) PRIMARY KEY,
    lang_name           varchar(60)
);

CREATE TABLE xam_questiontype (
    questiontype_id     numeric PRIMARY KEY DEFAULT nextval('xam_seq_questiontype_id'),
    questiontype_name   varchar(60) NOT NULL UNIQUE,
    questiontype_description varchar(256),
    questiontype_hasanswers numeric DEFAULT 0
);

CREATE TABLE xam_displaytype (
    displaytype_id      numeric PRIMARY KEY DEFAULT nextval('xam_seq_displaytype_id'),
    questiontype_id     numeric REFERENCES xam_questiontype (questiontype_id),
    displaytype_code    varchar(60),
    displaytype_name    varchar(256),
    displaytype_description varchar(256),
    displaytype_format  varchar(256),
    displaytype_cols    numeric,
    displaytype_rows    numeric,
    displaytype_maxlength numeric,
    displaytype_linebreak numeric DEFAULT 0,
    displaytype_multiselect numeric DEFAULT 0
);

CREATE TABLE xam_condition (
    condition_id        numeric PRIMARY KEY DEFAULT nextval('xam_seq_condition_id'),
    condition_name      varchar(30),
    condition_description varchar(256),
    condition_hassecondinput numeric DEFAULT 0
);

CREATE TABLE xam_keyword (
    keyword_id          numeric PRIMARY KEY DEFAULT nextval('xam_seq_keyword_id'),
    keyword_name        varchar(256),
    keyword_description varchar(4000)
);

CREATE TABLE xam_lib_domain (
    lib_domain_id       numeric PRIMARY KEY DEFAULT nextval('xam_seq_lib_domain_id'),
    lib_domain_name     varchar(256),
    lib_organisation    varchar(256),
    lib_version         numeric DEFAULT 1
);

CREATE TABLE xam_tag (
    tag_id              numeric PRIMARY KEY DEFAULT nextval('xam_seq_tag_id'),
    tag                 varchar(60) NOT NULL UNIQUE
);

CREATE TABLE xam_roles (                                    -- roles a user's subject has towards a subject
    role_id             numeric PRIMARY KEY DEFAULT nextval('xam_seq_role_id'),
    role_name           varchar(256),
    is_default          numeric DEFAULT 0                 -- role taken when no XAM_SUBJECT_ROLE row links the two
);

CREATE TABLE xam_role_position (                            -- bit power(2, POSITION-1) in RIGHTS_VIEW/CREATE/EDIT
    role_id             numeric PRIMARY KEY REFERENCES xam_roles (role_id) ON DELETE CASCADE,
    position            numeric NOT NULL UNIQUE
);

-- ---------------------------------------------------------------- XAM: questions
CREATE TABLE xam_question (
    question_id         numeric PRIMARY KEY DEFAULT nextval('xam_seq_question_id'),
    questiontype_id     numeric REFERENCES xam_questiontype (questiontype_id),
    question_name       varchar(256),
    question_text       varchar(4000),
    question_help       varchar(4000),
    question_image      varchar(512),
    set_id              numeric,                          -- the set question this one belongs to
    set_order           numeric,
    lib_domain_id       numeric,
    lib_organisation    varchar(256),
    lib_guid            varchar(64),
    created             timestamp DEFAULT localtimestamp
);

CREATE TABLE xam_question_lang (
    question_id         numeric NOT NULL REFERENCES xam_question (question_id) ON DELETE CASCADE,
    lang                varchar(10) NOT NULL,
    question_name       varchar(256),
    question_text       varchar(4000),
    question_help       varchar(4000),
    PRIMARY KEY (question_id, lang)
);

CREATE TABLE xam_questionanswer (                           -- answer options of a question
    questionanswer_id   numeric PRIMARY KEY DEFAULT nextval('xam_seq_questionanswer_id'),
    question_id         numeric NOT NULL REFERENCES xam_question (question_id) ON DELETE CASCADE,
    questionanswer_value varchar(4000),
    questionanswer_order numeric,
    questionanswer_hasmanualinput numeric DEFAULT 0
);

CREATE TABLE xam_questionanswer_lang (
    questionanswer_id   numeric NOT NULL REFERENCES xam_questionanswer (questionanswer_id) ON DELETE CASCADE,
    lang                varchar(10) NOT NULL,
    questionanswer_value varchar(4000),
    PRIMARY KEY (questionanswer_id, lang)
);

CREATE TABLE xam_question_keyword (
    question_id         numeric NOT NULL REFERENCES xam_question (question_id) ON DELETE CASCADE,
    keyword_id          numeric NOT NULL REFERENCES xam_keyword (keyword_id) ON DELETE CASCADE,
    PRIMARY KEY (question_id, keyword_id)
);

CREATE TABLE xam_query (                                    -- value-list SQL (must return RES_ID, RES_VALUE)
    query_id            numeric PRIMARY KEY DEFAULT nextval('xam_seq_query_id'),
    query_name          varchar(256),
    query_text          varchar(4000),
    query_type          numeric                           -- 1 / 2
);

CREATE TABLE xam_questionquery (
    question_id         numeric PRIMARY KEY REFERENCES xam_question (question_id) ON DELETE CASCADE,
    query_id            numeric NOT NULL REFERENCES xam_query (query_id)
);

CREATE TABLE xam_named_set (
    nds_id              numeric PRIMARY KEY DEFAULT nextval('xam_seq_named_set_id'),
    nds_name            varchar(256),
    nds_type            varchar(30),
    nds_query           varchar(4000)
);

-- ---------------------------------------------------------------- XAM: contexts, forms
CREATE TABLE xam_contexttype (
    contexttype_id      numeric PRIMARY KEY DEFAULT nextval('xam_seq_contexttype_id'),
    contexttype_name    varchar(256),
    dialog              varchar(256)
);

-- A context holds the questions of a form, a model or a deliverable.
CREATE TABLE xam_context (
    context_id          numeric PRIMARY KEY DEFAULT nextval('xam_seq_context_id'),
    contexttype_id      numeric REFERENCES xam_contexttype (contexttype_id),
    context_code        varchar(60),
    context_name        varchar(256)
);

CREATE TABLE xam_context_question (
    context_id          numeric NOT NULL REFERENCES xam_context (context_id) ON DELETE CASCADE,
    question_id         numeric NOT NULL REFERENCES xam_question (question_id),
    displaytype_id      numeric REFERENCES xam_displaytype (displaytype_id),
    display_order       numeric,
    dashboard_order     numeric,                          -- 1..5: list column of a model
    set_id              numeric,
    set_order           numeric,
    mandatory           numeric DEFAULT 0,
    multiple            numeric DEFAULT 0,
    default_value       varchar(4000),
    tag_id              numeric REFERENCES xam_tag (tag_id),
    rights_view         numeric,                          -- null = every role
    rights_create       numeric,
    rights_edit         numeric,
    PRIMARY KEY (context_id, question_id)
);

CREATE TABLE xam_context_validation (
    context_id          numeric PRIMARY KEY REFERENCES xam_context (context_id) ON DELETE CASCADE,
    validation          varchar(4000)
);

CREATE TABLE xam_data_context (
    data_context_id     numeric PRIMARY KEY DEFAULT nextval('xam_seq_data_context_id'),
    context_id          numeric REFERENCES xam_context (context_id)
);

CREATE TABLE xam_form (
    form_id             numeric PRIMARY KEY DEFAULT nextval('xam_seq_form_id'),
    context_id          numeric REFERENCES xam_context (context_id),
    form_name           varchar(256),
    form_description    varchar(4000),
    form_ismultiple     numeric DEFAULT 0,
    lib_domain_id       numeric,
    lib_organisation    varchar(256),
    created             timestamp DEFAULT localtimestamp
);

CREATE TABLE xam_form_lang (
    form_id             numeric NOT NULL REFERENCES xam_form (form_id) ON DELETE CASCADE,
    lang                varchar(10) NOT NULL,
    form_name           varchar(256),
    form_description    varchar(4000),
    PRIMARY KEY (form_id, lang)
);

-- The questions of a form are those of its context: an updatable view over XAM_CONTEXT_QUESTION
-- (UPDATE/DELETE ... WHERE FORM_ID = ? reach the context rows).
CREATE VIEW xam_form_question AS
SELECT (SELECT min(f.form_id) FROM xam_form f WHERE f.context_id = cq.context_id) AS form_id,
       cq.context_id, cq.question_id, cq.displaytype_id, cq.display_order, cq.dashboard_order,
       cq.set_id, cq.set_order, cq.mandatory, cq.multiple, cq.default_value, cq.tag_id,
       cq.rights_view, cq.rights_create, cq.rights_edit
FROM xam_context_question cq;

CREATE TABLE xam_form_template (
    form_template_id    numeric PRIMARY KEY DEFAULT nextval('xam_seq_form_template_id'),
    form_template_name  varchar(256),
    form_template_description varchar(4000)
);

CREATE TABLE xam_form_template_question (
    form_template_id    numeric NOT NULL REFERENCES xam_form_template (form_template_id) ON DELETE CASCADE,
    question_id         numeric NOT NULL REFERENCES xam_question (question_id),
    displaytype_id      numeric REFERENCES xam_displaytype (displaytype_id),
    display_order       numeric,
    set_id              numeric,
    set_order           numeric,
    PRIMARY KEY (form_template_id, question_id)
);

-- ---------------------------------------------------------------- XAM: subjects, target groups
-- A subject is what a questionnaire is filled in about: TYPE 'OBJECT' (EXT_ID = DMO_OBJECT id),
-- 'OBJECTRELATION' (EXT_ID = DMO_OBJECTOBJECT.OO_ID), 'CASE' (EXT_ID = PRC_CASE id), 'USER'
-- (EXT_ID = DMO_UG id; SUBJECT_DESCRIPTION = login name, SUBJECT_ROLE_NAME = role code).
CREATE TABLE xam_subject (
    subject_id          numeric PRIMARY KEY DEFAULT nextval('xam_seq_subject_id'),
    type                varchar(30) NOT NULL,
    ext_id              numeric,
    subject_description varchar(256),
    subject_fullname    varchar(512),
    subject_role_name   varchar(60)
);
CREATE INDEX xam_subject_ext_ix ON xam_subject (type, ext_id);

CREATE VIEW xam_subject_user AS
SELECT s.subject_id, u.ug_name AS subject_description, coalesce(u.displayname, u.ug_name) AS subject_fullname,
       u.role_id AS subject_role_id, r.role_code AS subject_role_name, u.ug_id
FROM xam_subject s
JOIN dmo_ug u ON u.ug_id = s.ext_id AND u.type = 0
LEFT JOIN dmo_roles r ON r.role_id = u.role_id
WHERE s.type = 'USER';

CREATE TABLE xam_subject_role (                             -- SUBJECT_ID (a user) has ROLE_ID towards RELATED_SUBJECT_ID
    subject_id          numeric NOT NULL REFERENCES xam_subject (subject_id) ON DELETE CASCADE,
    related_subject_id  numeric NOT NULL REFERENCES xam_subject (subject_id) ON DELETE CASCADE,
    role_id             numeric NOT NULL REFERENCES xam_roles (role_id),
    PRIMARY KEY (subject_id, related_subject_id)
);

CREATE TABLE xam_targetgroup (
    targetgroup_id      numeric PRIMARY KEY DEFAULT nextval('xam_seq_targetgroup_id'),
    targetgroup_name    varchar(256),
    targetgroup_description varchar(4000)
);

CREATE TABLE xam_subject_targetgroup (
    subject_id          numeric NOT NULL REFERENCES xam_subject (subject_id) ON DELETE CASCADE,
    targetgroup_id      numeric NOT NULL REFERENCES xam_targetgroup (targetgroup_id) ON DELETE CASCADE,
    PRIMARY KEY (subject_id, targetgroup_id)
);

CREATE TABLE xam_form_targetgroup (
    form_id             numeric NOT NULL REFERENCES xam_form (form_id) ON DELETE CASCADE,
    targetgroup_id      numeric NOT NULL REFERENCES xam_targetgroup (targetgroup_id) ON DELETE CASCADE,
    PRIMARY KEY (form_id, targetgroup_id)
);

-- ---------------------------------------------------------------- XAM: instances, intakes, answers
CREATE TABLE xam_instance (
    instance_id         numeric PRIMARY KEY DEFAULT nextval('xam_seq_instance_id'),
    context_id          numeric REFERENCES xam_context (context_id),
    parent_id           numeric,
    parent_path         numeric[],                        -- ancestor instance ids, root first
    deleted             numeric DEFAULT 0,
    created_by          numeric,
    created_date        timestamp DEFAULT localtimestamp
);

CREATE TABLE xam_label (
    label_id            numeric PRIMARY KEY DEFAULT nextval('xam_seq_label_id'),
    label_value         varchar(4000)
);

CREATE TABLE xam_intake (                                   -- one filled-in questionnaire
    intake_id           numeric PRIMARY KEY DEFAULT nextval('xam_seq_intake_id'),
    context_id          numeric REFERENCES xam_context (context_id),
    form_id             numeric,
    subject_id          numeric REFERENCES xam_subject (subject_id) ON DELETE CASCADE,
    curr_subject_id     numeric,                          -- subject of the user who filled it in
    instance_id         numeric,
    task_id             numeric,
    intake_date         timestamp DEFAULT localtimestamp,
    intake_islast       numeric DEFAULT 1,
    intake_label        numeric                           -- XAM_LABEL.LABEL_ID
);
CREATE INDEX xam_intake_subject_ix ON xam_intake (subject_id, context_id);

CREATE TABLE xam_intake_answer (
    intake_answer_id    numeric PRIMARY KEY DEFAULT nextval('xam_seq_intake_answer_id'),
    intake_id           numeric NOT NULL REFERENCES xam_intake (intake_id) ON DELETE CASCADE,
    form_id             numeric,
    question_id         numeric NOT NULL,
    questiontype_id     numeric,
    questionanswer_id   numeric,
    answer_text         varchar(4000),
    answer_number       numeric,
    answer_date         timestamp,
    intake_answer_file  varchar(2000),
    set_id              numeric,
    set_sequence        numeric,
    intake_sequence     numeric,
    instance_id         numeric
);
CREATE INDEX xam_intake_answer_intake_ix ON xam_intake_answer (intake_id);
CREATE INDEX xam_intake_answer_inst_ix ON xam_intake_answer (instance_id, question_id);

-- Latest answers per instance and question (all rows of the newest intake that answered it).
CREATE VIEW xam_intake_answer_actual AS
SELECT x.intake_answer_id, x.intake_id, x.instance_id, x.question_id, x.questiontype_id, x.questionanswer_id,
       x.answer_text, x.answer_number, x.answer_date, x.intake_answer_file, x.set_sequence, x.intake_date
FROM (SELECT a.*, i.intake_date,
             rank() OVER (PARTITION BY a.instance_id, a.question_id ORDER BY i.intake_date DESC, a.intake_id DESC) AS rnk
      FROM xam_intake_answer a JOIN xam_intake i ON i.intake_id = a.intake_id
      WHERE a.instance_id IS NOT NULL) x
WHERE x.rnk = 1;

-- Oracle's global temporary table, made plain: an ordinary table whose rows carry the INTAKE_ID
-- they are staged for; readers and XAM_INTAKES.PROCESS_INTAKE take only their intake's rows and
-- delete them when done.
CREATE TABLE xam_tmp_answer (
    intake_id           numeric,
    question_id         numeric,
    answer              varchar(4000),
    answer_else         varchar(4000),
    set_sequence        numeric
);
CREATE INDEX xam_tmp_answer_intake_ix ON xam_tmp_answer (intake_id);

-- Tagged answers per instance, the ground of the customer views below.
CREATE VIEW xam_instance_tag_value AS
SELECT ia.instance_id, cq.context_id, upper(t.tag) AS tag, ia.answer_text, ia.answer_number, ia.answer_date
FROM xam_intake_answer_actual ia
JOIN xam_instance i ON i.instance_id = ia.instance_id
JOIN xam_context_question cq ON cq.context_id = i.context_id AND cq.question_id = ia.question_id
JOIN xam_tag t ON t.tag_id = cq.tag_id;

-- ---------------------------------------------------------------- XAM: filters, reports
CREATE TABLE xam_filter (
    filter_id           numeric PRIMARY KEY DEFAULT nextval('xam_seq_filter_id'),
    filter_name         varchar(256),
    filter_description  varchar(4000)
);

CREATE TABLE xam_filter_score (
    filter_score_id     numeric PRIMARY KEY DEFAULT nextval('xam_seq_filter_score_id'),
    filter_id           numeric NOT NULL REFERENCES xam_filter (filter_id) ON DELETE CASCADE,
    question_id         numeric NOT NULL,
    condition_id        numeric REFERENCES xam_condition (condition_id),
    answer_id           numeric,
    primary_answer      varchar(4000),
    secondary_answer    varchar(4000),
    score               numeric
);

CREATE TABLE xam_report (
    report_id           numeric PRIMARY KEY DEFAULT nextval('xam_seq_report_id'),
    report_name         varchar(256),
    report_description  varchar(4000)
);

CREATE TABLE xam_reportrule (
    reportrule_id       numeric PRIMARY KEY DEFAULT nextval('xam_seq_reportrule_id'),
    report_id           numeric NOT NULL REFERENCES xam_report (report_id) ON DELETE CASCADE,
    question_id         numeric,
    reportrule_label    varchar(256),
    reportrule_text     varchar(4000)
);

CREATE TABLE xam_reporttemplate (
    reporttemplate_id   numeric PRIMARY KEY DEFAULT nextval('xam_seq_reporttemplate_id'),
    reporttemplate_name varchar(256),
    reporttemplate_url  varchar(2000)
);

-- ---------------------------------------------------------------- XAM: workflow (sequences, rules, jobs, tasks)
CREATE TABLE xam_sequence (                                 -- published workflow
    sequence_id         numeric PRIMARY KEY DEFAULT nextval('xam_seq_sequence_id'),
    sequence_name       varchar(256),
    start_date          timestamp,
    end_date            timestamp
);

CREATE TABLE xam_jobdef (
    jobdef_id           numeric PRIMARY KEY DEFAULT nextval('xam_seq_jobdef_id'),
    sequence_id         numeric,
    job_name            varchar(256),
    job_action          varchar(256),
    job_type            varchar(60),
    jobdef_xpos         numeric,
    jobdef_ypos         numeric
);

CREATE TABLE xam_job_param (
    jobdef_id           numeric NOT NULL REFERENCES xam_jobdef (jobdef_id) ON DELETE CASCADE,
    param_name          varchar(60) NOT NULL,
    param_data          varchar(4000),
    param_type          varchar(60),
    param_order         numeric
);

CREATE TABLE xam_rule (
    rule_id             numeric PRIMARY KEY DEFAULT nextval('xam_seq_rule_id'),
    sequence_id         numeric REFERENCES xam_sequence (sequence_id) ON DELETE CASCADE,
    jobdef_id           numeric,
    context_id          numeric,
    dialog              varchar(256),
    rule_condition      varchar(4000),
    rule_prio           numeric,
    is_default          numeric DEFAULT 0,
    is_init             numeric DEFAULT 0
);

-- Draft (flow editor) copies of sequences, jobs and rules.
CREATE TABLE xam_scratch_sequence (
    sequence_id         numeric PRIMARY KEY DEFAULT nextval('xam_seq_sequence_id'),
    sequence_name       varchar(256)
);

CREATE TABLE xam_scratch_jobdef (
    jobdef_id           numeric PRIMARY KEY DEFAULT nextval('xam_seq_jobdef_id'),
    sequence_id         numeric REFERENCES xam_scratch_sequence (sequence_id) ON DELETE CASCADE,
    job_name            varchar(256),
    job_action          varchar(256),
    job_type            varchar(60),
    jobdef_xpos         numeric,
    jobdef_ypos         numeric
);

CREATE TABLE xam_scratch_job_param (
    jobdef_id           numeric NOT NULL REFERENCES xam_scratch_jobdef (jobdef_id) ON DELETE CASCADE,
    param_name          varchar(60),
    param_data          varchar(4000),
    param_type          varchar(60),
    param_order         numeric
);

CREATE TABLE xam_scratch_rule (
    rule_id             numeric PRIMARY KEY DEFAULT nextval('xam_seq_rule_id'),
    sequence_id         numeric REFERENCES xam_scratch_sequence (sequence_id) ON DELETE CASCADE,
    jobdef_id           numeric,
    context_id          numeric,
    dialog              varchar(256),
    rule_condition      varchar(4000),
    rule_prio           numeric,
    is_default          numeric DEFAULT 0,
    is_init             numeric DEFAULT 0,
    dirty_flag          numeric DEFAULT 0
);

CREATE TABLE xam_state (                                    -- state of a subject in a sequence
    state_id            numeric PRIMARY KEY DEFAULT nextval('xam_seq_state_id'),
    sequence_id         numeric,
    subject_id          numeric,
    created             timestamp DEFAULT localtimestamp
);

CREATE TABLE xam_state_param (
    state_id            numeric NOT NULL REFERENCES xam_state (state_id) ON DELETE CASCADE,
    param_name          varchar(60) NOT NULL,
    param_data          varchar(4000),
    PRIMARY KEY (state_id, param_name)
);

CREATE TABLE xam_task (
    task_id             numeric PRIMARY KEY DEFAULT nextval('xam_seq_task_id'),
    sequence_id         numeric,
    rule_id             numeric,
    jobdef_id           numeric,
    state_id            numeric,
    subject_id          numeric,
    owner_id            numeric,                          -- subject that must do it
    role_id             numeric,
    handler_id          numeric DEFAULT 1,
    form_id             numeric,
    intake_id           numeric,
    intake_answer_id    numeric,
    label               varchar(4000),
    description         varchar(4000),
    active_date         timestamp DEFAULT date_trunc('second', localtimestamp), -- compared with SYSDATE (seconds)
    expire_date         timestamp,
    has_seen            numeric DEFAULT 0,
    allow_cancel        numeric DEFAULT 0,
    task_exec_one       numeric DEFAULT 0,
    done_date           timestamp
);

CREATE TABLE xam_task_param (
    task_id             numeric NOT NULL REFERENCES xam_task (task_id) ON DELETE CASCADE,
    question_id         numeric,
    label               varchar(4000)
);

CREATE TABLE xam_report_task_run (                          -- a target-group task run
    sequence_id         numeric,
    sequence_name       varchar(256),
    rule_id             numeric,
    jobdef_id           numeric,
    start_date          timestamp,
    end_date            timestamp
);

-- The report of each task run (XAMReportTask), its counts following the intakes as the report's
-- lists do: filled in, the intakes of the job's FORM_ID that carry its TASK_LABEL; open, the tasks
-- of the run whose subject has no such intake.
CREATE VIEW xam_report_task AS
WITH done AS (
    SELECT r.sequence_id, i.subject_id
    FROM xam_report_task_run r
    JOIN xam_job_param f ON f.jobdef_id = r.jobdef_id AND f.param_name = 'FORM_ID'
    JOIN xam_job_param t ON t.jobdef_id = r.jobdef_id AND t.param_name = 'TASK_LABEL'
    JOIN xam_intake i ON i.form_id = f.param_data::numeric
    JOIN xam_label l ON l.label_id = i.intake_label AND l.label_value = t.param_data)
SELECT r.*,
       (SELECT count(*) FROM done d WHERE d.sequence_id = r.sequence_id) AS subject_filled,
       (SELECT count(*) FROM xam_task k WHERE k.rule_id = r.rule_id AND NOT EXISTS
            (SELECT 1 FROM done d WHERE d.sequence_id = r.sequence_id AND d.subject_id = k.subject_id)) AS subject_not_filled
FROM xam_report_task_run r;

CREATE TABLE xam_ext_table (
    ext_table_id        numeric PRIMARY KEY DEFAULT nextval('xam_seq_ext_table_id'),
    ext_table_name      varchar(128)
);

CREATE TABLE xam_ext_table_mapping (
    ext_table_id        numeric NOT NULL REFERENCES xam_ext_table (ext_table_id) ON DELETE CASCADE,
    tag_id              numeric,
    column_name         varchar(128),
    column_order        numeric,
    default_value       varchar(4000),
    is_primarykey       numeric DEFAULT 0,
    dirty_flag          numeric DEFAULT 0
);

CREATE TABLE xam_navigation (
    nav_id              numeric PRIMARY KEY DEFAULT nextval('xam_seq_navigation_id'),
    parent_id           numeric,
    context_id          numeric,
    label               varchar(256),
    url                 varchar(2000),
    type                varchar(30),                      -- 'BUTTON', 'OVBUTTON', ...
    roles               numeric[],                        -- DMO group ids allowed to see it
    nav_order           numeric,
    is_default          numeric DEFAULT 0,
    deleted             numeric DEFAULT 0
);

-- ---------------------------------------------------------------- XAM: documents and mail archive
CREATE TABLE xam_document (
    doc_id              numeric PRIMARY KEY DEFAULT nextval('xam_seq_document_id'),
    parent_id           numeric,                          -- folder
    item_name           varchar(512),
    is_folder           numeric DEFAULT 0,
    doctype_id          numeric,
    instance_id         numeric,
    locked_by           numeric,
    deleted             numeric DEFAULT 0,
    created             timestamp DEFAULT localtimestamp,
    modified            timestamp DEFAULT localtimestamp
);

CREATE TABLE xam_doc_version (
    doc_id              numeric NOT NULL REFERENCES xam_document (doc_id) ON DELETE CASCADE,
    version_nr          numeric NOT NULL,
    doc_file_id         numeric REFERENCES gen_document (doc_id),
    created             timestamp DEFAULT localtimestamp,
    PRIMARY KEY (doc_id, version_nr)
);

CREATE TABLE xam_email (
    message_id          varchar(998) PRIMARY KEY,         -- the mail's Message-ID header
    user_id             numeric,
    organisation_id     numeric,
    mail_from           varchar(2000),
    mail_to             varchar(4000),
    mail_cc             varchar(4000),
    mail_bcc            varchar(4000),
    mail_subject        varchar(2000),
    senton              timestamp,
    sec_token           varchar(256),
    status              numeric DEFAULT 0,
    deleted             numeric DEFAULT 0
);

CREATE TABLE xam_email_doc (
    doc_id              numeric PRIMARY KEY REFERENCES xam_document (doc_id) ON DELETE CASCADE,
    message_id          varchar(998) NOT NULL REFERENCES xam_email (message_id) ON DELETE CASCADE,
    is_attachment       numeric DEFAULT 0
);

-- ---------------------------------------------------------------- PRC: processes and cases
CREATE TABLE prc_reference (
    ref_id              numeric PRIMARY KEY DEFAULT nextval('prc_seq_reference_id'),
    ref_type            varchar(60) NOT NULL,             -- 'PRC_STATUS', 'DEADLINE_UNIT'
    ref_abbr            varchar(60),
    ref_value           varchar(256),
    ref_order           numeric
);

CREATE TABLE prc_process (                                  -- PROCESS_ID = DMO_ENTITY.ENTITY_ID
    process_id          numeric PRIMARY KEY REFERENCES dmo_entity (entity_id) ON DELETE CASCADE,
    process_name        varchar(256),
    process_description varchar(4000),
    sequence_id         numeric                           -- published XAM_SEQUENCE
);

CREATE TABLE prc_step (
    step_id             numeric PRIMARY KEY DEFAULT nextval('prc_seq_step_id'),
    step_name           varchar(256),
    step_description    varchar(4000),
    step_deadline       numeric,                          -- amount of STEP_DEADLINETYPE units
    step_deadlinetype   numeric                           -- PRC_REFERENCE 'DEADLINE_UNIT'
);

CREATE TABLE prc_process_step (
    process_id          numeric NOT NULL REFERENCES prc_process (process_id) ON DELETE CASCADE,
    step_id             numeric NOT NULL REFERENCES prc_step (step_id),
    step_order          numeric,
    PRIMARY KEY (process_id, step_id)
);

CREATE TABLE prc_step_actor (
    process_id          numeric NOT NULL,
    step_id             numeric NOT NULL,
    ug_id               numeric NOT NULL REFERENCES dmo_ug (ug_id) ON DELETE CASCADE,
    PRIMARY KEY (process_id, step_id, ug_id),
    FOREIGN KEY (process_id, step_id) REFERENCES prc_process_step (process_id, step_id) ON DELETE CASCADE
);

CREATE TABLE prc_deliverable (
    deliverable_id      numeric PRIMARY KEY DEFAULT nextval('prc_seq_deliverable_id'),
    deliverable_name    varchar(256),
    deliverable_description varchar(4000),
    context_id          numeric REFERENCES xam_context (context_id)
);

CREATE TABLE prc_step_deliverable (
    process_id          numeric NOT NULL,
    step_id             numeric NOT NULL,
    deliverable_id      numeric NOT NULL REFERENCES prc_deliverable (deliverable_id),
    mandatory           numeric DEFAULT 0,
    inout               numeric DEFAULT 0,                -- 0 input, 1 output
    PRIMARY KEY (process_id, step_id, deliverable_id, inout),
    FOREIGN KEY (process_id, step_id) REFERENCES prc_process_step (process_id, step_id) ON DELETE CASCADE
);

CREATE TABLE prc_case (
    case_id             numeric PRIMARY KEY DEFAULT nextval('prc_seq_case_id'),
    process_id          numeric REFERENCES prc_process (process_id),
    case_name           varchar(256),
    case_state          numeric DEFAULT 200,              -- PRC_REFERENCE 'PRC_STATUS' 200-204
    sequence_id         numeric,
    created_by          numeric,
    createdate          timestamp DEFAULT localtimestamp
);

CREATE TABLE prc_case_step (
    case_id             numeric NOT NULL REFERENCES prc_case (case_id) ON DELETE CASCADE,
    step_id             numeric NOT NULL,
    step_state          numeric DEFAULT 200,
    deadline            timestamp,
    PRIMARY KEY (case_id, step_id)
);

CREATE TABLE prc_case_deliverable (
    case_id             numeric NOT NULL REFERENCES prc_case (case_id) ON DELETE CASCADE,
    deliverable_id      numeric NOT NULL,
    deliverable_name    varchar(256),
    deliverable_state   numeric DEFAULT 200,
    intake_id           numeric,
    PRIMARY KEY (case_id, deliverable_id)
);

CREATE TABLE prc_case_step_dlv (
    case_id             numeric NOT NULL REFERENCES prc_case (case_id) ON DELETE CASCADE,
    step_id             numeric NOT NULL,
    deliverable_id      numeric NOT NULL,
    inout               numeric DEFAULT 0,
    mandatory           numeric DEFAULT 0,
    PRIMARY KEY (case_id, step_id, deliverable_id, inout)
);

-- ---------------------------------------------------------------- customer views over tagged answers
-- Instances of the 'ACT' (activities) and 'ORG' (organisations) contexts; each W_x / ORG_x column is
-- the answer of the question tagged with that name.
CREATE VIEW bp_act_vw AS
SELECT i.instance_id,
       max(CASE WHEN v.tag = 'W_ACT_NAAM' THEN v.answer_text END) AS w_act_naam,
       max(CASE WHEN v.tag = 'W_PROJ' THEN v.answer_number END) AS w_proj,
       max(CASE WHEN v.tag = 'W_PROJ_TXT' THEN v.answer_text END) AS w_proj_txt,
       max(CASE WHEN v.tag = 'W_STATUS_TXT' THEN v.answer_text END) AS w_status_txt,
       max(CASE WHEN v.tag = 'W_EIGENAAR' THEN v.answer_number END) AS w_eigenaar,
       max(CASE WHEN v.tag = 'W_CALDAV_ID' THEN v.answer_text END) AS w_caldav_id,
       max(CASE WHEN v.tag = 'W_STARTTIJD' THEN v.answer_text END) AS w_starttijd,
       max(CASE WHEN v.tag = 'W_EINDTIJD' THEN v.answer_text END) AS w_eindtijd,
       max(CASE WHEN v.tag = 'W_GEPL_START' THEN v.answer_date END) AS w_gepl_start,
       max(CASE WHEN v.tag = 'W_GEPL_EIND' THEN v.answer_date END) AS w_gepl_eind,
       max(CASE WHEN v.tag = 'W_WERK_START' THEN v.answer_date END) AS w_werk_start,
       max(CASE WHEN v.tag = 'W_WERK_EIND' THEN v.answer_date END) AS w_werk_eind
FROM xam_instance i
JOIN xam_context c ON c.context_id = i.context_id AND c.context_code = 'ACT'
LEFT JOIN xam_instance_tag_value v ON v.instance_id = i.instance_id
WHERE coalesce(i.deleted, 0) = 0
GROUP BY i.instance_id;

CREATE VIEW bp_org_vw AS
SELECT i.instance_id,
       max(CASE WHEN v.tag = 'ORG_NAME' THEN v.answer_text END) AS org_name,
       max(CASE WHEN v.tag = 'ORG_EMAIL' THEN v.answer_text END) AS org_email,
       max(CASE WHEN v.tag = 'ORG_WEB' THEN v.answer_text END) AS org_web,
       max(CASE WHEN v.tag = 'ORG_KVK' THEN v.answer_text END) AS org_kvk,
       max(CASE WHEN v.tag = 'ORG_KLNR' THEN v.answer_text END) AS org_klnr
FROM xam_instance i
JOIN xam_context c ON c.context_id = i.context_id AND c.context_code = 'ORG'
LEFT JOIN xam_instance_tag_value v ON v.instance_id = i.instance_id
WHERE coalesce(i.deleted, 0) = 0
GROUP BY i.instance_id;

CREATE VIEW gen_organisaties AS
SELECT i.instance_id, i.context_id,
       max(CASE WHEN v.tag = 'ORG_NAME' THEN v.answer_text END) AS org_naam,
       max(CASE WHEN v.tag = 'ORG_RELATIE' THEN v.answer_text END) AS org_relatie
FROM xam_instance i
JOIN xam_context c ON c.context_id = i.context_id AND c.context_code = 'ORG'
LEFT JOIN xam_instance_tag_value v ON v.instance_id = i.instance_id
WHERE coalesce(i.deleted, 0) = 0
GROUP BY i.instance_id, i.context_id;
