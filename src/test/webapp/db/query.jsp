<%@ taglib uri="http://www.drabevex.cz/tags/db" prefix="db" %>
<%@ taglib uri="http://www.drabevex.cz/tags/table" prefix="t" %>
<db:connection>
<db:exception>ERR[<executed-query/>|<exception-message/>]</db:exception>
<db:query result="false">update test_item set name = 'Quinces' where id = 3</db:query>
<db:query>select nonsense from nowhere</db:query>
<t:table id="t" simple="true">
<t:heading><t:hrow><th>Name</th></t:hrow></t:heading>
<db:query id="items" limit="2">select name from test_item order by id</db:query>
[rs:<%= pageContext.getAttribute("items") instanceof java.sql.ResultSet %>]
<db:result>(<db:value col="name"/>)</db:result>
</t:table>
[cnt:${requestScope.tCnt}]
</db:connection>
<db:connection>
<db:query>select name from test_item where id = 0</db:query>
<db:result>row</db:result>
<db:noData>[no data]</db:noData>
</db:connection>
