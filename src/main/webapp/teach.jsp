<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="java.sql.Connection, bravolor.csEngine, bravolor.csLinksManager, bravolor.csQueryUtil" %>
<%
// What a login would have put in the session, then the classes joined as the site's pages join them.
request.setCharacterEncoding("UTF-8");
session.setAttribute("host", request.getContextPath());
session.setAttribute("connectionString", System.getProperty("connectionString"));
if (request.getParameter("userid") != null) {
    session.setAttribute("userid", request.getParameter("userid"));
}
new csLinksManager().setLinks(request, response);
Connection connection = new csQueryUtil(request, response).makeDatabaseConnection();
csEngine engine = new csEngine(session, request, connection);
engine.doLearning();
String activity = engine.getActivityType();
%>
<html>
<head><title>Ensine</title></head>
<body>
<h3><%= csEngine.getActivityDescription(activity) %></h3>
<form method="post" action="<%= session.getAttribute("teach") %>">
<input type="hidden" name="userid" value="<%= session.getAttribute("userid") %>">
<%= engine.getForm(activity) %>
<input type="submit" value="Enviar">
</form>
<p>Frases que você ensinou: <%= engine.getNumEntered() %></p>
</body>
</html>
<% connection.close(); %>
