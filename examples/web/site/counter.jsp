<jsp:useBean id="counter" class="examples.CounterBean" scope="session" />
<%@ include file="top.html" %>
<p>Visits in this session: <%= counter.next() %></p>
</body></html>
