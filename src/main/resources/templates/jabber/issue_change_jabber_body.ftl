${(from.fullName)!(from.login)!"Someone"} changed ${issue.project.shortName}-${issue.numberInProject?c} ${issue.summary!}
<#list changes as change>
${change.name}: ${change.oldValue!} -> ${change.newValue!}
</#list>
Because ${reason!"you are subscribed"}.
