<%-- Stand-in for the portal's sign-in, served only by mvn jetty:run: stores the mid parameter in the session as P_PP_ID. --%>
<% session.setAttribute("P_PP_ID", request.getParameter("mid")); %>signed in
