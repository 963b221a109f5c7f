/*
 * JUnit tests of the admin screens: start page and top bar per role, the language switch,
 * dashboard items and their links, and the organisation, user and group dialogs. Each test creates
 * its own rows, either directly in SQL through Browser.rows or by posting a dialog's form. It then
 * checks the host's answers, which are markup with "&" escaped as "&amp;", and the rows the
 * database holds afterwards. Names carry the RUN suffix, so tests can run again on the same
 * database without clashing. Posted forms mostly answer with a 303 whose Location the tests
 * compare exactly before following it.
 */
package nl.evlavel.chyapp.chy;

import static nl.evlavel.chyapp.chy.Browser.body;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Start page and top bar, dashboards, organisations, users, groups. */
class DmoAdminTest
{
    /** Makes the names of this run's rows unique in a database other runs used too. */
    private static final String RUN = Long.toString(System.nanoTime() % 2176782336L, 36);

    /**
     * JUnit makes a new instance for each test method by default, so each test signs in as admin
     * with a fresh cookie session.
     */
    private final Browser admin = Browser.admin();

    /** A user of organisation 1 with the given role and default dashboard, made as the setup of a test. */
    private static Browser user(String name, String role, Integer dashboard)
    {
        // useraddedit gets a null id, the suffixed name, the role id looked up by role_code, the
        // unsuffixed name as display name, and organisation 1. It must give exactly one row "0".
        // The dashboard is set in a separate UPDATE, and a null dashboard stores NULL. No request
        // is sent until the test uses the returned Browser.
        assertEquals(List.of("0"), Browser.rows("SELECT * FROM dmo_authorization.useraddedit(NULL, ?, 'pw', "
            + "(SELECT role_id FROM dmo_roles WHERE role_code = ?), ?, 1)", name + RUN, role, name));
        Browser.rows("UPDATE dmo_ug SET default_dashboard = ? WHERE ug_name = ?", dashboard, name + RUN);
        return new Browser(name + RUN, "pw");
    }

    private static String id(String name)
    {
        // Takes the first row and throws when no dmo_ug row has that name.
        return Browser.rows("SELECT ug_id FROM dmo_ug WHERE ug_name = ?", name).get(0);
    }


    @Test
    void d1StartPageAndTopBarPerRoleWithLanguageSwitch()
    {
        // role: start page shows / top bar shows / top bar leaves out
        String[][] roles = {
            { "admin", "=DMOSettingsMenu", "=DMOModelMenu&amp;P_MOD_ID=0", "=DMOBeheerderMenu" },
            { "sysadm", "=DMOSettingsMenu", "=DMOSettingsMenu", "=XAMFormOverview" },
            { "modman", "=DMOSettingsMenu", "=XAMFlowOverview", "Andere dashboard" },
            { "beheerder", "=DMODashboardBar&amp;MODE=LEFT&amp;cmode=kpwindow_dialogborder_divframe_parent&amp;P_DASHBOARD_ID=1",
                "=DMOBeheerderMenu", "=DMOSettingsMenu" },
            { "user", "=DMODashboardItem&amp;P_DASHBOARDITEM_ID=1", "=DMODashboardItem&amp;P_DASHBOARDITEM_ID=1", "=PRCProcessMenu" } };
        // Each row gives a role code, a link that role's start page must hold, a link its top bar
        // must hold and one its top bar must lack. The admin row reuses the admin session, and the
        // other rows create a user d1<role> with dashboard 1.
        for (String[] r : roles)
        {
            Browser b = r[0].equals("admin") ? admin : user("d1" + r[0], r[0], 1);
            String main = body(b.get("cddid=DMOMain"));
            assertTrue(main.contains("=DMOMenuTop&amp;cmode=kpwindow_topbar") && main.contains(r[1]), r[0] + main);
            String top = body(b.get("cddid=DMOMenuTop&cmode=kpwindow_topbar"));
            assertTrue(top.contains(r[2]) && !top.contains(r[3]), r[0] + top);
        }
        // (?s) lets . cross line breaks, so the pattern checks that the three links occur in this
        // order.
        assertTrue(body(admin.get("cddid=DMOSettingsMenu")).matches("(?s).*=DMOUsermanagement.*=DMOGroupmanagement.*=DMOOrgLst.*"));

        // nl/en: a flag link of the top bar switches the session, stores the language for the next sign-in
        // and has the page refreshed; the refreshed page makes the other flag work again
        Browser u = user("d1lang", "user", 1);
        // The top bar of a Dutch session offers the English flag.
        assertTrue(body(u.get("cddid=DMOMenuTop&cmode=kpwindow_topbar")).contains("&amp;LANG=en"));
        // The first request with LANG=en switches the session and asks for a refresh through
        // component_refresh.
        String en = body(u.get("cddid=DMOMenuTop&cmode=kpwindow_topbar&LANG=en"));
        assertTrue(en.contains("Change dashboard") && en.contains("id=\"component_refresh\""), en);
        assertEquals(List.of("en"), Browser.rows("SELECT lang FROM dmo_ug WHERE ug_name = ?", "d1lang" + RUN));
        // A second LANG=en in a session that is already English asks for no refresh again.
        assertFalse(body(u.get("cddid=DMOMenuTop&cmode=kpwindow_topbar&LANG=en")).contains("component_refresh"));
        // A new Browser is a new session; it still gets English text, read from the stored lang.
        assertTrue(body(new Browser("d1lang" + RUN, "pw").get("cddid=DMOMenuTop")).contains("Change dashboard"));
        assertTrue(body(u.get("cddid=DMOMenuTop&LANG=nl")).contains("Andere dashboard"));
        assertEquals(List.of("nl"), Browser.rows("SELECT lang FROM dmo_ug WHERE ug_name = ?", "d1lang" + RUN));
    }

    @Test
    void d2DashboardItemEditAddsUpdatesAndRemovesLinks()
    {
        // Only a fresh id is drawn from the sequence; the items below carry it as their
        // dashboard_id.
        String dash = Browser.rows("SELECT nextval('dmo_seq_dashboard_id')").get(0);
        String item = Browser.rows("INSERT INTO dmo_dashboarditem (dashboard_id, title, item_order, position, visible) "
            + "VALUES (?, 'Start', 1, 'CONTENT', 1) RETURNING dashboarditem_id", Integer.valueOf(dash)).get(0);
        // the admin reaches the dashboard through its top bar button
        assertTrue(body(admin.get("cddid=DMOMenuTop")).contains("=DMODashboardItem&amp;P_DASHBOARDITEM_ID=" + item
            + "&amp;P_DASHBOARD_ID=" + dash));
        // EDIT on the item answers with a redirect to its edit dialog, and that Location is the
        // page each later ADD_LINK returns to.
        Browser.Answer edit = admin.post("DMODashboardItem", "target", "EDIT", "DASHBOARDITEM_ID", item);
        assertEquals("cheyenne?cddid=DMODashboardItemEdit&P_DASHBOARDITEM_ID=" + item, edit.location());
        assertTrue(body(admin.follow(edit)).contains("<attr fieldtype=\"text\" id=\"TITLE\""));

        // a static link (2) and a model link (1), whose page the admin then picks from the models he may see
        String model = Browser.rows("SELECT p_mod_id FROM dmo_models.modeladdedit(NULL, ?, 1000, 1000, NULL, NULL, 0)", "d2m" + RUN).get(0);
        // Link id 2 is added before link id 1 so that the ordering by link_id below does not
        // simply follow insertion order.
        for (String link : new String[] { "2", "1" })
        {
            assertEquals(edit.location(), admin.post("DMODashboardItemEdit", "target", "ADD_LINK", "DASHBOARDITEM_ID", item,
                "NEW_LINK_ID", link, "NEW_LINK_NAME", "link " + link).location());
        }
        // Ordered by link_id, index 0 is the row for link id 1 and index 1 is the row for link id
        // 2.
        List<String> links = Browser.rows("SELECT dashboard_item_link_id FROM dmo_dashboarditem_link "
            + "WHERE dashboarditem_id = ? ORDER BY link_id", Integer.valueOf(item));
        String page = "cheyenne?cddid=DMOObjectInfo&P_MOD_ID=" + model;
        String edited = body(admin.follow(edit));
        // The form has a parameter field named after the link row's id, and it offers the new
        // model's page, with "&" escaped, as a choice.
        assertTrue(edited.contains("id=\"" + links.get(0) + "_PARAM\"") && edited.contains("<item value=\"" + page.replace("&", "&amp;")
            + "\" label=\"d2m"), edited);
        // The field <linkid>_PARAM carries the chosen page for the link named by
        // T_DASHBOARD_ITEM_LINK_ID.
        admin.post("DMODashboardItemEdit", "target", "UPDATE_LINK", "DASHBOARDITEM_ID", item,
            "T_DASHBOARD_ITEM_LINK_ID", links.get(0), links.get(0) + "_PARAM", page);
        admin.post("DMODashboardItemEdit", "target", "DELETE_LINK", "DASHBOARDITEM_ID", item, "T_DASHBOARD_ITEM_LINK_ID", links.get(1));
        // After the update and the delete, only the updated link is left, holding the chosen page.
        assertEquals(List.of(page), Browser.rows("SELECT link FROM dmo_dashboarditem_link WHERE dashboarditem_id = ?", Integer.valueOf(item)));

        Browser.Answer accept = admin.post("DMODashboardItemEdit", "target", "ACCEPT", "DASHBOARDITEM_ID", item, "VISIBLE", "1",
            "TITLE", "Nieuws", "DESCRIPTION", "Het laatste nieuws", "IMAGE", "images/news.png");
        assertEquals("cheyenne?cddid=DMODashboardItem&P_DASHBOARDITEM_ID=" + item, accept.location());
        String shown = body(admin.follow(accept));
        assertTrue(shown.contains("name=\"Nieuws\"") && shown.contains("Het laatste nieuws") && shown.contains("link 1")
            && shown.contains("<content target=\"kpwindowb2\">" + page.replace("&", "&amp;") + "</content>"), shown);
        // A user whose default dashboard is this one sees the same linked page in the item.
        assertTrue(body(user("d2", "user", Integer.valueOf(dash)).get("cddid=DMODashboardItem&P_DASHBOARDITEM_ID=" + item))
            .contains("<content target=\"kpwindowb2\">" + page.replace("&", "&amp;") + "</content>"));
    }

    @Test
    void d2TheBarShowsHiddenItemsToTheAdminOnlyAndDialogItemsAsTheirLink()
    {
        String dash = Browser.rows("SELECT nextval('dmo_seq_dashboard_id')").get(0);
        // visible 0 marks the hidden item the bar must show to the admin only.
        String hidden = Browser.rows("INSERT INTO dmo_dashboarditem (dashboard_id, item_order, position, visible) "
            + "VALUES (?, 1, 'LEFT', 0) RETURNING dashboarditem_id", Integer.valueOf(dash)).get(0);
        String dialog = Browser.rows("INSERT INTO dmo_dashboarditem (dashboard_id, item_order, position, visible) "
            + "VALUES (?, 2, 'LEFT', 1) RETURNING dashboarditem_id", Integer.valueOf(dash)).get(0);
        // The ACCEPT stores VISIBLE 2 and LINK_ID 3 on the second item; the query below reads
        // visible first and then link_id.
        admin.post("DMODashboardItemEdit", "target", "ACCEPT", "DASHBOARDITEM_ID", dialog, "VISIBLE", "2", "LINK_ID", "3");
        assertEquals(List.of("2", "3"), Browser.rows("SELECT visible FROM dmo_dashboarditem WHERE dashboarditem_id = ? "
            + "UNION ALL SELECT link_id FROM dmo_dashboarditem WHERE dashboarditem_id = ?", Integer.valueOf(dialog), Integer.valueOf(dialog)));

        Browser user = user("d2bar", "user", Integer.valueOf(dash));
        // The bar and the field view must both follow the same rules for the same dashboard.
        for (String bar : new String[] { "DMODashboardBar", "DMODashboardField" })
        {
            String query = "cddid=" + bar + "&MODE=LEFT&P_DASHBOARD_ID=" + dash;
            assertTrue(body(admin.get(query)).contains("dmosidebar_fr" + hidden));
            String asUser = body(user.get(query));
            assertFalse(asUser.contains("dmosidebar_fr" + hidden), asUser);
            // The user gets the dialog item as its link content, cheyenne?cddid=XAMIntakeNew.
            assertTrue(asUser.contains("<content>cheyenne?cddid=XAMIntakeNew</content>"), asUser);
        }
        // the bar gives the admin the item itself, to edit it
        assertTrue(body(admin.get("cddid=DMODashboardBar&MODE=LEFT&P_DASHBOARD_ID=" + dash)).contains("P_DASHBOARDITEM_ID=" + dialog));
    }

    @Test
    void d3OrganisationsAreAddedEditedAndDeletedUnlessInUse()
    {
        assertTrue(body(admin.get("cddid=DMOOrgLst")).contains("=DMOOrgAddEdit"));
        // An empty USER_ID makes CMD_SAVE add an organisation, and the save answers with a
        // redirect to endstream.
        for (String org : new String[] { "OrgA" + RUN, "OrgB" + RUN })
        {
            Browser.Answer a = admin.post("DMOOrgAddEdit", "target", "CMD_SAVE", "USER_ID", "", "USER_NAME", org, "DISPLAYNAME", "d" + org);
            assertEquals("cheyenne?cddid=endstream", a.location());
        }
        String a = id("OrgA" + RUN);
        String list = body(admin.get("cddid=DMOOrgLst"));
        assertTrue(list.contains("OrgA" + RUN) && list.contains("dOrgB" + RUN) && list.contains("P_UG_ID=" + a), list);
        assertTrue(body(admin.get("cddid=DMOOrgAddEdit&P_UG_ID=" + a)).contains("<content>dOrgA" + RUN + "</content>"));
        // A non-empty USER_ID makes the same CMD_SAVE update that organisation instead.
        admin.post("DMOOrgAddEdit", "target", "CMD_SAVE", "USER_ID", a, "USER_NAME", "OrgA" + RUN, "DISPLAYNAME", "Org A");
        assertEquals(List.of("Org A"), Browser.rows("SELECT displayname FROM dmo_ug WHERE ug_id = ?", Integer.valueOf(a)));

        // a name another organisation has is refused, back on the form with the message
        Browser.Answer dup = admin.post("DMOOrgAddEdit", "target", "CMD_SAVE", "USER_ID", "", "USER_NAME", "orga" + RUN, "DISPLAYNAME", "");
        // The redirect goes back to the form with an empty P_UG_ID, because the failed save was an
        // add.
        assertEquals("cheyenne?cddid=DMOOrgAddEdit&P_UG_ID=&FEEDBACK_ERROR=DMOUserAddEditError", dup.location());
        assertTrue(body(admin.follow(dup)).contains("<content>DMOUserAddEditError</content>"));
        // the organisation of the admin still has users
        Browser.Answer refused = admin.post("DMOOrgLst", "target", "DELETE", "F_ORG_ID", "1", "SORT", "lower(UG_NAME)");
        assertEquals("cheyenne?cddid=DMOOrgLst&SORT=lower%28UG_NAME%29&FEEDBACK_ERROR=DMOOrganizationCannotBeDeleted", refused.location());
        assertTrue(body(admin.follow(refused)).contains("DMOOrganizationCannotBeDeleted"));

        assertEquals("cheyenne?cddid=DMOOrgLst&SORT=lower%28UG_NAME%29",
            admin.post("DMOOrgLst", "target", "DELETE", "F_ORG_ID", a, "SORT", "lower(UG_NAME)").location());
        assertEquals(List.of(), Browser.rows("SELECT 1 FROM dmo_ug WHERE ug_id = ?", Integer.valueOf(a)));
    }

    @Test
    void d4UsersAreAddedGroupedAndDeleted()
    {
        // The group is inserted directly, so the membership dialog has a group to offer.
        String group = Browser.rows("INSERT INTO dmo_ug (ug_name, type, org_id) VALUES (?, 1, 1) RETURNING ug_id", "d4g" + RUN).get(0);
        assertTrue(body(admin.get("cddid=DMOUsermanagement")).contains("=DMOUserAddEdit"));
        String form = body(admin.get("cddid=DMOUserAddEdit"));
        assertTrue(form.contains("<item value=\"1\" label=\"Beheer\">") && form.contains("label=\"Dashboard 1\""), form);
        for (String u : new String[] { "d4a" + RUN, "d4b" + RUN })
        {
            // The form stores ROLE_ID 5, organisation 1 and DEF_DASH 1 for each user.
            assertEquals("cheyenne?cddid=endstream", admin.post("DMOUserAddEdit", "target", "CMD_SAVE", "USER_ID", "",
                "USER_NAME", u, "PASSWORD", "pw", "PASSWORD_REPEAT", "pw", "ROLE_ID", "5", "ORG_ID", "1", "DISPLAYNAME", "U " + u,
                "DEF_DASH", "1").location());
        }
        String a = id("d4a" + RUN), b = id("d4b" + RUN);
        assertEquals(List.of("1"), Browser.rows("SELECT default_dashboard FROM dmo_ug WHERE ug_id = ?", Integer.valueOf(a)));
        // The new user's start page uses the DEF_DASH saved on the form.
        assertTrue(body(new Browser("d4a" + RUN, "pw").get("cddid=DMOMain")).contains("P_DASHBOARD_ID=1"));
        String list = body(admin.get("cddid=DMOUsermanagement&SORT=USER_DISPLAYNAME"));
        assertTrue(list.contains("U d4a" + RUN) && list.contains("=DMOUserGroups&amp;P_UG_ID=" + b), list);
        assertTrue(body(admin.get("cddid=DMOUserAddEdit&P_UG_ID=" + a)).contains("<content>d4a" + RUN + "</content>"));

        // an empty name is refused, back on the form with the message
        Browser.Answer empty = admin.post("DMOUserAddEdit", "target", "CMD_SAVE", "USER_ID", a, "USER_NAME", "", "ROLE_ID", "5");
        assertEquals("cheyenne?cddid=DMOUserAddEdit&P_UG_ID=" + a + "&FEEDBACK_ERROR=DMOUserAddEditError", empty.location());
        assertTrue(body(admin.follow(empty)).contains("<content>DMOUserAddEditError</content>"));

        // group membership: the dialog keeps the user in flash between its screen and its submits
        assertTrue(body(admin.get("cddid=DMOUserGroups&P_UG_ID=" + a)).contains("itemid=\"allgroup_" + group + "\""));
        // Posting a field named group adds the user to that group; its redirect is followed, as a
        // browser would.
        admin.follow(admin.post("DMOUserGroups", "group", group));
        admin.follow(admin.post("DMOUserGroups", "target", "savedefault", "DEFAULT_GROUP", group));
        // In dmo_ug_childs, ug_id is the group and child_ug_id the member.
        assertEquals(List.of("1"), Browser.rows("SELECT is_default FROM dmo_ug_childs WHERE ug_id = ? AND child_ug_id = ?",
            Integer.valueOf(group), Integer.valueOf(a)));
        // Once the user is a member, the group's item id uses the prefix group_ instead of
        // allgroup_.
        assertTrue(body(admin.get("cddid=DMOUserGroups&P_UG_ID=" + a)).contains("itemid=\"group_" + group + "\""));
        // Posting a field named allgroup takes the user out of that group again.
        admin.post("DMOUserGroups", "allgroup", group);
        assertEquals(List.of(), Browser.rows("SELECT 1 FROM dmo_ug_childs WHERE child_ug_id = ?", Integer.valueOf(a)));

        // F_USERS repeats to delete both users in one post, and the SORT value is carried into the
        // redirect.
        assertEquals("cheyenne?cddid=DMOUsermanagement&SORT=USER_DISPLAYNAME", admin.post("DMOUsermanagement", "target", "DELETE",
            "F_USERS", a, "F_USERS", b, "SORT", "USER_DISPLAYNAME").location());
        assertEquals(List.of(), Browser.rows("SELECT 1 FROM dmo_ug WHERE ug_id IN (?, ?)", Integer.valueOf(a), Integer.valueOf(b)));
    }

    @Test
    void d5GroupsAreAddedEditedAndDeletedWhenEmpty()
    {
        assertTrue(body(admin.get("cddid=DMOGroupmanagement")).contains("=DMOGroupAddEdit"));
        assertTrue(body(admin.get("cddid=DMOGroupAddEdit")).contains("<item value=\"1\" label=\"Beheer\">"));
        for (String g : new String[] { "d5a" + RUN, "d5b" + RUN })
        {
            // An empty GROUP_ID makes CMD_SAVE add a group.
            assertEquals("cheyenne?cddid=endstream", admin.post("DMOGroupAddEdit", "target", "CMD_SAVE", "GROUP_ID", "",
                "GROUP_NAME", g, "DISPLAYNAME", "G " + g, "ORG_ID", "1").location());
        }
        String a = id("d5a" + RUN), b = id("d5b" + RUN);
        String list = body(admin.get("cddid=DMOGroupmanagement"));
        assertTrue(list.contains("G d5a" + RUN) && list.contains("=DMOGroupAddEdit&amp;P_UG_ID=" + b), list);
        assertTrue(body(admin.get("cddid=DMOGroupAddEdit&P_UG_ID=" + a)).contains("<content>G d5a" + RUN + "</content>"));
        admin.post("DMOGroupAddEdit", "target", "CMD_SAVE", "GROUP_ID", a, "GROUP_NAME", "d5a" + RUN, "DISPLAYNAME", "Groep A", "ORG_ID", "1");
        assertEquals(List.of("Groep A"), Browser.rows("SELECT displayname FROM dmo_ug WHERE ug_id = ?", Integer.valueOf(a)));

        // a name another group has is refused, back on the form with the message
        Browser.Answer dup = admin.post("DMOGroupAddEdit", "target", "CMD_SAVE", "GROUP_ID", b, "GROUP_NAME", "D5A" + RUN, "ORG_ID", "1");
        assertEquals("cheyenne?cddid=DMOGroupAddEdit&P_UG_ID=" + b + "&FEEDBACK_ERROR=DMOGroupAddEditError", dup.location());
        assertTrue(body(admin.follow(dup)).contains("<content>DMOGroupAddEditError</content>"));
        // a group with members stays
        Browser.rows("INSERT INTO dmo_ug_childs (ug_id, child_ug_id) VALUES (?, 1000)", Integer.valueOf(b));
        // No SORT is posted, so the redirect carries SORT with an empty value.
        assertEquals("cheyenne?cddid=DMOGroupmanagement&SORT=&FEEDBACK_ERROR=DMOGroupCannotBeDeleted",
            admin.post("DMOGroupmanagement", "target", "DELETE", "F_GROUPS", b).location());

        assertEquals("cheyenne?cddid=DMOGroupmanagement&SORT=",
            admin.post("DMOGroupmanagement", "target", "DELETE", "F_GROUPS", a).location());
        assertEquals(List.of(b), Browser.rows("SELECT ug_id FROM dmo_ug WHERE ug_id IN (?, ?)", Integer.valueOf(a), Integer.valueOf(b)));
    }

    @Test
    void anOrganisationManagerSeesAndManagesOnlyTheUsersOfHisOrganisation()
    {
        // An organisation with no org_id of its own, for the manager and the colleague below.
        String org = Browser.rows("INSERT INTO dmo_ug (ug_name, type) VALUES (?, 3) RETURNING ug_id", "d4org" + RUN).get(0);
        // Role id 4 for the manager and 5 for the colleague, both in the new organisation.
        Browser.rows("SELECT * FROM dmo_authorization.useraddedit(NULL, ?, 'pw', 4, 'Manager', ?)", "d4mgr" + RUN, Integer.valueOf(org));
        Browser.rows("SELECT * FROM dmo_authorization.useraddedit(NULL, ?, 'pw', 5, 'Colleague', ?)", "d4col" + RUN, Integer.valueOf(org));
        Browser manager = new Browser("d4mgr" + RUN, "pw");
        assertTrue(body(manager.get("cddid=DMOBeheerderMenu")).contains("=DMOUsermanagement"));
        String list = body(manager.get("cddid=DMOUsermanagement"));
        // ">admin<" only occurs when the admin is listed as an entry, so the check tells a listed
        // admin from other text that holds the word.
        assertTrue(list.contains("d4col" + RUN) && !list.contains(">admin<"), list);
        String form = body(manager.get("cddid=DMOUserAddEdit"));
        // The organisation choice holds the manager's own organisation and not Beheer.
        assertTrue(form.contains("<item value=\"" + org + "\"") && !form.contains("label=\"Beheer\""), form);
        // the admin, of another organisation, is not his to edit
        assertFalse(body(manager.get("cddid=DMOUserAddEdit&P_UG_ID=1000")).contains("<content>admin</content>"));
    }

    @Test
    void membershipAndDeleteResultCodes()
    {
        // Types 1 and 0 are used for the group and the user rows, inserted directly with no
        // dialog.
        String group = Browser.rows("INSERT INTO dmo_ug (ug_name, type, org_id) VALUES (?, 1, 1) RETURNING ug_id", "rcg" + RUN).get(0);
        String user = Browser.rows("INSERT INTO dmo_ug (ug_name, type, org_id) VALUES (?, 0, 1) RETURNING ug_id", "rcu" + RUN).get(0);
        Integer u = Integer.valueOf(user);
        // an item id of the drag lists names the group by its last part; a user is no group
        assertEquals(List.of("0"), Browser.rows("SELECT * FROM dmo_authorization.addusertogroup(?, ?)", u, "allgroup_" + group));
        assertEquals(List.of("0"), Browser.rows("SELECT * FROM dmo_authorization.addusertogroup(?, ?)", u, group));
        assertEquals(List.of("2"), Browser.rows("SELECT * FROM dmo_authorization.addusertogroup(?, ?)", u, user));
        assertEquals(List.of("3"), Browser.rows("SELECT * FROM dmo_authorization.addusertogroup(?, ?)", Integer.valueOf(group), group));
        // Removing once gives 0; removing again, now by the bare id, gives 2.
        assertEquals(List.of("0"), Browser.rows("SELECT * FROM dmo_authorization.removeuserfromgroup(?, ?)", u, "group_" + group));
        assertEquals(List.of("2"), Browser.rows("SELECT * FROM dmo_authorization.removeuserfromgroup(?, ?)", u, group));

        // the dialog shows a refused drop
        admin.get("cddid=DMOUserGroups&P_UG_ID=" + user);
        // Dropping the user onto itself is refused, and the redirect carries the error key and an
        // empty cmode.
        Browser.Answer refused = admin.post("DMOUserGroups", "group", user);
        assertEquals("cheyenne?cddid=DMOUserGroups&P_UG_ID=" + user + "&FEEDBACK_ERROR=DMOUserGroupsError.msg&cmode=", refused.location());
        assertTrue(body(admin.follow(refused)).contains("<content>DMOUserGroupsError.msg</content>"));

        // a user who owns a model stays; one id that is no user keeps all of the list
        Browser.rows("INSERT INTO dmo_entity (entitytype_id, entity_name, owner) VALUES (1, 'm', ?)", u);
        assertEquals(List.of("3"), Browser.rows("SELECT * FROM dmo_authorization.userdelete(?)", user));
        // A comma-separated list that also holds the group id gives 1.
        assertEquals(List.of("1"), Browser.rows("SELECT * FROM dmo_authorization.userdelete(?)", user + "," + group));
        // A language change for this user is expected to give 2.
        assertEquals(List.of("2"), Browser.rows("SELECT * FROM dmo_authorization.userchangelang(?, 'fr')", u));
        assertTrue(admin.post("DMOUsermanagement", "target", "DELETE", "F_USERS", user).location()
            .endsWith("&FEEDBACK_ERROR=DMOUserCannotBeDeleted"));
        assertEquals(1, Browser.rows("SELECT 1 FROM dmo_ug WHERE ug_id = ?", u).size());
    }

    @Test
    void aGroupDropItemShowsTheGroupNamedByTheThirdPartOfItsItemId()
    {
        String group = Browser.rows("INSERT INTO dmo_ug (ug_name, displayname, type, org_id) VALUES (?, 'Drop', 1, 1) RETURNING ug_id",
            "drop" + RUN).get(0);
        // The item id is split on its underscores, and the part after allgroup names the group.
        String item = body(admin.get("cddid=DMOGroupDropItem&ITEMID=dragitem_allgroup_" + group));
        assertTrue(item.contains("<dragitem itemid=\"group_" + group + "\"") && item.contains("<content>Drop</content>"), item);
    }
}
