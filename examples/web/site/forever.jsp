<jsp:useBean id="counter" class="examples.CounterBean" scope="session" />
<% session.setMaxInactiveInterval(-1); %>
<%@ include file="top.html" %>
<p>Visits in this session, which never times out: <%= counter.next() %></p>
</body></html>
