<%@ page import="java.util.*" %>
<%@ include file="header.jsp" %>
<jsp:useBean id="now" class="java.util.Date" />
<jsp:setProperty name="now" property="time" value="0" />
<%! int visits = 0; %>
<% visits++; %>
<p>Visit <%= visits %> at <%= now %></p>
<blx:sqlConnection jndiName="shop">
  <p>inside the connection tag</p>
</blx:sqlConnection>
</body></html>
