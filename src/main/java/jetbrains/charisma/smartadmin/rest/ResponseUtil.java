package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.net.URI;

import javax.ws.rs.core.Response;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.BadRequestException;
import jetbrains.mps.webr.rpc.rest.runtime.RESTAlreadyExistsException;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;

import webr.framework.controller.BaseApplication;
import webr.framework.url.UrlUtil;

/**
 * Helpers shared by the REST resources.
 */
public class ResponseUtil {
  public ResponseUtil() {
  }

  /**
   * A missing or empty parameter answers 400.
   */
  public static void isRequired(String name, String value) {
    if (value == null || value.length() == 0) {
      throw new BadRequestException("Parameter '" + name + "' is required.");
    }
  }

  /**
   * A missing entity that should exist answers 404; an existing one that should not, 409.
   */
  public static void assertExist(String what, Entity entity, String name, boolean shouldExist) {
    if (shouldExist && EntityOperations.equals(entity, null)) {
      throw new RESTNotFoundException(what + " " + name + " not found.");
    }
    if (!(shouldExist) && !(EntityOperations.equals(entity, null))) {
      throw new RESTAlreadyExistsException(what + " " + name + " already exists.");
    }
  }

  /**
   * 201 with the new resource's URL in the Location header.
   */
  public static Response created(UrlUtil.Url url) {
    return Response.created(absolute(url)).build();
  }

  /**
   * 200; when the resource was renamed, its new URL in the Location header.
   */
  public static Response updated(UrlUtil.Url url, String oldName, String newName) {
    Response.ResponseBuilder builder = Response.ok();
    if (newName != null && newName.length() > 0 && !(newName.equals(oldName))) {
      builder.location(absolute(url));
    }
    return builder.build();
  }

  public static Response deleted(Entity entity) {
    EntityOperations.remove(entity);
    return Response.ok().build();
  }

  /**
   * The URL on the host of the current request: the REST runtime would resolve a relative one
   * against the request's own path.
   */
  private static URI absolute(UrlUtil.Url url) {
    return URI.create(BaseApplication.getRequest().getRequestURL().toString()).resolve(url.toString());
  }
}
