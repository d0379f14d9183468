// Stand-in for the web framework's access to uploaded files (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.requestProcessor;

import java.util.ArrayList;
import java.util.List;
import org.apache.commons.fileupload.FileItem;
import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.PopulateParameters;

public class FileUploadRequestProcessor {
  public static Iterable<Object> getFileItems() {
    List<Object> items = new ArrayList<Object>();
    for (List<Object> values : new PopulateParameters(BaseApplication.getRequest()).asMap().values()) {
      for (Object value : values) {
        if (value instanceof FileItem) {
          items.add(value);
        }
      }
    }
    return items;
  }
}
