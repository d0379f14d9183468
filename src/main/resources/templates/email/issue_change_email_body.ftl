<#escape x as x?html>
<html>
<body>
<p>${(from.fullName)!(from.login)!"Someone"} changed issue ${issue.project.shortName}-${issue.numberInProject?c}: ${issue.summary!}</p>
<#if changes?has_content>
<table>
<#list changes as change>
<tr><td>${change.name}</td><td>${change.oldValue!}</td><td>&rarr;</td><td>${change.newValue!}</td></tr>
</#list>
</table>
</#if>
<#if init_notification!false>
<p>${issue.description!}</p>
</#if>
<#noescape>${vcsChanges(issue)}</#noescape>
<#include "footer.ftl">
</body>
</html>
</#escape>
