/*
 * Holds one survey response: age range, schooling, sex and a closing remark, plus ten answers each
 * paired with a free-text note. These mirror the columns of the enqueteomcs table that EnqueteDAO
 * reads and writes. It is a plain bean whose package-private fields are exposed through getters
 * and setters with no checks.
 */
package model;

public class Enquete {
	/**
	 * Stays -1 until set from a database row, so getEnquete returns an id of -1 when no row
	 * matched.
	 */
	int id = -1;
	/**
	 * Text fields start empty, but values copied from a result set are null where the column is
	 * SQL NULL.
	 */
	String idade = "";
	String escolaridade = "";
	String sexo = "";
	String obsfinal = "";
	/**
	 * Answer to question one; each pN pairs with pNobs, the note for the same question, and both
	 * map to columns of the same names.
	 */
	String p1 = "";
	String p1obs = "";
	String p2 = "";
	String p2obs = "";
	String p3 = "";
	String p3obs = "";
	String p4 = "";
	String p4obs = "";
	String p5 = "";
	String p5obs = "";
	String p6 = "";
	String p6obs = "";
	String p7 = "";
	String p7obs = "";
	String p8 = "";
	String p8obs = "";
	String p9 = "";
	String p9obs = "";
	String p10 = "";
	String p10obs = "";

	public String getEscolaridade() {
		return escolaridade;
	}

	public int getId() {
		return id;
	}

	public String getIdade() {
		return idade;
	}

	public String getObsfinal() {
		return obsfinal;
	}

	public String getP1() {
		return p1;
	}

	public String getP10() {
		return p10;
	}

	public String getP10obs() {
		return p10obs;
	}

	public String getP1obs() {
		return p1obs;
	}

	public String getP2() {
		return p2;
	}

	public String getP2obs() {
		return p2obs;
	}

	public String getP3() {
		return p3;
	}

	public String getP3obs() {
		return p3obs;
	}

	public String getP4() {
		return p4;
	}

	public String getP4obs() {
		return p4obs;
	}

	public String getP5() {
		return p5;
	}

	public String getP5obs() {
		return p5obs;
	}

	public String getP6() {
		return p6;
	}

	public String getP6obs() {
		return p6obs;
	}

	public String getP7() {
		return p7;
	}

	public String getP7obs() {
		return p7obs;
	}

	public String getP8() {
		return p8;
	}

	public String getP8obs() {
		return p8obs;
	}

	public String getP9() {
		return p9;
	}

	public String getP9obs() {
		return p9obs;
	}

	public String getSexo() {
		return sexo;
	}

	/**
	 * Setters store the value as given, including null.
	 */
	public void setEscolaridade(String escolaridade) {
		this.escolaridade = escolaridade;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setIdade(String idade) {
		this.idade = idade;
	}

	public void setObsfinal(String obsfinal) {
		this.obsfinal = obsfinal;
	}

	public void setP1(String p1) {
		this.p1 = p1;
	}

	public void setP10(String p10) {
		this.p10 = p10;
	}

	public void setP10obs(String p10obs) {
		this.p10obs = p10obs;
	}

	public void setP1obs(String p1obs) {
		this.p1obs = p1obs;
	}

	public void setP2(String p2) {
		this.p2 = p2;
	}

	public void setP2obs(String p2obs) {
		this.p2obs = p2obs;
	}

	public void setP3(String p3) {
		this.p3 = p3;
	}

	public void setP3obs(String p3obs) {
		this.p3obs = p3obs;
	}

	public void setP4(String p4) {
		this.p4 = p4;
	}

	public void setP4obs(String p4obs) {
		this.p4obs = p4obs;
	}

	public void setP5(String p5) {
		this.p5 = p5;
	}

	public void setP5obs(String p5obs) {
		this.p5obs = p5obs;
	}

	public void setP6(String p6) {
		this.p6 = p6;
	}

	public void setP6obs(String p6obs) {
		this.p6obs = p6obs;
	}

	public void setP7(String p7) {
		this.p7 = p7;
	}

	public void setP7obs(String p7obs) {
		this.p7obs = p7obs;
	}

	public void setP8(String p8) {
		this.p8 = p8;
	}

	public void setP8obs(String p8obs) {
		this.p8obs = p8obs;
	}

	public void setP9(String p9) {
		this.p9 = p9;
	}

	public void setP9obs(String p9obs) {
		this.p9obs = p9obs;
	}

	public void setSexo(String sexo) {
		this.sexo = sexo;
	}

}
