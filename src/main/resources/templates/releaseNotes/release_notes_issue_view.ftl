<#ftl output_format="HTML">
<div class="release-notes-issue">
  <span class="issue-id">${issue.project.shortName}-${issue.numberInProject?c}</span> <span class="summary">${issue.summary!}</span>
<#if showDescription && issue.description??>
  <div class="description">${issue.description}</div>
</#if>
<#if showComments>
<#list issue.comments as comment>
  <div class="comment"><span class="author">${(comment.author.fullName)!(comment.author.login)!}</span>: ${comment.text!}</div>
</#list>
</#if>
</div>
