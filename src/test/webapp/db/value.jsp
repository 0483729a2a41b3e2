<%@ taglib uri="http://www.drabevex.cz/tags/db" prefix="db" %>
<% pageContext.setAttribute("labels", java.util.ResourceBundle.getBundle("labels")); %>
<db:connection>
<db:query>select * from test_item where id = 1</db:query>
<db:result>
text[<db:value col="name"/>] memo[<db:value col="note" type="memo"/>]
int[<db:value col="qty" type="int"/>|<db:value col="big" type="long"/>|<db:value col="missing" type="integer"/>]
real[<db:value col="price" type="float"/>|<db:value col="price" type="double"/>|<db:value col="amount" type="decimal"/>]
bool[<db:value col="flag" type="bool"/>|<db:value col="flag" type="boolean" bundle="${labels}" onYes="yes" onNo="no"/>]
money[<db:value col="amount" type="money"/>|<db:value col="amount" type="currency" pattern="#,##0.0" decimalSeparator="." groupingSeparator=" "/>|<db:value col="amount" type="money" fractionDigits="1"/>]
date[<db:value col="day" type="date"/>|<db:value col="day" type="date" pattern="d MMMM yyyy" locale="<%= java.util.Locale.ENGLISH %>"/>]
time[<db:value col="at" type="time"/>|<db:value col="at" type="time" pattern="H.mm"/>]
datetime[<db:value col="stamp" type="datetime"/>|<db:value col="stamp" type="timestamp" pattern="yyyy-MM-dd HH:mm"/>]
<db:value col="qty" type="int" id="q"/><db:value col="name" id="n"/><db:value col="day" type="date" id="d"/>stored[${q + 1}|${n}]
</db:result>
</db:connection>
<db:connection>
<db:query>select note, flag, day from test_item where id = 2</db:query>
<db:result>null[<db:value col="note"/>] no[<db:value col="flag" type="bool" bundle="${labels}" onYes="yes" onNo="no"/>]<db:value col="day" type="date" id="d"/>[${empty d}]</db:result>
</db:connection>
