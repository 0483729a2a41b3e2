<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://www.drabevex.cz/tags/db" prefix="tagDb" %>
<%@ taglib uri="http://www.drabevex.cz/tags/table" prefix="tagTable" %>
<html>
<head><title>Items</title></head>
<body>
<h1>Items</h1>
<tagDb:connection>
  <tagDb:exception><p>Failed: <executed-query/>: <exception-message/></p></tagDb:exception>
  <tagTable:table id="items" className="list">
    <tagTable:heading>
      <tagTable:hrow><th>Name</th><th>Date</th><th>Amount</th><th>Active</th></tagTable:hrow>
    </tagTable:heading>
    <tagDb:query limit="10">select name, created, amount, active from example_item order by id</tagDb:query>
    <tagDb:result>
      <tagTable:row>
        <tagTable:col><tagDb:value col="name"/></tagTable:col>
        <tagTable:col><tagDb:value col="created" type="date"/></tagTable:col>
        <tagTable:col><tagDb:value col="amount" type="money"/></tagTable:col>
        <tagTable:col><tagDb:value col="active" type="bool"/></tagTable:col>
      </tagTable:row>
    </tagDb:result>
  </tagTable:table>
  <tagDb:noData><p>No items.</p></tagDb:noData>
</tagDb:connection>
<p><a href="el.jsp">The same rows with the el tags</a></p>
</body>
</html>
