// Stand-in for the REST resource marker of the maker's REST runtime (not published).
package jetbrains.mps.webr.rpc.rest.runtime;

public interface RestResource {
}
