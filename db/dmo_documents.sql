-- Package DMO_DOCUMENTS: documents of models and objects (DMO_OBJDOC). A document id is reserved
-- from DMO_SEQ_DOCUMENT_ID before the upload; the file itself lives in the document store, the row
-- holds its stored name, original name, content type, title and display size.
CREATE SCHEMA IF NOT EXISTS dmo_documents;

-- Registers what the document store reports for a reserved document id after an upload: the event,
-- the stored file name (also DOC_DOCSTORE_ID, the name the document store serves it under), the
-- original name and the content type. P_RESULT: 0 ok, 1 no document id.
CREATE OR REPLACE FUNCTION dmo_documents.addedit(
    p_doc_id numeric, p_event text, p_filename text, p_originalname text, p_contenttype text,
    OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    IF p_doc_id IS NULL THEN
        p_result := 1;
        RETURN;
    END IF;
    INSERT INTO dmo_objdoc (doc_id, doc_name, doc_original_name, doc_contenttype, doc_event, doc_docstore_id)
    VALUES (p_doc_id, p_filename, p_originalname, p_contenttype, p_event, p_filename)
    ON CONFLICT (doc_id) DO UPDATE
    SET doc_name = coalesce(excluded.doc_name, dmo_objdoc.doc_name),
        doc_original_name = coalesce(excluded.doc_original_name, dmo_objdoc.doc_original_name),
        doc_contenttype = coalesce(excluded.doc_contenttype, dmo_objdoc.doc_contenttype),
        doc_event = excluded.doc_event,
        doc_docstore_id = coalesce(excluded.doc_docstore_id, dmo_objdoc.doc_docstore_id);
    p_result := 0;
END;
$$;

-- Deletes a document; a model or object that showed it as its default document no longer does.
-- P_RESULT: 0 ok, 1 no such document.
CREATE OR REPLACE FUNCTION dmo_documents.deletedocument(p_doc_id numeric, OUT p_result numeric)
LANGUAGE plpgsql AS $$
BEGIN
    DELETE FROM dmo_objdoc d WHERE d.doc_id = p_doc_id;
    IF NOT FOUND THEN
        p_result := 1;
        RETURN;
    END IF;
    UPDATE dmo_model m SET default_doc_id = NULL WHERE m.default_doc_id = p_doc_id;
    UPDATE dmo_object o SET default_doc_id = NULL WHERE o.default_doc_id = p_doc_id;
    p_result := 0;
END;
$$;

-- One document: stored name, title, content type and display size.
CREATE OR REPLACE FUNCTION dmo_documents.documentbyid(p_doc_id numeric, p_user_id numeric)
RETURNS TABLE (doc_id numeric, name varchar, title varchar, contenttype varchar, width numeric,
               height numeric)
LANGUAGE sql STABLE AS $$
    SELECT d.doc_id, d.doc_name, d.doc_title, d.doc_contenttype, d.doc_width, d.doc_height
    FROM dmo_objdoc d
    WHERE d.doc_id = p_doc_id
$$;

-- The documents of an object or model (entity ids are unique over both).
CREATE OR REPLACE FUNCTION dmo_documents.documentsbyentity(p_entity_id numeric, p_user_id numeric)
RETURNS TABLE (doc_id numeric, name varchar, title varchar, contenttype varchar, width numeric,
               height numeric, create_date timestamp)
LANGUAGE sql STABLE AS $$
    SELECT d.doc_id, d.doc_name, d.doc_title, d.doc_contenttype, d.doc_width, d.doc_height, d.create_date
    FROM dmo_objdoc d
    WHERE p_entity_id IN (d.obj_id, d.mod_id)
$$;
