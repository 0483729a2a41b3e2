<%@ taglib uri="http://www.drabevex.cz/tags/db" prefix="db" %>
<db:connection>
<db:query>with recursive n(i) as (select 1 union all select i + 1 from n where i < 400) select date('2026-01-01') + interval i day as d, sec_to_time(i * 61) as t, timestamp('2026-01-01') + interval i * 3601 second as s, i * 1001.25 as m from n order by i</db:query>
<db:result>[<db:value col="d" type="date"/>|<db:value col="t" type="time"/>|<db:value col="s" type="datetime"/>|<db:value col="m" type="money"/>]</db:result>
</db:connection>
