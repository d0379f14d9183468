// Stand-in for the maker's REST runtime writing resources' lists of strings (not published): XML <list><string>…</string></list>, JSON ["…"].
package jetbrains.mps.webr.rpc.rest.runtime;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import org.apache.commons.lang.StringEscapeUtils;
import org.codehaus.jackson.map.ObjectMapper;

@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
public class StringListMessageBodyWriter implements MessageBodyWriter<Collection<String>> {
  public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return Collection.class.isAssignableFrom(type) && genericType instanceof ParameterizedType && ((ParameterizedType) genericType).getActualTypeArguments()[0] == String.class;
  }

  public long getSize(Collection<String> strings, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return -1;
  }

  public void writeTo(Collection<String> strings, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> headers, OutputStream out) throws IOException {
    Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    if (mediaType.isCompatible(MediaType.APPLICATION_JSON_TYPE)) {
      new ObjectMapper().writeValue(writer, strings);
      return;
    }
    writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><list>");
    for (String s : strings) {
      writer.write("<string>" + StringEscapeUtils.escapeXml(s) + "</string>");
    }
    writer.write("</list>");
    writer.flush();
  }
}
