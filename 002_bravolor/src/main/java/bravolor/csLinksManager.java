package bravolor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/* 
Os links ficam armazenados em um arquivo .properties.
*/ 

public class csLinksManager
{
	private String loginURL;
	
	/**
	 * Filled only by the static block below and read afterwards; setLinks iterates it in no fixed
	 * order.
	 */
	static HashMap<String, String> hm = new HashMap<String, String>();
	private static Locale currentLocale = new Locale("pt", "BR");
	/**
	 * Loaded once at class initialization with the fixed pt_BR locale; a missing bundle or key
	 * makes the whole class fail to initialize.
	 */
	private static ResourceBundle links = ResourceBundle.getBundle("JSPLinks", currentLocale);
	
	static {
	hm.put("login", links.getString("link0"));
	hm.put("processlogin", links.getString("link1"));
	hm.put("register", links.getString("link2"));
	hm.put("contributions", links.getString("link3"));
	hm.put("teach", links.getString("link4"));
	hm.put("activities", links.getString("link5"));
	hm.put("information", links.getString("link6"));
	hm.put("preferences", links.getString("link7"));
	hm.put("search", links.getString("link8"));
	// Not read from the bundle, so "link9" is never used; keys and bundle numbers don't follow the
	// same order.
	hm.put("logout", "logout.jsp");
	hm.put("viewcontribution", links.getString("link10"));
	hm.put("topcontributers", links.getString("link11"));
	hm.put("randomsamples", links.getString("link12"));
	hm.put("statistics", links.getString("link13"));  
	hm.put("download", links.getString("link14"));
	hm.put("about", links.getString("link15"));
	hm.put("publications", links.getString("link16"));
	hm.put("links", links.getString("link17"));
	hm.put("aboutcommonsense", links.getString("link18"));
	hm.put("review", links.getString("link19")); 
	hm.put("paidreview", links.getString("link20")); 
	hm.put("uploadimage", links.getString("link21")); 
	hm.put("selectimage", links.getString("link22")); 
	hm.put("stats", links.getString("link23")); 
	hm.put("paidstats", links.getString("link24"));
	hm.put("topcidades", links.getString("link25"));
	hm.put("topdesafio", links.getString("link29"));
	hm.put("atualiza", links.getString("link26")); 
	hm.put("processatualiza", links.getString("link27")); 
	hm.put("register_firefox", links.getString("link28"));
	hm.put("desafiocarnaval", links.getString("link30"));
	hm.put("base", links.getString("link31"));
	hm.put("processadownload", links.getString("link32"));
	hm.put("review_menu", links.getString("link33")); 
	}

	public csLinksManager()
	{
	loginURL = null;
	}

	/**
	 * Stores every link in the session under its map key, prefixed with the session's "host". If
	 * "host" is unset, the prefix is the text "null".
	 */
	public void setLinks(HttpServletRequest request, HttpServletResponse response)
	throws Exception
		{
			try {
			HttpSession session = request.getSession();
			String host = (String)session.getAttribute("host");
			Iterator iterator = hm.entrySet().iterator();

			 while(iterator.hasNext()) {
			Map.Entry me = (Map.Entry)iterator.next();
			// encodeURL can append the session id when cookies are off, so the stored links keep
			// the session.
			session.setAttribute(me.getKey().toString(),response.encodeURL(host + "/" + (String)me.getValue()));

			}

			} catch(Exception e) {
			throw new Exception(e.getMessage());
			}
		}
		
		public static String getLoginURL()
		{
			// Path relative to the context root, with no host, so it works with
			// getRequestDispatcher.
			return "/" + hm.get("login");
		}

		public static String getRegisterURL(HttpServletRequest request)
		{
			return "/" + hm.get("register");
		}
		
		public String getBareURL(String pageName) {
			// An unknown page name yields "/null", since the map lookup returns null.
			return "/" + hm.get(pageName);
		}

		public String getRedirectURL(String pageName,HttpServletRequest request,HttpServletResponse response)
		{
			String host = (String)request.getSession().getAttribute("host");
			// Uses encodeRedirectURL because the result is meant for sendRedirect.
			return response.encodeRedirectURL(host + "/" + hm.get(pageName));
		}
	    
		public String getValidationCode()
		{
			String validationCode = "VALIDATION_CODE_PLACEHOLDER";
			return validationCode;
		}

		public void kickThemOut(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response)
				throws ServletException, IOException
			{
			// HTML built from bundle entries "error0" and "error1", kept in the session for the
			// login page to show.
			String errorMessage = "<FONT FACE=VERDANA SIZE=2>" + links.getString("error0") + " ";
			errorMessage += "<FONT COLOR=RED><B>" + links.getString("error1") + "</B></FONT></FONT>";
			HttpSession session = request.getSession();
			session.setAttribute("errorMessage", errorMessage);
			// This is a forward, not a redirect, so the response must not be committed yet.
			RequestDispatcher rd = servletContext.getRequestDispatcher(getLoginURL());
			rd.forward(request, response);
			}
	}
