// Stand-in for the web framework's posted parameters of a request (the maker's page runtime is not published).
package webr.framework.textBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class PopulateParameters {
  private static final String ATTRIBUTE = PopulateParameters.class.getName();
  private final Map<String, List<Object>> values;

  // Form fields and uploaded files (FileItem values); a multipart body is parsed once per request.
  public PopulateParameters(HttpServletRequest request) {
    Map<String, List<Object>> parsed = request == null ? null : (Map<String, List<Object>>) request.getAttribute(ATTRIBUTE);
    if (parsed == null) {
      parsed = new LinkedHashMap<String, List<Object>>();
      if (request != null) {
        for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
          parsed.put(e.getKey(), new ArrayList<Object>(Arrays.asList((Object[]) e.getValue())));
        }
        if (ServletFileUpload.isMultipartContent(request)) {
          try {
            for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) {
              List<Object> list = parsed.get(item.getFieldName());
              if (list == null) {
                parsed.put(item.getFieldName(), list = new ArrayList<Object>());
              }
              list.add(item.isFormField() ? item.getString("UTF-8") : item);
            }
          } catch (FileUploadException | java.io.UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Unreadable multipart request", e);
          }
        }
        request.setAttribute(ATTRIBUTE, parsed);
      }
    }
    values = parsed;
  }

  public boolean contains(String name) {
    return values.containsKey(name);
  }

  public Object get(String name) {
    List<Object> list = values.get(name);
    return list == null || list.isEmpty() ? null : list.get(0);
  }

  public List<Object> getAll(String name) {
    List<Object> list = values.get(name);
    return list == null ? new ArrayList<Object>() : list;
  }

  public Map<String, List<Object>> asMap() {
    return values;
  }
}
