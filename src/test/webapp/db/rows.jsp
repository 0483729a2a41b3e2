<%@ taglib uri="http://www.drabevex.cz/tags/db" prefix="db" %>
<db:connection>
<db:query>select name from test_item order by id</db:query>
<db:result><db:forFirst>first:</db:forFirst><db:value col="name"/><db:forLast reqdata="false">:last</db:forLast>;</db:result>
<db:forFirst>[outside]</db:forFirst>
</db:connection>
<db:noData>[no connection]</db:noData>
