/*
 * Reads and writes survey responses in the enqueteomcs table, converting between rows and Enquete
 * objects. Every method borrows the shared connection from BaseDAO and returns it through
 * closeResources in a finally block, which keeps BaseDAO's use count balanced even when a
 * statement fails. Errors are printed and swallowed, so callers see a possibly partial list, a
 * default Enquete or nothing written instead of an exception. main inserts one sample response.
 */
package model;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

public class EnqueteDAO {

	public EnqueteDAO() {
	}

	/**
	 * Builds one Enquete per row in result order. Because the return sits inside try, the finally
	 * block releases the connection before the caller receives the list; after a failure the list
	 * holds whatever rows were read before it.
	 */
	public static Vector<Enquete> getAllEnquetes() {
		Connection con = null;
		PreparedStatement stm = null;
		Vector<Enquete> Enquetes = new Vector<Enquete>();

		try {
			con = BaseDAO.getConnection();
			String SQL = "Select * from enqueteomcs";
			stm = con.prepareStatement(SQL);
			ResultSet rs = stm.executeQuery(SQL);

			// A missing column makes getInt or getString throw, ending the loop and leaving the
			// list partly filled.
			while (rs.next()) {
				Enquete nova = new Enquete();
				nova.setId(rs.getInt("id"));
				nova.setIdade(rs.getString("idade"));
				nova.setEscolaridade(rs.getString("escolaridade"));
				nova.setSexo(rs.getString("sexo"));
				nova.setObsfinal(rs.getString("obsfinal"));
				nova.setP1(rs.getString("p1"));
				nova.setP1obs(rs.getString("p1obs"));
				nova.setP2(rs.getString("p2"));
				nova.setP2obs(rs.getString("p2obs"));
				nova.setP3(rs.getString("p3"));
				nova.setP3obs(rs.getString("p3obs"));
				nova.setP4(rs.getString("p4"));
				nova.setP4obs(rs.getString("p4obs"));
				nova.setP5(rs.getString("p5"));
				nova.setP5obs(rs.getString("p5obs"));
				nova.setP6(rs.getString("p6"));
				nova.setP6obs(rs.getString("p6obs"));
				nova.setP7(rs.getString("p7"));
				nova.setP7obs(rs.getString("p7obs"));
				nova.setP8(rs.getString("p8"));
				nova.setP8obs(rs.getString("p8obs"));
				nova.setP9(rs.getString("p9"));
				nova.setP9obs(rs.getString("p9obs"));
				nova.setP10(rs.getString("p10"));
				nova.setP10obs(rs.getString("p10obs"));
				Enquetes.add(nova);
			}
			return (Enquetes);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BaseDAO.closeResources(con, stm);
		}
		return (Enquetes);
	}

	/**
	 * The id held by addEnquete is not used; the first column always receives NULL.
	 */
	public static void insertEnquete(Enquete addEnquete) {
		Connection con = null;
		PreparedStatement stm = null;

		try {
			con = BaseDAO.getConnection();
			// Values are bound by position with no column list, so indexes 1 to 24 must follow the
			// table's column order after that first column.
			String SQL = "Insert into enqueteomcs values(NULL,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			stm = con.prepareStatement(SQL);
			stm.setString(1, addEnquete.getIdade());
			stm.setString(2, addEnquete.getEscolaridade());
			stm.setString(3, addEnquete.getSexo());
			stm.setString(4, addEnquete.getObsfinal());
			stm.setString(5, addEnquete.getP1());
			stm.setString(6, addEnquete.getP1obs());
			stm.setString(7, addEnquete.getP2());
			stm.setString(8, addEnquete.getP2obs());
			stm.setString(9, addEnquete.getP3());
			stm.setString(10, addEnquete.getP3obs());
			stm.setString(11, addEnquete.getP4());
			stm.setString(12, addEnquete.getP4obs());
			stm.setString(13, addEnquete.getP5());
			stm.setString(14, addEnquete.getP5obs());
			stm.setString(15, addEnquete.getP6());
			stm.setString(16, addEnquete.getP6obs());
			stm.setString(17, addEnquete.getP7());
			stm.setString(18, addEnquete.getP7obs());
			stm.setString(19, addEnquete.getP8());
			stm.setString(20, addEnquete.getP8obs());
			stm.setString(21, addEnquete.getP9());
			stm.setString(22, addEnquete.getP9obs());
			stm.setString(23, addEnquete.getP10());
			stm.setString(24, addEnquete.getP10obs());
			stm.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BaseDAO.closeResources(con, stm);
		}
	}

	/**
	 * Returns a new Enquete whether or not a row matches; with no match its id stays -1 and its
	 * fields stay empty. If several rows shared the id, each pass would overwrite the same object
	 * and the last row read would win.
	 */
	public static Enquete getEnquete(int query_id) {
		Connection con = null;
		PreparedStatement stm = null;
		Enquete enquete = new Enquete();

		try {
			con = BaseDAO.getConnection();
			String SQL = "Select * from enqueteomcs where id = ?";
			stm = con.prepareStatement(SQL);
			stm.setInt(1, query_id);
			ResultSet rs = stm.executeQuery();

			while (rs.next()) {
				enquete.setId(rs.getInt("id"));
				enquete.setIdade(rs.getString("idade"));
				enquete.setEscolaridade(rs.getString("escolaridade"));
				enquete.setSexo(rs.getString("sexo"));
				enquete.setObsfinal(rs.getString("obsfinal"));
				enquete.setP1(rs.getString("p1"));
				enquete.setP1obs(rs.getString("p1obs"));
				enquete.setP2(rs.getString("p2"));
				enquete.setP2obs(rs.getString("p2obs"));
				enquete.setP3(rs.getString("p3"));
				enquete.setP3obs(rs.getString("p3obs"));
				enquete.setP4(rs.getString("p4"));
				enquete.setP4obs(rs.getString("p4obs"));
				enquete.setP5(rs.getString("p5"));
				enquete.setP5obs(rs.getString("p5obs"));
				enquete.setP6(rs.getString("p6"));
				enquete.setP6obs(rs.getString("p6obs"));
				enquete.setP7(rs.getString("p7"));
				enquete.setP7obs(rs.getString("p7obs"));
				enquete.setP8(rs.getString("p8"));
				enquete.setP8obs(rs.getString("p8obs"));
				enquete.setP9(rs.getString("p9"));
				enquete.setP9obs(rs.getString("p9obs"));
				enquete.setP10(rs.getString("p10"));
				enquete.setP10obs(rs.getString("p10obs"));
			}
			return (enquete);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BaseDAO.closeResources(con, stm);
		}
		return (enquete);
	}

	/**
	 * Deleting an id that has no row changes nothing and raises no error.
	 */
	public static void deleteEnquete(int query_id) {
		Connection con = null;
		PreparedStatement stm = null;

		try {
			con = BaseDAO.getConnection();
			String SQL = "Delete from enqueteomcs where id = ?";
			stm = con.prepareStatement(SQL);
			stm.setInt(1, query_id);
			stm.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BaseDAO.closeResources(con, stm);
		}
	}

	/**
	 * The row is chosen by the id argument, bound as parameter 25; the id stored in newEnquete is
	 * ignored. Every text column is overwritten, so empty or null fields in newEnquete replace the
	 * stored values.
	 */
	public static void updateEnquete(int id, Enquete newEnquete) {
		Connection con = null;
		PreparedStatement stm = null;

		try {
			con = BaseDAO.getConnection();
			// The SQL spans three literals; the comma ending the second keeps p9 separated from
			// p8obs.
			String SQL = "Update enqueteomcs set idade = ?, escolaridade = ?, sexo = ?, obsfinal = ?, p1 = ?, p1obs = ?, p2 = ?, p2obs = ?, p3 = ?, p3obs = ?, "
					+ "p4 = ?, p4obs = ?, p5 = ?, p5obs = ?, p6 = ?, p6obs = ?, p7 = ?, p7obs = ?, p8 = ?, p8obs = ?,"
					+ "p9 = ?, p9obs = ?,p10 = ?, p10obs = ? where id = ?";
			stm = con.prepareStatement(SQL);

			stm.setString(1, newEnquete.getIdade());
			stm.setString(2, newEnquete.getEscolaridade());
			stm.setString(3, newEnquete.getSexo());
			stm.setString(4, newEnquete.getObsfinal());
			stm.setString(5, newEnquete.getP1());
			stm.setString(6, newEnquete.getP1obs());
			stm.setString(7, newEnquete.getP2());
			stm.setString(8, newEnquete.getP2obs());
			stm.setString(9, newEnquete.getP3());
			stm.setString(10, newEnquete.getP3obs());
			stm.setString(11, newEnquete.getP4());
			stm.setString(12, newEnquete.getP4obs());
			stm.setString(13, newEnquete.getP5());
			stm.setString(14, newEnquete.getP5obs());
			stm.setString(15, newEnquete.getP6());
			stm.setString(16, newEnquete.getP6obs());
			stm.setString(17, newEnquete.getP7());
			stm.setString(18, newEnquete.getP7obs());
			stm.setString(19, newEnquete.getP8());
			stm.setString(20, newEnquete.getP8obs());
			stm.setString(21, newEnquete.getP9());
			stm.setString(22, newEnquete.getP9obs());
			stm.setString(23, newEnquete.getP10());
			stm.setString(24, newEnquete.getP10obs());
			stm.setInt(25, id);
			stm.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BaseDAO.closeResources(con, stm);
		}
	}

	/**
	 * Writes one response with fixed sample answers through insertEnquete to the database BaseDAO
	 * is configured for; failures are only printed.
	 */
	public static void main(String[] args) {
		Enquete enquete = new Enquete();
		enquete.setIdade("18-29 anos");
		enquete.setEscolaridade("mestrado");
		enquete.setSexo("Masculino");
		enquete.setObsfinal("Observação final");
		enquete.setP1("resposta 1");
		enquete.setP1obs("resposta 1obs");
		enquete.setP2("resposta 2");
		enquete.setP2obs("resposta 2obs");
		enquete.setP3("resposta 3");
		enquete.setP3obs("resposta 3obs");
		enquete.setP4("resposta 4");
		enquete.setP4obs("resposta 4obs");
		enquete.setP5("resposta 5");
		enquete.setP5obs("resposta 5obs");
		enquete.setP6("resposta 6");
		enquete.setP6obs("resposta 6obs");
		enquete.setP7("resposta 7");
		enquete.setP7obs("resposta 7obs");
		enquete.setP8("resposta 8");
		enquete.setP8obs("resposta 8obs");
		enquete.setP9("resposta 9");
		enquete.setP9obs("resposta 9obs");
		enquete.setP10("resposta 10");
		enquete.setP10obs("resposta 10obs");
		insertEnquete(enquete);
	}

}
