${(from.fullName)!(from.login)!"Someone"} changed ${issue.project.shortName}-${issue.numberInProject?c} ${issue.summary!}
Because ${reason!"you are subscribed"}.
