/*
 * Builds a 3D pie chart of one object's holdings, split into four groups: Rekening, Effecten,
 * Fondsen and Obligaties. loadSection looks up, for each group name, the first matching relation
 * id from DMO_MODELS.listrelations for the model and the user. It then runs four named queries
 * that list the names and values of the related objects for each relation. dialogSection prints
 * the chart settings and walks those named results twice, first for headers and then for values,
 * in the same group order. Each section begins with the annotation role check.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class demografiek extends Dialog {
	private int iLanguageIdx;
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize () {
		setLegacyMode(false);
	}

	/**
	 * Query order matters: the four id queries come first because the list queries resolve
	 * %REKENING_ID%, %EFFECTEN_ID% and so on, which match the id queries' column aliases.
	 */
	protected void loadSection () {
		// Authorization for this Dialog are specified in Annotations
		iAuthRoles = this.getAnnotation("role");
		// A null annotation skips the check; otherwise a non-empty role must equal one whole
		// comma-separated entry, since both sides are wrapped in commas.
		if (iAuthRoles != null) {
			String lRole = getRole();
				log4j.info("Current role: "+ this.getRole());
				log4j.info("Required roles: "+iAuthRoles);
				if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
				if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
        // Parameters are added between appends in the same order as the ? marks: model id, then
        // user id, for listrelations(?, ?). rownum = 1 keeps at most one row, so a model with
        // several Rekening relations contributes only the first row returned.
        Sql lRekeningIdSql = this.newSql();
        lRekeningIdSql.start();
        lRekeningIdSql.append(
                "SELECT" + "\n" + 
                "mr.relation_id " + "\t" + "\t" + "REKENING_ID" + "\n" + 
                "");
        lRekeningIdSql.addParameters(resolve ("%P_MOD_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lRekeningIdSql.addParameters(resolve ("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lRekeningIdSql.append(
                "FROM TABLE(DMO_MODELS.listrelations(?, ?)) mr" + "\n" + 
                "WHERE mr.relation_name in (\'Rekening\')" + "\n" + 
                "AND rownum = 1" + "\n" + 
                "");
        lRekeningIdSql.finish();
        // Same shape as the Rekening lookup; only the relation name and the column alias differ.
        Sql lEffectenIdSql = this.newSql();
        lEffectenIdSql.start();
        lEffectenIdSql.append(
                "SELECT" + "\n" + 
                "mr.relation_id " + "\t" + "\t" + "EFFECTEN_ID" + "\n" + 
                "");
        lEffectenIdSql.addParameters(resolve ("%P_MOD_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lEffectenIdSql.addParameters(resolve ("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lEffectenIdSql.append(
                "FROM TABLE(DMO_MODELS.listrelations(?, ?)) mr" + "\n" + 
                "WHERE mr.relation_name in (\'Effecten\')" + "\n" + 
                "AND rownum = 1" + "\n" + 
                "");
        lEffectenIdSql.finish();
        Sql lFondsenIdSql = this.newSql();
        lFondsenIdSql.start();
        lFondsenIdSql.append(
                "SELECT" + "\n" + 
                "mr.relation_id " + "\t" + "\t" + "FONDSEN_ID" + "\n" + 
                "");
        lFondsenIdSql.addParameters(resolve ("%P_MOD_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lFondsenIdSql.addParameters(resolve ("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lFondsenIdSql.append(
                "FROM TABLE(DMO_MODELS.listrelations(?, ?)) mr" + "\n" + 
                "WHERE mr.relation_name in (\'Fondsen\')" + "\n" + 
                "AND rownum = 1" + "\n" + 
                "");
        lFondsenIdSql.finish();
        Sql lObligatiesIdSql = this.newSql();
        lObligatiesIdSql.start();
        lObligatiesIdSql.append(
                "SELECT" + "\n" + 
                "mr.relation_id " + "\t" + "\t" + "OBLIGATIES_ID" + "\n" + 
                "");
        lObligatiesIdSql.addParameters(resolve ("%P_MOD_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lObligatiesIdSql.addParameters(resolve ("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lObligatiesIdSql.append(
                "FROM TABLE(DMO_MODELS.listrelations(?, ?)) mr" + "\n" + 
                "WHERE mr.relation_name in (\'Obligaties\')" + "\n" + 
                "AND rownum = 1" + "\n" + 
                "");
        lObligatiesIdSql.finish();
        // setId names this result so that a loop in dialogSection can select it with
        // setOver("rekeningen"); renaming one side means renaming the other.
        Sql lRekeningenSql = this.newSql();
        lRekeningenSql.setId("rekeningen");
        lRekeningenSql.start();
        // The name falls back to OBJECT_NAME when ATTR1_VALUE is null. The value is ATTR4_VALUE as
        // is, unlike the other three groups, which multiply two attributes.
        lRekeningenSql.append(
                "SELECT" + "\n" + 
                "nvl(ATTR1_VALUE,OBJECT_NAME) " + "\t" + "\t" + "\t" + "\t" + "\t" + "REKENING_NAME," + "\n" + 
                "ATTR4_VALUE" + "\t" + "\t" + "\t" + "\t" + "\t" + "\t" + "\t" + "\t" + "\t" + "\t" + "REKENING_VALUE" + "\n" + 
                "");
        // The three ? marks bind in append order: user id into the cast for objectbyid, P_OBJ_ID
        // into oo.OBJ_ID, and the relation id into oo.mm_id. Moving an append without its
        // addParameters shifts every later binding.
        lRekeningenSql.addParameters(resolve ("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lRekeningenSql.append(
                "FROM DMO_OBJECTOBJECT oo, TABLE(DMO_OBJECTS.objectbyid(oo.obj_rel_id, cast(? as number))) o" + "\n" + 
                "");
        lRekeningenSql.addParameters(resolve ("%P_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lRekeningenSql.append(
                "WHERE oo.OBJ_ID = ?" + "\n" + 
                "");
        lRekeningenSql.addParameters(resolve ("%REKENING_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lRekeningenSql.append(
                "and oo.mm_id = ?" + "\n" + 
                "");
        lRekeningenSql.finish();
        Sql lEffectenSql = this.newSql();
        lEffectenSql.setId("effecten");
        lEffectenSql.start();
        // The value is ATTR3_VALUE * ATTR5_VALUE; if either attribute is null, SQL makes the
        // product null.
        lEffectenSql.append(
                "SELECT" + "\n" + 
                "nvl(ATTR1_VALUE,OBJECT_NAME) " + "\t" + "\t" + "\t" + "\t" + "\t" + "EFFECTEN_NAME," + "\n" + 
                "ATTR3_VALUE * ATTR5_VALUE" + "\t" + "\t" + "\t" + "\t" + "\t" + "\t" + "EFFECTEN_VALUE" + "\n" + 
                "");
        lEffectenSql.addParameters(resolve ("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lEffectenSql.append(
                "FROM DMO_OBJECTOBJECT oo, TABLE(DMO_OBJECTS.objectbyid(oo.obj_rel_id, cast(? as number))) o" + "\n" + 
                "");
        lEffectenSql.addParameters(resolve ("%P_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lEffectenSql.append(
                "WHERE oo.OBJ_ID = ?" + "\n" + 
                "");
        lEffectenSql.addParameters(resolve ("%EFFECTEN_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lEffectenSql.append(
                "and oo.mm_id = ?" + "\n" + 
                "");
        lEffectenSql.finish();
        // Same query as effecten, bound to the Fondsen relation id and named fondsen.
        Sql lFondsenSql = this.newSql();
        lFondsenSql.setId("fondsen");
        lFondsenSql.start();
        lFondsenSql.append(
                "SELECT" + "\n" + 
                "nvl(ATTR1_VALUE,OBJECT_NAME) " + "\t" + "\t" + "\t" + "\t" + "\t" + "FONDSEN_NAME," + "\n" + 
                "ATTR3_VALUE * ATTR5_VALUE" + "\t" + "\t" + "\t" + "\t" + "\t" + "\t" + "FONDSEN_VALUE" + "\n" + 
                "");
        lFondsenSql.addParameters(resolve ("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lFondsenSql.append(
                "FROM DMO_OBJECTOBJECT oo, TABLE(DMO_OBJECTS.objectbyid(oo.obj_rel_id, cast(? as number))) o" + "\n" + 
                "");
        lFondsenSql.addParameters(resolve ("%P_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lFondsenSql.append(
                "WHERE oo.OBJ_ID = ?" + "\n" + 
                "");
        lFondsenSql.addParameters(resolve ("%FONDSEN_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lFondsenSql.append(
                "and oo.mm_id = ?" + "\n" + 
                "");
        lFondsenSql.finish();
        // Same query again, bound to the Obligaties relation id and named obligaties.
        Sql lObligatiesSql = this.newSql();
        lObligatiesSql.setId("obligaties");
        lObligatiesSql.start();
        lObligatiesSql.append(
                "SELECT" + "\n" + 
                "nvl(ATTR1_VALUE,OBJECT_NAME) " + "\t" + "\t" + "\t" + "\t" + "\t" + "OBLIGATIES_NAME," + "\n" + 
                "ATTR3_VALUE * ATTR5_VALUE" + "\t" + "\t" + "\t" + "\t" + "\t" + "\t" + "OBLIGATIES_VALUE" + "\n" + 
                "");
        lObligatiesSql.addParameters(resolve ("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lObligatiesSql.append(
                "FROM DMO_OBJECTOBJECT oo, TABLE(DMO_OBJECTS.objectbyid(oo.obj_rel_id, cast(? as number))) o" + "\n" + 
                "");
        lObligatiesSql.addParameters(resolve ("%P_OBJ_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lObligatiesSql.append(
                "WHERE oo.OBJ_ID = ?" + "\n" + 
                "");
        lObligatiesSql.addParameters(resolve ("%OBLIGATIES_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lObligatiesSql.append(
                "and oo.mm_id = ?" + "\n" + 
                "");
        lObligatiesSql.finish();
	}

	/**
	 * Unlike the other sections that print a diag element, this one leaves base and sub_base empty
	 * and emits no name, css or user attributes. The loops read the four results named in
	 * loadSection.
	 */
	protected void dialogSection () {
		// Authorization for this Dialog are specified in Annotations
		iAuthRoles = this.getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
				log4j.info("Current role: "+ this.getRole());
				log4j.info("Required roles: "+iAuthRoles);
				if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
				if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
        print ("<diag base=\"\" sub_base=\"\">");
        print ("<chart>");
        print ("<chart_grid_h alpha=\"35\" color=\"000000\" thickness=\"1\">");
        print ("</chart_grid_h>");
        print ("<chart_pref rotation_x=\"60\">");
        print ("</chart_pref>");
        // The legend spans x 0 to 75 and the pie starts at x 100, so a 25-pixel gap separates
        // them; both are 150 high.
        print ("<chart_rect x=\"100\" y=\"0\" width=\"150\" height=\"150\" positive_color=\"000000\" positive_alpha=\"0\" negative_color=\"ff0000\" negative_alpha=\"0\">");
        print ("</chart_rect>");
        print ("<chart_type>");
        print ("3d pie");
        print ("</chart_type>");
        print ("<chart_value color=\"000000\" alpha=\"65\" font=\"arial\" bold=\"true\" size=\"10\" position=\"inside\" prefix=\"\" suffix=\"\" decimals=\"0\" separator=\"\" as_percentage=\"true\">");
        print ("</chart_value>");
        print ("<legend_label layout=\"horizontal\" bullet=\"circle\" font=\"arial\" bold=\"false\" size=\"8\" color=\"000000\" alpha=\"85\">");
        print ("</legend_label>");
        print ("<legend_rect x=\"0\" y=\"0\" width=\"75\" height=\"150\" margin=\"10\" fill_color=\"ffffff\" fill_alpha=\"10\" line_color=\"000000\" line_alpha=\"0\" line_thickness=\"0\">");
        print ("</legend_rect>");
        print ("<series_color>");
        print ("<color>");
        print ("ff4400");
        print ("</color>");
        print ("<color>");
        print ("ffff00");
        print ("</color>");
        print ("<color>");
        print ("00ff00");
        print ("</color>");
        print ("<color>");
        print ("0000ff");
        print ("</color>");
        print ("</series_color>");
        // Headers are emitted group by group: every rekeningen row, then effecten, fondsen and
        // obligaties. A group with no rows adds no header.
        print ("<chart_data>");
        Loop lRekeningNameLoop = this.newLoop();
        lRekeningNameLoop.setOver("rekeningen");
        lRekeningNameLoop.start();
        // The body never moves to the next row itself, so each isTrue call is what steps through
        // the rows of the named result and ends the loop when none remain.
        while (lRekeningNameLoop.isTrue()) {
            print ("<header>");
            print (resolve ("%REKENING_NAME%"));
            print ("</header>");
        }
        lRekeningNameLoop.finish();
        Loop lEffectenNameLoop = this.newLoop();
        lEffectenNameLoop.setOver("effecten");
        lEffectenNameLoop.start();
        while (lEffectenNameLoop.isTrue()) {
            print ("<header>");
            print (resolve ("%EFFECTEN_NAME%"));
            print ("</header>");
        }
        lEffectenNameLoop.finish();
        Loop lFondsenNameLoop = this.newLoop();
        lFondsenNameLoop.setOver("fondsen");
        lFondsenNameLoop.start();
        while (lFondsenNameLoop.isTrue()) {
            print ("<header>");
            print (resolve ("%FONDSEN_NAME%"));
            print ("</header>");
        }
        lFondsenNameLoop.finish();
        Loop lObligatiesNameLoop = this.newLoop();
        lObligatiesNameLoop.setOver("obligaties");
        lObligatiesNameLoop.start();
        while (lObligatiesNameLoop.isTrue()) {
            print ("<header>");
            print (resolve ("%OBLIGATIES_NAME%"));
            print ("</header>");
        }
        lObligatiesNameLoop.finish();
        // Value labels follow in the same group order as the headers, so the nth label belongs to
        // the nth header. Reordering one block without the other pairs names with the wrong
        // values.
        print ("<item value=\"2010\">");
        Loop lRekeningValueLoop = this.newLoop();
        lRekeningValueLoop.setOver("rekeningen");
        lRekeningValueLoop.start();
        while (lRekeningValueLoop.isTrue()) {
            print ("<label>");
            print (resolve ("%REKENING_VALUE%"));
            print ("</label>");
        }
        lRekeningValueLoop.finish();
        Loop lEffectenValueLoop = this.newLoop();
        lEffectenValueLoop.setOver("effecten");
        lEffectenValueLoop.start();
        while (lEffectenValueLoop.isTrue()) {
            print ("<label>");
            print (resolve ("%EFFECTEN_VALUE%"));
            print ("</label>");
        }
        lEffectenValueLoop.finish();
        Loop lFondsenValueLoop = this.newLoop();
        lFondsenValueLoop.setOver("fondsen");
        lFondsenValueLoop.start();
        while (lFondsenValueLoop.isTrue()) {
            print ("<label>");
            print (resolve ("%FONDSEN_VALUE%"));
            print ("</label>");
        }
        lFondsenValueLoop.finish();
        Loop lObligatiesValueLoop = this.newLoop();
        lObligatiesValueLoop.setOver("obligaties");
        lObligatiesValueLoop.start();
        while (lObligatiesValueLoop.isTrue()) {
            print ("<label>");
            print (resolve ("%OBLIGATIES_VALUE%"));
            print ("</label>");
        }
        lObligatiesValueLoop.finish();
        print ("</item>");
        print ("</chart_data>");
        print ("</chart>");
        print ("</diag>");
	}

	/**
	 * Submit only repeats the role check and the language lookup; the chart has no fields to
	 * process.
	 */
	protected void submitSection () {
		// Authorization for this Dialog are specified in Annotations
		iAuthRoles = this.getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
				log4j.info("Current role: "+ this.getRole());
				log4j.info("Required roles: "+iAuthRoles);
				if (lRole == null || lRole.equals("")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
				if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
	}

	/**
	 * Has no rows, because every text shown in the chart comes from the queries.
	 */
	private static final String cTranslations[][] = {
	};
	private static final String cLanguages[] = {null, "nl", "en"};
}
