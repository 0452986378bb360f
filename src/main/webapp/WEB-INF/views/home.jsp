<%@ page contentType="text/html;charset=UTF-8" %>
<html>
<head>
	<title>Bike station</title>
</head>
<body>
<h1>Bike station</h1>
<p>${numLocks} locks</p>
<ul>
<% for (int i = 0; i < (Integer) request.getAttribute("numLocks"); i++) { Object lockId = request.getAttribute("Lock" + i); %>
	<li><form method="post" action="locks/<%= lockId %>">Lock <%= lockId %>: <button>release</button></form></li>
<% } %>
</ul>
</body>
</html>
