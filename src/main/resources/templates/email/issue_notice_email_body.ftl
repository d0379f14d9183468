<#escape x as x?html>
<html>
<body>
<p>${(from.fullName)!(from.login)!"Someone"} changed issue ${issue.project.shortName}-${issue.numberInProject?c}: ${issue.summary!}</p>
<#noescape>${vcsChanges(issue)}</#noescape>
<#include "footer.ftl">
</body>
</html>
</#escape>
