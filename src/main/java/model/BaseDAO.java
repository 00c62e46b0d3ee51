/*
 * Keeps one shared JDBC connection to the MySQL database for all callers, opened lazily and
 * counted by use. Each getConnection call adds one to the count and each closeResources call
 * removes one, closing the connection only when the count returns to zero. Calls must therefore be
 * paired one to one.
 */
package model;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

public class BaseDAO{
	private static final String jdbcDriver = "com.mysql.jdbc.Driver";

	/**
	 * The server address can be overridden with the db.url system property; the database name is
	 * appended to it.
	 */
	private static final String defaultUrl = System.getProperty("db.url", "jdbc:mysql://203.0.113.10/");
	private static final String defaultDatabase = "taticas";
	private static final String user = "taticas";
	private static final String pass = "DB_PASSWORD_PLACEHOLDER";

	private static Connection con = null;
	private static int numObjetosAssociadosAConexao = 0;

	public static synchronized Connection getConnection() throws Exception {
		try{
			if(con == null){
				Class.forName(jdbcDriver);
				con = DriverManager.getConnection(defaultUrl + defaultDatabase,user, pass);
				numObjetosAssociadosAConexao = 1;
				return con;
			}
			numObjetosAssociadosAConexao++;
			return con;

		}catch(Exception e){
			e.printStackTrace();
		}
		// Reached only after a failure, which is printed rather than thrown, so callers get null.
		return null;
	}

	public static synchronized void closeResources(Connection conn, PreparedStatement ps)
	{
	    if (ps != null)
	    {
	        try
	        {
	            ps.close();
	        }
	        catch (Exception sqlex)
	        {
	            System.out.println(" SQL closeResources : " + sqlex.toString());
	        }//try closes PS
	       ps = null;
	    }//if ps!=null

	    // Works on the shared connection; the conn argument is not read, so each call releases one
	    // use of it.
	    if (con != null)
	    {
        	numObjetosAssociadosAConexao--;
        	if (numObjetosAssociadosAConexao == 0) {
			    try
				{
					con.close();
				}
				catch (Exception sqlex)
				{
					System.out.println("SQL closeResources: " + sqlex.toString() );

				}//try Closes Connection


			    con = null;
        	}
	    }//if con!=null
	}





}
