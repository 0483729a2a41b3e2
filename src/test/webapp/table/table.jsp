<%@ taglib uri="http://www.drabevex.cz/tags/db" prefix="db" %>
<%@ taglib uri="http://www.drabevex.cz/tags/table" prefix="t" %>
<db:connection>
<t:table id="t" className="grid" style="width:50%" csv="true">
<t:init rowId="rid" value="v"><t:selection>s();</t:selection><t:action>a();</t:action></t:init>
<t:heading className="h" title="Items{ordering}"><t:hrow className="hr"><th>Name</th><t:nop/></t:hrow></t:heading>
<db:query limit="2">select id, name, qty from test_item order by id</db:query>
<db:result><db:value col="id" id="rowId"/>
<t:row id="${rowId}"><t:col><db:value col="name"/></t:col><t:nop/><t:col colspan="2" className="c" style="color:red" name="q"><db:value col="qty"/></t:col><t:col ignore="true">x</t:col></t:row>
</db:result>
</t:table>
<t:backward tableId="t" className="back">prev</t:backward>
</db:connection>
<db:connection>
<t:table id="u" prevTableId="t" continue="true" csv="true" auto="true" selection="true" simple="true">
<db:query>select id, name from test_item where id = 3</db:query>
<db:result><db:value col="id" id="rowId"/><t:row id="${rowId}" className="mine"><t:col><db:value col="name"/></t:col></t:row></db:result>
</t:table>
</db:connection>
<db:connection><t:table id="w" auto="true" selection="true" simple="true"><db:query>select id from test_item where id = 0</db:query><db:result/></t:table></db:connection>
<% cz.drabevex.tags.table.Navigation nav = (cz.drabevex.tags.table.Navigation) session.getAttribute("tNavigation"); nav.setCurrent("2"); %>
nav[<%= nav.isHasPrev() ? nav.getPrev() : "-" %>] <%= session.getAttribute("uNavigation") %> csv${sessionScope.t}
