<%@ taglib uri="http://www.drabevex.cz/tags/db" prefix="db" %>
<db:connection>
<db:query>select id, name from test_item order by id</db:query>
<db:result>[<db:value col="id" type="int"/>:<db:value col="name"/>]</db:result>
</db:connection>
