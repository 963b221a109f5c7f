/*
 * Checks sign-in through Browser. The admin's start page shows the roles and menus its session
 * holds, and a user's session keeps the role it signed in with until the logout page ends it. A
 * statement that fails answers 500 with an error body, and later requests are still served.
 */
package nl.evlavel.chyapp.chy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Sign-in, the session xam_init fills and the logout ends, and the error answer of a failing statement. */
class SignInTest
{
    @Test
    void firstUserGetsTheAdminStartPage()
    {
        // The first user, the one Browser.admin signs in as, gets the admin,sysadm role list and
        // both the top and settings menus.
        Browser.Answer a = Browser.admin().get("cddid=XAMStart&cmode=kpwindows");
        assertEquals(200, a.status(), a.body());
        assertTrue(a.body().contains("role=\"admin,sysadm\""), a.body());
        assertTrue(a.body().contains("XAMMenuTop") && a.body().contains("XAMSettingsMenu"), a.body());
        assertTrue(a.body().contains("user=\"admin\""), a.body());
    }

    @Test
    void theLogoutLinkEndsTheSession()
    {
        // OtherPartsTest.user makes and signs in a user with the user role; its database name
        // carries the OtherPartsTest.RUN suffix, which the UPDATE below must repeat to hit that
        // row.
        Browser u = OtherPartsTest.user("out", "user");
        assertEquals(200, u.get("cddid=documents.add").status());
        assertTrue(u.get("cddid=DMOMenuTop").body().contains("jsp/logout.jsp"));
        // the session keeps the role it signed in with until the logout
        Browser.rows("UPDATE dmo_ug SET role_id = 1 WHERE ug_name = ?", "out" + OtherPartsTest.RUN);
        assertEquals(200, u.get("cddid=documents.add").status());
        // The logout page answers 401, and the same request is then refused with 403, so the
        // earlier 200 came from the role held in the session.
        assertEquals(401, u.open("jsp/logout.jsp").status());
        assertEquals(403, u.get("cddid=documents.add").status());
    }

    @Test
    void aFailingStatementAnswersItsErrorAndTheHostGoesOn()
    {
        Browser browser = Browser.admin();
        Browser.Answer a = browser.get("cddid=test_error");
        assertEquals(500, a.status());
        assertTrue(a.body().startsWith("<error>") && a.body().contains("error"), a.body());
        assertEquals(200, browser.get("cddid=main").status());
    }
}
