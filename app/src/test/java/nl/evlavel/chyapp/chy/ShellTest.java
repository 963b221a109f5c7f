/*
 * Drives the demo shell screens through one admin Browser and checks the engine rules they rely
 * on. Every screen must answer 200 with a diag element. Redirects carry their mode as
 * ';'-separated pairs, a forward fires for one button only, and an Assign default picks the mode
 * when no _cmode is sent. Posts are checked by their redirect location, and follow fetches that
 * location to see which stylesheet the mode selected.
 */
package nl.evlavel.chyapp.chy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The demo window shell, and the engine rules its screens rest on. */
class ShellTest
{
    /**
     * The admin session every test of this class uses; none of these screens needs another role.
     */
    private final Browser browser = Browser.admin();

    @Test
    void everyShellScreenPrintsItsDiag()
    {
        // Each screen is rendered in the plain dialog-border mode, and its name starts every
        // failure message so the broken screen is named.
        String[] screens = { "main", "top", "top_minimal", "my_insurance", "frames_bar", "frames_bar2", "divframe1",
            "divframe2", "divframe3", "divframe4", "bottom", "info", "tools", "translator", "sudoku", "caltest", "gmaps",
            "facebooklivestream", "rubrtest", "validatetest", "forwardtest", "confirm_popup", "endstream", "fromOverlay" };
        for (String s : screens)
        {
            Browser.Answer a = browser.get("cddid=" + s + "&cmode=kpwindow_dialogborder_plain");
            assertEquals(200, a.status(), s + ": " + a.body());
            assertTrue(a.body().startsWith("<diag") || a.body().contains("<diag"), s + ": " + a.body());
        }
        // main must point at top, either through the escaped DD_URL link that carries a cmode or
        // through any "=top" attribute.
        assertTrue(browser.get("cddid=main").body().contains("DD_URL=top&amp;cmode=") || browser.get("cddid=main").body().contains("=top"));
    }

    @Test
    void topRedirectsToItselfWithItsModeAcrossSemicolonPairs()
    {
        // Posting a cmode with target reset gets a 303 whose location joins cddid and cmode with
        // ';' instead of '&'.
        Browser.Answer a = browser.post("top", "cmode", "kpwindow_topbar", "target", "reset");
        assertEquals(303, a.status());
        assertEquals("cheyenne?cddid=top;cmode=kpwindow_topbar", a.location());
        // the nested reference %%cmode%_CSS% picks the stylesheet of the mode the ';' pair carried
        assertTrue(browser.follow(a).body().contains("css/kpwindow/kpwindow_topbar.css"));
    }

    @Test
    void forwardtestForwardsOnlyForItsButton()
    {
        // Only the Forward target redirects, to sudoku; any other target gets a 200 with an empty
        // body.
        assertEquals("cheyenne?cddid=sudoku", browser.post("forwardtest", "target", "Forward").location());
        Browser.Answer other = browser.post("forwardtest", "target", "Other");
        assertEquals(200, other.status());
        assertEquals("", other.body());
    }

    @Test
    void sudokuFallsBackToItsDefaultModeAndRedirects()
    {
        // An explicit _cmode picks that mode's stylesheet.
        assertTrue(browser.get("cddid=sudoku&_cmode=kpwindow_topbar").body().contains("css/kpwindow/kpwindow_topbar.css"));
        // no _cmode: the Assign default names a mode without a stylesheet setting
        assertTrue(browser.get("cddid=sudoku").body().contains("css=\"\""));
        // Posting a cmode to sudoku redirects on to caltest and passes the mode along as a ';'
        // pair.
        assertEquals("cheyenne?cddid=caltest;cmode=kpwindow_topbar", browser.post("sudoku", "cmode", "kpwindow_topbar").location());
    }
}
