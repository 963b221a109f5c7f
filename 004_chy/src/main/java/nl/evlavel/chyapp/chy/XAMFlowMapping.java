/*
 * Renders a form for choosing an external table, renaming it and editing its column-to-tag
 * mapping, and saves submitted edits back to the XAM mapping tables. loadSection sets dialog
 * variables and declares named queries; dialogSection prints an XML dialog description and loops
 * over those queries by id, so it relies on loadSection's declarations and variables such as
 * LCK_DETAILS. submitSection builds one PL/SQL block from the submitted questionnaire fields and
 * then redirects to the same dialog for the saved table id. Each section first repeats the same
 * role check against the "role" annotation and throws CheyenneAuthorizationException when it
 * fails.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class XAMFlowMapping extends Dialog
{
	/**
	 * Column index into cTranslations, found by matching the active language against cLanguages;
	 * every section recomputes it before use.
	 */
	private int iLanguageIdx;

	/**
	 * Comma-separated list of allowed roles from the "role" annotation; when it is null no role
	 * check is made.
	 */
	private String iAuthRoles;

	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize()
	{
		setLegacyMode(false);
	}

	protected void loadSection()
	{
		// The membership test wraps both sides in commas so only a whole entry matches: with roles
		// "admin,editor" a role of "edit" gives ",admin,editor," which lacks ",edit,", so access
		// is refused.
		this.iAuthRoles = this.getAnnotation("role");

		if (this.iAuthRoles != null)
		{
			String lRole = this.getRole();

			log4j.info("Current role: " + this.getRole());
			log4j.info("Required roles: " + this.iAuthRoles);
			
			// A missing or empty role is rejected first, with its own message, before the list is
			// searched.
			if (lRole == null || lRole.equals(""))
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			else
			if (! ("," + this.iAuthRoles + ",").contains("," + lRole + ","))
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		this.iLanguageIdx = this.getLanguageIdx(cLanguages);
		// Copies unescaped resolved values into the dialog variables LOCK_LIB and
		// LOCK_USERMANAGEMENT.
		Assign lAssign1 = this.newAssign();
		lAssign1.setDefault("true");
		lAssign1.start();
		lAssign1.assign("LOCK_LIB", "" + this.resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
		lAssign1.assign("LOCK_USERMANAGEMENT", "" + this.resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + ""
			);
		lAssign1.finish();

		// stmt_4 lists every external table; dialogSection loops over it to fill the table chooser
		// popup.
		Sql lSql2 = this.newSql();
		lSql2.setId("stmt_4");
		lSql2.start();
		lSql2.append("/*Haal externe tabellen*/ SELECT EXT_TABLE_ID, EXT_TABLE_NAME\n");
		lSql2.append("FROM XAM_EXT_TABLE\n");
		lSql2.finish();

		// stmt_6 reads the chosen table's row with _S aliases; each addParameters call comes
		// before the text holding its ? so parameters bind in placeholder order.
		Sql lSql3 = this.newSql();
		lSql3.setId("stmt_6");
		lSql3.start();
		lSql3.append("/*Haal externe tabellen*/ SELECT EXT_TABLE_ID EXT_TABLE_ID_S,\n");
		lSql3.append("EXT_TABLE_NAME EXT_TABLE_NAME_S FROM XAM_EXT_TABLE WHERE\n");
		lSql3.addParameters(this.resolve("%P_EXT_TABLE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql3.append("EXT_TABLE_ID = ?\n");
		lSql3.finish();

		// stmt_8 returns the chosen table's mapping rows sorted by COLUMN_ORDER; dialogSection
		// iterates it four times, once per questionnaire column, and tags each value with
		// COLUMN_ORDER_S so values from different passes line up by row.
		Sql lSql4 = this.newSql();
		lSql4.setId("stmt_8");
		lSql4.start();
		lSql4.append("/*Haal externe tabellen*/ SELECT COLUMN_ORDER COLUMN_ORDER_S,\n");
		lSql4.append("COLUMN_NAME COLUMN_NAME_S, IS_PRIMARYKEY IS_PRIMARYKEY_S,\n");
		lSql4.append("DEFAULT_VALUE DEFAULT_VALUE_S, TAG_ID TAG_ID_S FROM\n");
		lSql4.addParameters(this.resolve("%P_EXT_TABLE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql4.append("XAM_EXT_TABLE_MAPPING WHERE EXT_TABLE_ID = ?\n");
		lSql4.append("ORDER BY COLUMN_ORDER\n");
		lSql4.finish();

		// stmt_10 supplies the tag options, sorted by tag text, for the TAG_ID popup.
		Sql lSql5 = this.newSql();
		lSql5.setId("stmt_10");
		lSql5.start();
		lSql5.append("/*Haal tag*/ SELECT TAG_ID, TAG FROM XAM_TAG ORDER BY TAG\n");
		lSql5.finish();

		// LCK_DETAILS takes the selected table id and is printed as the lock attribute of the name
		// field and the mapping questionnaire.
		Assign lAssign6 = this.newAssign();
		lAssign6.setDefault("true");
		lAssign6.start();
		lAssign6.assign("LCK_DETAILS", "" + this.resolve("%EXT_TABLE_ID_S%", Dialog.ESCAPING.NONE) + "");
		lAssign6.finish();
	}

	protected void dialogSection()
	{
		
		
		// Same role check as in loadSection, made again because each section checks on its own.
		this.iAuthRoles = this.getAnnotation("role");

		if (this.iAuthRoles != null)
		{
			String lRole = this.getRole();

			log4j.info("Current role: " + this.getRole());
			log4j.info("Required roles: " + this.iAuthRoles);
			
			if (lRole == null || lRole.equals(""))
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			else
			if (! ("," + this.iAuthRoles + ",").contains("," + lRole + ","))
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		this.iLanguageIdx = this.getLanguageIdx(cLanguages);
		this.print("<diag revision=\"$Revision: 1.2 $\" name=\"" + cTranslations[0][this.iLanguageIdx] +
			"\" klantlogo=\"");
		this.print(this.resolve("%COMM_LOGO%"));
		this.print("\" id=\"");
		this.print(this.resolve("%cddid%"));
		this.print("\" css=\"");
		// Two-step lookup: the inner resolve yields the mode, which names the variable resolved
		// next; a mode of M reads %M_CSS%.
		this.print(this.resolve("%" + this.resolve("%cmode%") + "_CSS%"));
		this.print("\" user=\"");
		this.print(this.resolve("%cusername%"));
		this.print("\" base=\"");
		this.print(this.resolve("%DD_PUB_BASE_URL%"));
		this.print("/\" sub_base=\"");
		this.print(this.resolve("%DD_SUB_NAME%"));
		this.print("\">");
		this.print("<attrset>");
		this.print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + cTranslations[1][this.iLanguageIdx] +
			"\" fspan=\"1\" mode=\"bottom\">");
		this.print("</attr>");
		// The back button reloads this dialog for the currently selected table id.
		this.print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[2][this.iLanguageIdx] +
			"\" fspan=\"1\" mode=\"bottom\">");
		this.print("<content>");
		this.print(this.resolve("%DD_URL%"));
		this.print("=XAMFlowMapping&amp;P_EXT_TABLE_ID=");
		this.print(this.resolve("%EXT_TABLE_ID_S%"));
		this.print("</content>");
		this.print("</attr>");
		this.print("</attrset>");
		this.print("<attrset>");
		this.print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"1\" align=\"center\">");
		this.print("<content>");
		this.print(this.resolve("%FEEDBACK_OK%"));
		this.print("</content>");
		this.print("</attr>");
		this.print("<attr id=\"FDBACK_ERROR\" fieldtype=\"feedbackerrortext\" fspan=\"1\" align=\"center\">");
		this.print("<content>");
		this.print(this.resolve("%FEEDBACK_ERROR%"));
		this.print("</content>");
		this.print("</attr>");
		this.print("</attrset>");
		this.print("<attrset>");
		// The onchange URL reloads this dialog with the popup's new value as P_EXT_TABLE_ID.
		this.print("<attr fieldtype=\"popup\" id=\"EXT_TABLE_ID_S\" fspan=\"2\" label=\"" + cTranslations[3][this.iLanguageIdx] +
			"\" onchange=\"");
		this.print(this.resolve("%DD_URL%"));
		this.print("=");
		this.print(this.resolve("%COREPREFIX%"));
		this.print(this.resolve("%cddid%"));
		// The Java literal emits \%EXT_TABLE_ID_S\% as written, backslashes included, instead of
		// resolving it here like the parts before it.
		this.print("&amp;P_EXT_TABLE_ID=\\%EXT_TABLE_ID_S\\%\">");
		// An empty-valued first option labelled with translation row 4 leads the list of tables.
		this.print("<item value=\"\" label=\"" + cTranslations[4][this.iLanguageIdx] + "\">");
		this.print("</item>");
		Loop lLoop24 = this.newLoop();
		lLoop24.setOver("stmt_4");
		lLoop24.start();
		while (lLoop24.isTrue())
		{
			this.print("<item value=\"");
			this.print(this.resolve("%EXT_TABLE_ID%"));
			this.print("\" label=\"");
			this.print(this.resolve("%EXT_TABLE_NAME%"));
			this.print("\">");
			this.print("</item>");
		}

		lLoop24.finish();
		// The popup's content is the current selection, so the chosen table stays selected after a
		// reload.
		this.print("<content>");
		this.print(this.resolve("%EXT_TABLE_ID_S%"));
		this.print("</content>");
		this.print("</attr>");
		this.print("</attrset>");
		this.print("<attrset>");
		this.print("<attr fieldtype=\"thinstripe\" fspan=\"2\">");
		this.print("</attr>");
		this.print("</attrset>");
		this.print("<attrset>");
		this.print("<attr fieldtype=\"text\" id=\"EXT_TABLE_NAME_S\" fspan=\"2\" label=\"" + cTranslations[5][this.iLanguageIdx] +
			"\" lock=\"");
		this.print(this.resolve("%LCK_DETAILS%"));
		this.print("\">");
		this.print("<content>");
		this.print(this.resolve("%EXT_TABLE_NAME_S%"));
		this.print("</content>");
		this.print("</attr>");
		this.print("</attrset>");
		this.print("<attrset>");
		// Questionnaire layout: one group item whose id is the table id, then four items with
		// group_id set to that id, one per mapping column; each value carries group_order from
		// COLUMN_ORDER_S, the key submitSection reads back through the _ordergroup variable.
		this.print(
			"<attr fieldtype=\"questionnaire\" label=\"\" fspan=\"2\" id=\"EXT_TABLE_MAPPING\" orderid=\"ordergroup\" lock=\"");
		this.print(this.resolve("%LCK_DETAILS%"));
		this.print("\">");
		this.print("<item helpText=\"\" img=\"\" group_id=\"\">");
		this.print("<attr fieldtype=\"group\" id=\"");
		this.print(this.resolve("%EXT_TABLE_ID_S%"));
		this.print("\" label=\"" + cTranslations[6][this.iLanguageIdx] +
			"\" linebreak=\"false\" lalign=\"left\" lvalign=\"top\" lwidth=\"2%\" wrap=\"true\" align=\"left\" repeatable=\"0\" rows=\"0\" cols=\"0\">");
		this.print("</attr>");
		this.print("</item>");
		this.print("<item helpText=\"\" img=\"\" group_id=\"");
		this.print(this.resolve("%EXT_TABLE_ID_S%"));
		this.print("\">");
		this.print("<attr fieldtype=\"text\" id=\"COLUMN_NAME\" label=\"" + cTranslations[7][this.iLanguageIdx] +
			"\" lalign=\"left\" lvalign=\"top\" lwidth=\"2%\" wrap=\"true\" align=\"left\" rows=\"0\">");
		// Prints one column name per mapping row, in stmt_8 order.
		Loop lLoop41 = this.newLoop();
		lLoop41.setOver("stmt_8");
		lLoop41.start();
		while (lLoop41.isTrue())
		{
			this.print("<content group_order=\"");
			this.print(this.resolve("%COLUMN_ORDER_S%"));
			this.print("\">");
			this.print(this.resolve("%COLUMN_NAME_S%"));
			this.print("</content>");
		}

		lLoop41.finish();
		this.print("</attr>");
		this.print("</item>");
		this.print("<item helpText=\"\" img=\"\" group_id=\"");
		this.print(this.resolve("%EXT_TABLE_ID_S%"));
		this.print("\">");
		this.print("<attr fieldtype=\"popup\" id=\"TAG_ID\" label=\"" + cTranslations[8][this.iLanguageIdx] +
			"\" lalign=\"left\" lvalign=\"top\" lwidth=\"2%\" wrap=\"true\" align=\"left\" rows=\"0\">");
		this.print("<item value=\"\" label=\"" + cTranslations[4][this.iLanguageIdx] + "\">");
		this.print("</item>");
		// Tag options come from stmt_10 before the per-row selected tag ids are printed from a
		// fresh pass over stmt_8.
		Loop lLoop46 = this.newLoop();
		lLoop46.setOver("stmt_10");
		lLoop46.start();
		while (lLoop46.isTrue())
		{
			this.print("<item value=\"");
			this.print(this.resolve("%TAG_ID%"));
			this.print("\" label=\"");
			this.print(this.resolve("%TAG%"));
			this.print("\">");
			this.print("</item>");
		}

		lLoop46.finish();
		Loop lLoop49 = this.newLoop();
		lLoop49.setOver("stmt_8");
		lLoop49.start();
		while (lLoop49.isTrue())
		{
			this.print("<content group_order=\"");
			this.print(this.resolve("%COLUMN_ORDER_S%"));
			this.print("\">");
			this.print(this.resolve("%TAG_ID_S%"));
			this.print("</content>");
		}

		lLoop49.finish();
		this.print("</attr>");
		this.print("</item>");
		this.print("<item helpText=\"\" img=\"\" group_id=\"");
		this.print(this.resolve("%EXT_TABLE_ID_S%"));
		this.print("\">");
		this.print("<attr fieldtype=\"checkbox\" id=\"IS_PRIMARYKEY\" label=\"" + cTranslations[9][this.iLanguageIdx] +
			"\" lalign=\"left\" lvalign=\"top\" lwidth=\"2%\" wrap=\"true\" align=\"left\" rows=\"0\">");
		// The checkbox's single option has value 1; an unchecked box reaches the save block as
		// null and nvl stores 0.
		this.print("<item value=\"1\" label=\"\">");
		this.print("</item>");
		Loop lLoop55 = this.newLoop();
		lLoop55.setOver("stmt_8");
		lLoop55.start();
		while (lLoop55.isTrue())
		{
			this.print("<content group_order=\"");
			this.print(this.resolve("%COLUMN_ORDER_S%"));
			this.print("\">");
			this.print(this.resolve("%IS_PRIMARYKEY_S%"));
			this.print("</content>");
		}

		lLoop55.finish();
		this.print("</attr>");
		this.print("</item>");
		this.print("<item helpText=\"\" img=\"\" group_id=\"");
		this.print(this.resolve("%EXT_TABLE_ID_S%"));
		this.print("\">");
		this.print("<attr fieldtype=\"text\" id=\"DEFAULT_VALUE\" label=\"" + cTranslations[10][this.iLanguageIdx] +
			"\" lalign=\"left\" lvalign=\"top\" lwidth=\"2%\" wrap=\"true\" align=\"left\" rows=\"0\">");
		Loop lLoop60 = this.newLoop();
		lLoop60.setOver("stmt_8");
		lLoop60.start();
		while (lLoop60.isTrue())
		{
			this.print("<content group_order=\"");
			this.print(this.resolve("%COLUMN_ORDER_S%"));
			this.print("\">");
			this.print(this.resolve("%DEFAULT_VALUE_S%"));
			this.print("</content>");
		}

		lLoop60.finish();
		this.print("</attr>");
		this.print("</item>");
		this.print("</attr>");
		this.print("</attrset>");
		this.print("</diag>");
	}

	protected void submitSection()
	{
		this.iAuthRoles = this.getAnnotation("role");

		if (this.iAuthRoles != null)
		{
			String lRole = this.getRole();

			log4j.info("Current role: " + this.getRole());
			log4j.info("Required roles: " + this.iAuthRoles);
			
			if (lRole == null || lRole.equals(""))
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			else
			if (! ("," + this.iAuthRoles + ",").contains("," + lRole + ","))
			{
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		this.iLanguageIdx = this.getLanguageIdx(cLanguages);
		// Exact match on the target: ",save," contains ",save," but not ",sav," or ",null,", so
		// any other target skips the update.
		if (",save,".contains("," + this.getTarget() + ","))
		{
			// lSql61 is the only Sql object built here; lSql62, lSql63, lSql65 and lSql66 refer to
			// the same object, so the text and parameters below form one anonymous block and
			// finish is called once, at its end.
			Sql lSql61 = this.newSql();
			lSql61.start();
			lSql61.append("DECLARE\n");
			lSql61.append("exttableid number;\n");
			lSql61.append("colname VARCHAR2(30);\n");
			lSql61.append("colorder number;\n");
			lSql61.append("val varchar2(500);\n");
			lSql61.append("BEGIN\n");
			lSql61.addParameters(this.resolve("%EXT_TABLE_ID_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql61.append("exttableid := ?;\n");

			Sql lSql62 = lSql61;
			lSql62.addParameters(this.resolve("%EXT_TABLE_NAME_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			// If no table row matches, RETURN leaves the block before any mapping row changes;
			// otherwise every mapping row is marked dirty first.
			lSql62.append("UPDATE XAM_EXT_TABLE SET EXT_TABLE_NAME = ? WHERE EXT_TABLE_ID = exttableid;\n");
			lSql62.append("IF SQL%ROWCOUNT = 0 THEN RETURN; END IF;\n");
			lSql62.append("UPDATE XAM_EXT_TABLE_MAPPING SET DIRTY_FLAG = 1 WHERE\n");
			lSql62.append("EXT_TABLE_ID = exttableid;\n");

			// Each pass over the submitted EXT_TABLE_MAPPING fields appends one more set of IF
			// branches and parameters to the same block.
			Loop lLoop64 = this.newLoop();
			lLoop64.setOver("EXT_TABLE_MAPPING");
			lLoop64.start();
			while (lLoop64.isTrue())
			{
				Sql lSql63 = lSql61;
				lSql63.addParameters(this.resolve("%EXT_TABLE_MAPPING%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql63.addParameters(this.resolve("%%EXT_TABLE_MAPPING%_ordergroup%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				// rtrim strips trailing digits and underscores, so an input such as TAG_ID_2
				// becomes TAG_ID and picks the matching branch; the nested
				// %%EXT_TABLE_MAPPING%_ordergroup% resolves the current name first and then reads
				// its order.
				lSql63.append("colname := rtrim(?, '_0123456789'); colorder := ?;\n");
				lSql63.append("IF colname = 'COLUMN_NAME' THEN UPDATE XAM_EXT_TABLE_MAPPING\n");
				lSql63.addParameters(this.resolve("%%EXT_TABLE_MAPPING%%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql63.append("SET COLUMN_NAME = ?, DIRTY_FLAG = 0\n");
				lSql63.append("WHERE EXT_TABLE_ID = exttableid AND COLUMN_ORDER = colorder;\n");
				// Only this branch inserts a missing row; the other branches only update, so they
				// change a new column order once its row exists.
				lSql63.append("IF SQL%ROWCOUNT = 0 THEN INSERT INTO XAM_EXT_TABLE_MAPPING\n");
				lSql63.append("(EXT_TABLE_ID, COLUMN_NAME, COLUMN_ORDER) VALUES\n");
				lSql63.addParameters(this.resolve("%%EXT_TABLE_MAPPING%%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql63.append("(exttableid, ?, colorder); END IF; END\n");
				lSql63.append("IF;\n");
				lSql63.append("IF colname = 'IS_PRIMARYKEY' THEN UPDATE\n");
				lSql63.append("XAM_EXT_TABLE_MAPPING SET IS_PRIMARYKEY =\n");
				lSql63.addParameters(this.resolve("%%EXT_TABLE_MAPPING%%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql63.append("nvl(?,0) WHERE EXT_TABLE_ID =\n");
				lSql63.append("exttableid AND COLUMN_ORDER = colorder; END IF; IF colname =\n");
				lSql63.append("'DEFAULT_VALUE' THEN UPDATE XAM_EXT_TABLE_MAPPING SET\n");
				lSql63.addParameters(this.resolve("%%EXT_TABLE_MAPPING%%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql63.append("DEFAULT_VALUE = ? WHERE EXT_TABLE_ID =\n");
				lSql63.append("exttableid AND COLUMN_ORDER = colorder; END IF; IF colname =\n");
				lSql63.append("'TAG_ID' THEN UPDATE XAM_EXT_TABLE_MAPPING SET TAG_ID =\n");
				lSql63.addParameters(this.resolve("%%EXT_TABLE_MAPPING%%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql63.append("? WHERE EXT_TABLE_ID = exttableid AND\n");
				lSql63.append("COLUMN_ORDER = colorder; END IF;\n");
			}

			lLoop64.finish();
			Sql lSql65 = lSql61;
			// Rows never touched by a COLUMN_NAME update keep DIRTY_FLAG 1 and are deleted: with
			// stored orders 1, 2, 3 and submitted names for 1 and 2, row 3 is removed.
			lSql65.append("DELETE FROM XAM_EXT_TABLE_MAPPING WHERE EXT_TABLE_ID =\n");
			lSql65.append("exttableid AND DIRTY_FLAG = 1;\n");

			Sql lSql66 = lSql61;
			// Any database error rolls back the work and is re-raised to the caller.
			lSql66.append("EXCEPTION WHEN OTHERS then ROLLBACK; RAISE; END;\n");
			lSql66.finish();
		}

		// After a save, redirects to this dialog with the URL-escaped table id so the saved
		// mapping is shown again.
		if (",save,".contains("," + this.getTarget() + ","))
		{
			Redirect lRedirect67 = this.newRedirect();
			lRedirect67.start();
			lRedirect67.append("cddid=XAMFlowMapping&P_EXT_TABLE_ID=" +
				this.resolve("%EXT_TABLE_ID_S%", Dialog.ESCAPING.URL) + "");
			lRedirect67.finish();
			return;
		}
	}

	/**
	 * Index 0 is null so that language indexes 1 (nl) and 2 (en) line up with cTranslations'
	 * columns, where column 0 holds the text key.
	 */
	private static final String[] cLanguages =
	{
		null, "nl", "en"
	};

	/**
	 * Each row is key, Dutch, English; dialogSection uses rows 0 to 10 by number, row 4 twice for
	 * the empty popup options.
	 */
	private static final String[][] cTranslations =
	{
		{
			"XAMFlowMapping.cap", "Flow mapping", "Flow mapping"
		},
		{
			"Save.cmd", "Opslaan", "Save"
		},
		{
			"Cancel.cmd", "Annuleer", "Cancel"
		},
		{
			"XAMMappingTables.pl", "Mapping tabellen", "Mapping tables"
		},
		{
			"Select.cmd", "Selecteer", "Select"
		},
		{
			"XAMMappingTableName.sn", "Tabellennaam", "Tablename"
		},
		{
			"XAMMappingColumn.pl", "Tabel definitie", "Table definition"
		},
		{
			"XAMMappingColumnName.sn", "Kolomnaam", "Columname"
		},
		{
			"XAMMappingTag.sn", "Mapping tag", "Mapping tag"
		},
		{
			"XAMMappingPrimaryKey.sn", "Primary key", "Primary key"
		},
		{
			"XAMMappingDefaultValue.sn", "Standaard waarde", "Default value"
		}
	};
}
