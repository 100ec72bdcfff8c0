/*
 * Backs the password-caching preference page: it reads the server's default caching scope and the
 * user's own scope through the session's user locator, works out the effective scope and offers
 * only the options the server allows. The constructor fetches both scopes before it builds the
 * option list, because that list is keyed on the cached server scope. The page then edits
 * currentScope, and saveSettings or restoreDefault writes it back as the PASSCACHE_SCOPE
 * preference and redirects to the welcome page. URLs, labels and visibility flags are read from
 * the Faces external context on each call.
 */
package com.oracle.sgd.webserver.passwordmanager;

import com.tarantella.tta.webservices.ITarantellaUser;
import com.tarantella.tta.webservices.Item;
import com.tarantella.tta.webservices.client.views.LWReplicator;
import com.tarantella.tta.webservices.client.views.SessionBean;
import com.tarantella.tta.webservices.parser.IResponse;
import com.tarantella.tta.webservices.parser.ResponseParser;

import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.bean.SessionScoped;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

/**
 * Backend manager for the Password Caching Preference window.
 * Associates with the SessionBean for the host interface.  Downloads
 * initial preference information and registers updates.
 */
@SessionScoped
public class PasswordManagerBean {
    // initial parameters specific for the manager
    static final String MY_LOCALE_KEY = "localeKey";
    /**
     * Session attribute whose value picks the ResourceBundle out of the application-scoped
     * resourceMap.
     */
    static final String MY_RESOURCE_KEY = "resourceKey";
    static final String JSP_RESOURCE_KEY = "com.tarantella.tta.resources.strings.JSPResources";
    static final String RESOURCE_MAP = "resourceMap";

    /**
     * Init parameter names; the constructor turns each value into a boolean by a case-insensitive
     * match on "true".
     */
    static final String SHOW_PROMPT = "passwordManagerShowPrompt";
    static final String ENABLE_MANAGER = "passwordManagerEnableManager";
    static final String ANON_PROFILE_ID = "_anon";

    // the level of caching, this is limited by what the server setting is.
    static final int NEVER_CACHE = 1;
    /**
     * Ordered from least to most restrictive, the values are ALWAYS_CACHE (0), SESSION_CACHE (2)
     * and NEVER_CACHE (1), so their numeric order does not follow strictness.
     */
    static final int SESSION_CACHE = 2;
    static final int ALWAYS_CACHE = 0;
    // associated scope map and the actual label to display.
    List<ScopeMap> scopeMap;
    /**
     * Localized label for each allowed scope, used to fill the prompt text.
     */
    Map<Integer,String> scopeStrings;

    /**
     * Scope picked on the page, seeded from the effective scope; serverScope and userScope use -1
     * to mean not fetched yet or not set.
     */
    int currentScope;
    int serverScope;
    int userScope;

    // current session
    SessionBean ttaSession;

    boolean isError = false;
    String errorDetail;

    boolean showPrompt = true;
    boolean enableManager = true;

    /**
     * Cache for getPasswordList; stays null until the first successful fetch.
     */
    PasswordEntry[] userPasswordEntries = null;
    
    /** 
     * Creates a new instance of PasswordManagerBean
     */
    public PasswordManagerBean() {
	scopeStrings = new HashMap();
	scopeMap = new ArrayList();

	ExternalContext externalContext = FacesContext.getCurrentInstance().getExternalContext();

	// The session map must already hold a TTA_SESSION_OBJECT replicator, since every server call
	// goes through this session's locator and cookie.
	ttaSession = ((LWReplicator)externalContext.getSessionMap().get("TTA_SESSION_OBJECT")).getSession();
	
	// mark the prefs as not yet fetched
	serverScope = -1;
	userScope = -1;

	// find the effective scope that is being used.
	currentScope = getEffectiveScope();

	// get the configuration that is available for the current system.
	setAvailableScopeOptions();

	// getInitParameter returns null for a parameter that is not configured, so both parameters
	// have to be set in the web application.
	String showPromptValue = externalContext.getInitParameter(SHOW_PROMPT);
	String enableManagerValue = externalContext.getInitParameter(ENABLE_MANAGER);

	showPrompt = showPromptValue.equalsIgnoreCase("true") ? true : false;
	enableManager = enableManagerValue.equalsIgnoreCase("true") ? true : false;
    }

    /**
     * Get the debug information
     */
    public String getDebug() {

	StringBuilder sb = new StringBuilder();

	// Each getter below may make a server call if its value is not cached yet.
	sb.append("Server Setting: " + getServerScope());
	sb.append("\n");

	sb.append("User Setting: " + getUserScope());
	sb.append("\n");

	sb.append("Effective Setting: " + getEffectiveScope());

	return sb.toString();
    }

    public String getBaseURL() {
	ExternalContext externalContext = FacesContext.getCurrentInstance().getExternalContext();

	return externalContext.getRequestContextPath();
    }

    public String getWebtopURL() {
	// Built as the context path, then the session's WEBTOP_URL_PATH value, then "/webtop/".
	return getBaseURL() + (String)ttaSession.getValue("WEBTOP_URL_PATH") + "/webtop/";
    }

    /* Get URL for the Client Settings 
     */
    public String getClientSettingsURL() {
	ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext(); 
	return ec.encodeActionURL(getWebtopURL() +  "pref1.jsp");
    }

    /* Get URL for the Group Settings 
     */
    public String getGroupSettingsURL() {
	ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext(); 
	return ec.encodeActionURL(getWebtopURL() + "pref2.jsp");
    }


    /* Get URL for the Password Manager
     * 
     * @return the URL for the ``Password Manager`` page
     */
    public String getManagerURL() {
	ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext(); 
	return ec.encodeActionURL(getBaseURL() + "/passwordmanager/manager.xhtml");
    }

    public String getWelcomeURL() {
	ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext(); 
	return ec.encodeActionURL(getWebtopURL() + "welcome.jsp");
    }
    
    public String getSubmitLabel() {
	return getLocaleString("I0_PM_SubmitChange");
    }

    public String getDiscardLabel() { 
	return getLocaleString("I0_PM_DiscardChange");
    }

    public String getRestoreLabel() { 
	return getLocaleString("I0_PM_RestoreChange"); 
    }

    public String getTitleLabel() { 
	return getLocaleString("I0_PM_Title"); 
    }

    public String getManagerDetail() {
	return MessageFormat.format(getLocaleString("In_PM_Details"), getLocaleString("I0_SSGDSoftware"));
    }

    public String getPromptString() {
	// Fills the prompt with the label for the effective scope, taken from the labels set up for
	// the allowed options.
	return MessageFormat.format(getLocaleString("In_PM_Prompt"), scopeStrings.get(getEffectiveScope()));
    }

    public String getClientSettingsTitle() { return getLocaleString("I0_ProfileSettings"); }

    public String getGroupSettingsTitle() {	return getLocaleString("I0_GroupEditTitle"); }
    
    public String getLocaleString(String key) {
	ExternalContext externalContext = FacesContext.getCurrentInstance().getExternalContext();
	
	Map sessionMap = externalContext.getSessionMap();

	// The application map holds a map from resource key to ResourceBundle; the session's
	// resourceKey picks the bundle, and getString throws if the key is missing.
	return ((ResourceBundle)
		((Map)externalContext.getApplicationMap().get(RESOURCE_MAP))
		    .get((String)sessionMap.get(MY_RESOURCE_KEY)))
		.getString(key);
    }

    /**
     * Action when the submit button is pressed.
     * Update all caching settings and then redirect to the Welcome site
     */
    public String saveSettings() {
	return saveSettingsWork(true);
    }    

    private String saveSettingsWork(boolean setItem) {
	Item[] items;
	
	ITarantellaUser user = ttaSession.getLocator().getUser();

	try {
	    if (setItem) {
		// Stores the chosen scope as the user's PASSCACHE_SCOPE preference.
		items = new Item[] { new Item("PASSCACHE_SCOPE", getCurrentScope()) };
	    }
	    else {
		// An empty value clears the user's preference, so the server default applies again.
		items = new Item[] { new Item("PASSCACHE_SCOPE", "") };
	    }
	    user.modifyPrefs(ttaSession.getSessionCookie(), items);
	} catch (RemoteException e) {
	    // A failed write sets the error flag, but the redirect below still happens.
	    setError(e.getMessage());
	}

	// clear the user's current scope.
	userScope = -1;

	// redirect the application to go to the welcome page.
	ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();

	try {
	    ec.redirect(getWelcomeURL());
	} catch (IOException err) {}

	// The string returned here only serves as the action outcome; the redirect above decides where
	// the browser goes.
	return "true";
    }

    /**
     * Restore the default caching settings, for the current system
     */
    public String restoreDefault() {
	// Resets the form to the server default before the user preference is cleared.
	setCurrentScope(getServerScope());
	saveSettingsWork(false);
	return "true";
    }

    public List<ScopeMap> getPreference() {
	return scopeMap;
    }

    public int getServerScope() {
	// if the server setting has not already been fetched, then get this information.
	if (serverScope == -1) {
	    try {
		// The server reply is parsed, and the first PASSCACHE_SCOPE value is taken as an integer.
		String presponse = ttaSession.getLocator().getUser().getSystemDefaultPasscacheScope(this.ttaSession.getSessionCookie());
		IResponse response = new ResponseParser().parse(presponse);
		String s = response.getAttribute("PASSCACHE_SCOPE")[0];
		serverScope = Integer.valueOf(s).intValue();
	    } catch (RemoteException e) {
		// could not get this information.
		Logger.getLogger(PasswordManagerBean.class.getName()).log(Level.FINE, null, e);
	    }
	}
	// return the serverScope.
	return serverScope;
    }

    public int getUserScope() {
	if (userScope == -1) {
	    try {
		String response = ttaSession.getLocator().getUser().lookupPrefs(ttaSession.getSessionCookie(), new String[] { "PASSCACHE_SCOPE" });
		String[] attributeValues = new ResponseParser().parse(response).getAttribute("PASSCACHE_SCOPE");
		
		// No value means the user has no preference of their own; that is stored as -1.
		if (attributeValues.length > 0) {
		    userScope = Integer.valueOf(attributeValues[0]).intValue();
		}
		else {
		    userScope = -1;
		}
	    } catch (NumberFormatException | RemoteException e) {
		// After a failure userScope stays -1, so every later call asks the server again.
		Logger.getLogger(PasswordManagerBean.class.getName()).log(Level.FINE, null, e);
	    }
	}
	return userScope;
    }

    public int getCurrentScope() {
	return currentScope;
    }

    public void setCurrentScope(int scope) {
	currentScope = scope;
    }

    public int getEffectiveScope() {
	int user = getUserScope();
	int server = getServerScope();

	// The stricter of the two settings wins. For example, user 2 with server 0 gives 2, user 0
	// with server 2 gives 2, and user 1 with server 2 gives 1 through the last return. With no
	// user preference (-1), or a server set to never cache, the server value applies.
	if ((user == server) || (user == -1) || (server == NEVER_CACHE)) {
	    return server;
	}    
	else if (server == ALWAYS_CACHE) {
	    return user;
	}
	else if (user == ALWAYS_CACHE) {
	    return server;
	}
	return user;
    }

    public boolean getIsError() {
	// The flag is cleared on read, so an error is reported only once.
	boolean result = isError;
	isError = false;
	return result;
    }

    private void setError(String error) {
	isError = true;
	errorDetail = error;
    }

    public String getErrorDetail() {
	return errorDetail;
    }

    public boolean getShowPrompt() {
	// The prompt needs the showPrompt setting, the manager enabled and a session that is not
	// anonymous.
	return showPrompt && enableManager && !getIsAnonymousProfile();
    }

    public boolean getShowManager() {
	return enableManager && !getIsAnonymousProfile();
    }

    public boolean getIsAnonymousProfile() {
	boolean isAnon = false;

	// A session is treated as anonymous when its owner attribute contains "_anon".
	if (ttaSession.getAttribute("serverattributes", "scottasessionowner").contains(ANON_PROFILE_ID)) {
	    isAnon = true;
	}
	return isAnon;
    }

    public PasswordEntry[] getPasswordList() {
	// The list is fetched once per bean; a failed fetch returns null, which leaves the cache
	// empty, so the next call tries again.
	if (userPasswordEntries == null) {
	    userPasswordEntries = fetchEntries();
	}
	return userPasswordEntries;
   }

    // options fall through: each server setting also allows every stricter one
    private void setAvailableScopeOptions() {
	// Depends on serverScope already being fetched. SESSION_CACHE, for example, adds the session
	// and never options, while -1 adds none.
	switch (serverScope) {
	    case ALWAYS_CACHE:
		scopeMap.add(new ScopeMap(getLocaleString("I0_PM_AlwaysCache"),ALWAYS_CACHE));
		scopeStrings.put(ALWAYS_CACHE, getLocaleString("I0_PM_AlwaysCache"));
	    case SESSION_CACHE:
		scopeMap.add(new ScopeMap(getLocaleString("I0_PM_SessionCache"),SESSION_CACHE));
		scopeStrings.put(SESSION_CACHE, getLocaleString("I0_PM_SessionCache"));
	    case NEVER_CACHE:
		scopeMap.add(new ScopeMap(getLocaleString("I0_PM_NeverCache"),NEVER_CACHE));
		scopeStrings.put(NEVER_CACHE, getLocaleString("I0_PM_NeverCache"));
	    default:
		break;
	}
    }

    private PasswordEntry[] fetchEntries() {
	String[] hostname;
	String[] username;
	String[] auth_type;
	String[] scope;

	try {
	    String presponse = ttaSession.getLocator().getUser().getPasswordList(ttaSession.getSessionCookie());
	    List<PasswordEntry> entries = new LinkedList();

	    IResponse response;
	    // Each child element of the reply is one cached credential; only the first value of each
	    // attribute is used.
	    Enumeration children = new ResponseParser().parse(presponse).getChildren(); 
	    while (children.hasMoreElements()) {
		response = (IResponse) children.nextElement();
		hostname = response.getAttribute("scottapasscacheresource");
		username = response.getAttribute("scottapasscacheuid");
		auth_type = response.getAttribute("scottapasscachetype");
		scope = response.getAttribute("scottapasscachescope");

		// The arguments follow the constructor order (host, user, type, scope), which differs from
		// the order of the fields.
		entries.add(new PasswordEntry(hostname[0], username[0], auth_type[0], scope[0]));
	    }
	    
	    return entries.toArray(new PasswordEntry[0]);
	    
	} catch (RemoteException e) {
	    return null;
	}
    }

    public boolean getShowGroupEditor() {
        ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();

        // Group settings are hidden only when the session's theme is "hierarchy".
        if ("hierarchy".equals(ec.getSessionMap().get("WEBTOP_THEME"))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * PasswordEntry Struct
     * 
     */
    public static class PasswordEntry {
	/**
	 * Holds one cached password entry as sent by the server, kept as strings.
	 */
	String type;
	String hostname;
	String username;
	String scope;
	
	public PasswordEntry(String hostname, String username, String type, String scope) {
	    this.username = username;
	    this.hostname = hostname;
	    this.type = type;
	    this.scope = scope;
	}
	
	public String getHostname() { return hostname; }

	public String getUsername() { return username; }

	public String getType() { return type; }

	public String getScope() { return scope; }
    }

    /**
     * Scope of password caching.
     */
    public static class ScopeMap {
	/**
	 * A display label paired with the scope value it stands for, used as one option in the
	 * selector.
	 */
	private final String label;
	private final Integer value;
	
	public ScopeMap(String label, Integer value){
	    this.label = label;
	    this.value = value;
	}
	public String getLabel(){ return label; }
	public Integer getValue(){ return value; }
	public void setLabel(String label){ }
	public void setValue(Integer value){ }
    }
}
