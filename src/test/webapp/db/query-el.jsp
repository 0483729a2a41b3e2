<%@ page isELIgnored="true" %>
<%@ taglib uri="http://www.drabevex.cz/tags/db-el" prefix="db" %>
<%@ taglib uri="http://www.drabevex.cz/tags/table-el" prefix="t" %>
<db:connection>
<db:exception>ERR[<executed-query/>|<exception-message/>]</db:exception>
<db:query result="${false}">update test_item set name = 'Quinces' where id = 3</db:query>
<db:query>select nonsense from nowhere</db:query>
<t:table id="t" simple="true">
<t:heading><t:hrow><t:hcol field="name">Name</t:hcol></t:hrow></t:heading>
<db:query id="items" limit="${param.limit}">select name from test_item order by id</db:query>
[rs:<%= pageContext.getAttribute("items") instanceof java.sql.ResultSet %>]
<db:result>(<%= ((java.sql.ResultSet) pageContext.getAttribute("items")).getString("name") %>)</db:result>
</t:table>
[cnt:<%= request.getAttribute("tCnt") %>]
</db:connection>
<db:connection>
<db:query offset="${param.offset}">select name from test_item order by id limit 5</db:query>
<db:result>(<%= ((java.sql.ResultSet) pageContext.getAttribute("rs")).getString("name") %>)</db:result>
</db:connection>
<db:connection>
<db:query>select name from test_item where id = 0</db:query>
<db:result>row</db:result>
<db:noData>[no data]</db:noData>
</db:connection>
