<%@ page isErrorPage="true" %>
Sorry: <%= exception == null ? "no exception" : exception.getMessage() %>
