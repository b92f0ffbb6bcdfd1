<jsp:useBean id="greeter" class="wardemo.Greeter" />
<html><body><p><%= greeter.greet(request.getParameter("name")) %></p></body></html>
