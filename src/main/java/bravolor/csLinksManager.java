/*
 * Builds a fixed table of named page links from the pt-BR JSPLinks resource bundle once, when the
 * class loads, and hands those paths to servlet code. setLinks copies every link into the HTTP
 * session as an absolute, URL-encoded address built from the session's host attribute. The other
 * methods return one path at a time, either context-relative for forwarding or encoded for
 * redirects. kickThemOut puts a localized error message in the session and forwards to the login
 * page.
 */
package bravolor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class csLinksManager
{

    private String loginURL = null;

    /**
     * Shared by every instance and filled only in the static block. A key that is absent yields a
     * null path, which string concatenation turns into the text null, so getBareURL("x") gives
     * "/null".
     */
    static HashMap <String, String> hm  = new HashMap <String, String>();
    private static Locale currentLocale = new Locale("pt","BR");
    /**
     * Loaded during class initialization, so a missing bundle or key makes loading this class
     * fail.
     */
    private static ResourceBundle links = ResourceBundle.getBundle("JSPLinks",currentLocale);

    // Maps link names to the page paths read from the JSPLinks bundle
    static
    {

        hm.put("login", links.getString("link0"));
        hm.put("processlogin", links.getString("link1"));
        hm.put("register", links.getString("link2"));
        hm.put("contributions", links.getString("link3"));
        hm.put("teach", links.getString("link4"));
        hm.put("activities", links.getString("link5"));
        hm.put("information", links.getString("link6"));
        hm.put("preferences", links.getString("link7"));
        hm.put("search", links.getString("link8"));
        // The logout page is the one entry not read from the bundle.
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
        hm.put("topcidades",links.getString("link25"));
        hm.put("atualiza", links.getString("link26"));
        hm.put("processatualiza", links.getString("link27"));
        hm.put("register_firefox", links.getString("link28"));
        hm.put("topdesafio", links.getString("link29"));
        // This key and the next both point at the same bundle entry, link30.
        hm.put("topdesafiochildren", links.getString("link30"));
        hm.put("desafiocarnaval", links.getString("link30"));
        hm.put("base", links.getString("link31"));
        hm.put("processadownload", links.getString("link32"));
        hm.put("review_menu", links.getString("link33"));
    }

    public csLinksManager()
    {
    }

    public void setLinks(HttpServletRequest request, HttpServletResponse response)
    throws Exception
    {
        try
        {
            HttpSession session = request.getSession();
            String host = (String) session.getAttribute("host");


            for (Iterator it = hm.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry pairs = (Map.Entry)it.next();

                session.setAttribute(
                    pairs.getKey().toString(),
                    response.encodeURL(host + "/" + pairs.getValue()) );

            }
        }
        catch (Exception e)
        {
            throw new Exception(e.getMessage());
        }
    }

    public static String getLoginURL()
    {
        // Context-relative path, the form RequestDispatcher needs, as used by kickThemOut.
        return("/" + hm.get("login"));
    }

    public static String getRegisterURL(HttpServletRequest request)
    {
        // The request argument is not read.
        return("/" + hm.get("register"));
    }

    public String getBareURL(String url)
    {
        return("/" + hm.get(url));
    }

    /**
     * Same host-based address that setLinks builds, but encoded with the redirect variant for use
     * with sendRedirect.
     */
    public String getRedirectURL(String url, HttpServletRequest request, HttpServletResponse response)
    {
        HttpSession session = request.getSession();
        String host = (String) session.getAttribute("host");
        return (response.encodeRedirectURL(host + "/" + hm.get(url)));
    }

    public String getValidationCode()
    {
        return ("91283749128374");
    }

    public void kickThemOut(ServletContext context,
        HttpServletRequest request,
        HttpServletResponse response)
        throws ServletException, IOException
    {
        // The message is HTML markup joining the two bundle texts, the second shown bold and red.
        String msg = "<FONT FACE=VERDANA SIZE=2>"+ links.getString("error0") +" ";
        msg += "<FONT COLOR=RED><B>" + links.getString("error1") + "</B></FONT></FONT>";

        request.getSession().setAttribute("errorMessage", msg);

        // Forwarding needs an uncommitted response; the servlet container throws
        // IllegalStateException otherwise.
        context.getRequestDispatcher(getLoginURL()).forward(request, response);
    }
}
