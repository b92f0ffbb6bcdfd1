<%-- the blx SQL tags on the data source "shop" of web.ini (an H2 database) --%>
<html><head><title>Fruit</title></head>
<body>
<blx:sqlConnection jndiName="shop">
<blx:sqlExecuteUpdate query="CREATE TABLE IF NOT EXISTS FRUIT (NAME VARCHAR(40) PRIMARY KEY, PRICE DECIMAL(6,2))" />
<blx:sqlExecuteUpdate query="MERGE INTO FRUIT KEY (NAME) VALUES ('apple', 0.50), ('pear', 0.75)" />
<p>Fruits: <blx:sqlGet query="SELECT COUNT(*) FROM FRUIT" /></p>
<ul>
<blx:sqlExecuteQuery resultSet="rs" query="SELECT NAME, PRICE FROM FRUIT ORDER BY NAME">
<li><%= rs.getString(1) %> costs <%= rs.getBigDecimal(2) %></li>
</blx:sqlExecuteQuery>
</ul>
</blx:sqlConnection>
</body></html>
