/*
 * Wraps one servlet request and response, copying host, controller URL and debugging values from
 * the HTTP session when constructed. It then opens MySQL JDBC connections using a connection
 * string also kept in that session.
 */
package bravolor;

import java.sql.Connection;
import java.sql.DriverManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class csQueryUtil {
	
	String primaryKeyName;
	String primaryKeyValue;
	String host;
	String debugging;
	String controllerURL;
	
	StringBuffer buffer = new StringBuffer("\n");

	HttpServletRequest request;
	HttpServletResponse response;
	HttpSession session;
	
	public csQueryUtil(HttpServletRequest request,HttpServletResponse response)
	{
		this.request = request;
		this.response = response;
		// getSession() creates a session if none exists, so the attributes read below are null for
		// a new session.
		session = request.getSession();
		host = (String)session.getAttribute("host");
		controllerURL = (String)session.getAttribute("controllerURL");
		debugging = (String)session.getAttribute("debugging");
	}

public Connection makeDatabaseConnection() 
{

//For MySQL only
	String connectString;
	
	try {
	Class.forName("com.mysql.jdbc.Driver").newInstance();
	connectString = (String)session.getAttribute("connectionString");
	return DriverManager.getConnection(connectString);
	} catch(Exception e) {
	System.err.println("Error in makeDatabaseConnection(): " + e);
	return null;
	}

}
}
