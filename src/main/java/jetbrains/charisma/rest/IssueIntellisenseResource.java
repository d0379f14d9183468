/*
 * Serves GET /issue/intellisense with TransactionalResourceFilter applied: the "parser" bean
 * produces completions for the filter text at the caret, and each is wrapped in this package's
 * SuggestItem for XML or JSON output.
 */
package jetbrains.charisma.rest;

import com.sun.jersey.spi.container.ResourceFilters;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * Completions of a search query at the caret (the query's length when not given).
 */
@Path("/issue/intellisense")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters(TransactionalResourceFilter.class)
public class IssueIntellisenseResource implements RestResource
{
	@GET
	public List<SuggestItem> get_Suggestions(@QueryParam("filter") String filter, @QueryParam("caret") Integer caret)
	{
		// A missing filter becomes the empty query, so the default caret is 0 and the parser
		// always gets a string.
		String query = (filter == null ? "" : filter);
		List<SuggestItem> result = new ArrayList<SuggestItem>();
		// The parser's SuggestItem is a different class from the REST SuggestItem of this package,
		// hence the fully qualified name; the parser's order is kept.
		for (jetbrains.mps.parser.runtime.base.SuggestItem item : ((Parser) ServiceLocator.getBean("parser")).suggest(query, (caret == null ? query.length() : caret), new Context()))
		{
			result.add(new SuggestItem(item));
		}
		return result;
	}
}
