/*
 * Integration tests that drive the password cache page through an HtmlUnit browser with scripts
 * off, and check the scope options, labels, password list and error text that each signed-in user
 * gets. Each test signs in by dropping all cookies and opening the page with a "user" query, so
 * the sign-in in SignInFilter runs again for a new HTTP session. The submit helper clicks a
 * button, checks that the click ends on the welcome page, and then reopens the page in the same
 * session so the saved state can be read back.
 */
package com.oracle.sgd.webserver.passwordmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlRadioButtonInput;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the page that the build starts on stubs/users.properties, as a browser does.
 */
public class ManagerPageIT {
    private static final String PAGE = "http://localhost:8080/passwordmanager/manager.xhtml";
    /**
     * The submit helper asserts that the save and restore buttons end here.
     */
    private static final String WELCOME = "http://localhost:8080/host/webtop/welcome.jsp";

    /**
     * JUnit 4 makes a new test instance for each test method, so each test gets its own browser
     * and cookie store.
     */
    private final WebClient browser = new WebClient();

    @Before
    public void setUp() {
	// A failing status then comes back as a page instead of an exception, so the tests can still
	// inspect it.
	browser.getOptions().setThrowExceptionOnFailingStatusCode(false);
	// The page is read and submitted without scripts, so its forms must work through plain posts.
	browser.getOptions().setJavaScriptEnabled(false);
    }

    @After
    public void tearDown() {
	browser.close();
    }

    /** Opens the page in a new session, signed in with the given query. */
    private HtmlPage signIn(String query) throws IOException {
	// Dropping the session cookie makes the next request start a new HTTP session, so the sign-in
	// runs again with the new query. Without this, the earlier user and theme would stay in place.
	browser.getCookieManager().clearCookies();
	return open(query);
    }

    private HtmlPage open(String query) throws IOException {
	// The query is appended as given, so callers pass it with its leading "?", or pass "" to
	// reopen the page in the current session.
	return browser.getPage(PAGE + query);
    }

    /** Clicks the button, which goes on to the welcome page, and opens this page again. */
    private HtmlPage submit(HtmlPage page, String button) throws IOException {
	assertEquals(WELCOME, page.getHtmlElementById(button).click().getUrl().toString());
	return open("");
    }

    private static String debug(HtmlPage page) {
	// The tests expect the first radio option's title to hold the server, user and effective
	// settings on separate lines. This throws IndexOutOfBoundsException when the page has no
	// options.
	return options(page).get(0).getAttribute("title");
    }

    private static List<HtmlRadioButtonInput> options(HtmlPage page) {
	// This returns every radio input in document order, which the tests take as the order in which
	// the scopes are shown.
	return page.getByXPath("//input[@type='radio']");
    }

    private static String checked(HtmlPage page) {
	// get() throws NoSuchElementException when no option is checked or when the page has none.
	return options(page).stream().filter(HtmlRadioButtonInput::isChecked).findFirst().get().getValueAttribute();
    }

    private static String text(HtmlPage page, String id) {
	// The lookup throws if no element has the id, so pages that hide a part are checked with
	// getElementById and assertNull instead.
	return page.getHtmlElementById(id).asNormalizedText().trim();
    }

    @Test
    public void showsTheOptionsThatTheServerDefaultAllows() throws IOException {
	HtmlPage page = signIn("?user=carol");
	assertEquals("Password Cache", page.getTitleText());
	assertTrue(page.asNormalizedText().contains("Choose how long the server keeps the passwords"));
	// Only the scopes that the server default allows appear, and 2 comes before 1.
	assertEquals("[2, 1]", options(page).stream().map(HtmlRadioButtonInput::getValueAttribute).collect(Collectors.toList()).toString());
	assertEquals("2", checked(page));

	// another session, here one with no options, leaves this session's options as they are
	try (WebClient other = new WebClient()) {
	    other.getPage(PAGE + "?user=mallory");
	}
	assertEquals(2, options(open("")).size());
    }

    @Test
    public void effectiveScopeIsTheStricterOfDefaultAndUserChoice() throws IOException {
	// Going by these rows, a stored 1 is kept over the default 2, while a stored 0, no stored
	// value (-1) or a non-numeric one all give the default 2.
	String[][] cases = { // user, user setting, effective scope, its label
	    { "alice", "0", "2", "For this session only" },
	    { "bob", "1", "1", "Never" },
	    { "carol", "-1", "2", "For this session only" },
	    { "dave", "-1", "2", "For this session only" }, // non-numeric
	};
	for (String[] c : cases) {
	    HtmlPage page = signIn("?user=" + c[0]);
	    // The user name is the assertion message, so a failure names its row.
	    assertEquals(c[0], c[2], checked(page));
	    assertEquals(c[0], "Your passwords are cached: " + c[3] + ". Password Cache", text(page, "prompt"));
	    // The server setting is 2 in every row. The user setting is shown as -1 both when none is
	    // stored and when the stored one is not numeric.
	    assertEquals(c[0], "Server Setting: 2\nUser Setting: " + c[1] + "\nEffective Setting: " + c[2],
		    debug(page));
	}
    }

    @Test
    public void listsTheCachedPasswords() throws IOException {
	// Rows are separated by newlines and cells by tabs. The second row checks that "&" and the
	// backslash (the Java "\\") come through the server's XML response and the page intact.
	assertEquals("unix.example.com\talice\tunix\t2\nSales, London & Paris\tSALES\\alice\twindows\t0",
		text(signIn("?user=alice"), "form:passwords"));
	// A user with no cached passwords gets an empty list element, not a missing one.
	assertEquals("", text(signIn("?user=carol"), "form:passwords"));
    }

    @Test
    public void savesTheChosenScope() throws IOException {
	HtmlPage page = signIn("?user=erin");
	// The radio with this id holds the value 1, as the check after reopening shows.
	page.<HtmlRadioButtonInput>getHtmlElementById("form:scope:1").setChecked(true);
	page = submit(page, "form:save");
	assertEquals("1", checked(page));
	assertTrue(debug(page).contains("User Setting: 1"));
    }

    @Test
    public void restoresTheServerDefault() throws IOException {
	HtmlPage page = signIn("?user=frank");
	// Frank starts with a stored choice of 1. Restore clears it, so the user setting reads -1 and
	// the default 2 is checked again.
	assertEquals("1", checked(page));
	page = submit(page, "form:restore");
	assertEquals("2", checked(page));
	assertTrue(debug(page).contains("User Setting: -1"));
    }

    @Test
    public void anonymousProfileAndHierarchyThemeHideTheirParts() throws IOException {
	// With no "user" parameter, SignInFilter signs in the anonymous profile, whose page has no
	// form and no prompt.
	HtmlPage page = signIn("");
	assertEquals("Password Cache", page.getTitleText());
	assertNull(page.getElementById("form"));
	assertNull(page.getElementById("prompt"));

	assertNotNull(signIn("?user=carol").getElementById("group"));
	// The theme is only read when a session signs in, which is why this signs in again instead of
	// reopening the page.
	page = signIn("?user=carol&theme=hierarchy");
	assertNotNull(page.getElementById("client"));
	assertNull(page.getElementById("group"));
    }

    @Test
    public void refusedUserSeesTheErrorOnceOnTheNextPage() throws IOException {
	// The server refuses a user that its data does not hold. The first page then shows no options
	// and an empty list, and the error appears only on the page after a submit. The last check
	// shows the error is shown just once.
	HtmlPage page = signIn("?user=mallory");
	assertTrue(options(page).isEmpty());
	assertEquals("", text(page, "form:passwords"));
	assertNull(page.getElementById("error"));
	assertEquals("Unknown user: mallory", text(submit(page, "form:save"), "error"));
	assertNull(open("").getElementById("error"));
    }
}
