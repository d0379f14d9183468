/*
 * Holds the span of one command and its optional error text, and writes a list of these to a byte
 * stream and reads it back. The format is a count, then for each entry its start, end, an error
 * flag and, only when the flag is set, the error text in modified UTF-8. deserialize reads the
 * fields in the same order serialize writes them, so the two must change together.
 */
package jetbrains.charisma.teamcity.persistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * What became of one command found in a change's comment: where it stands in the stored comment
 * (start, end) and, when it failed, why. A change keeps the list of them as a blob.
 */
public class CommandExecutionInfo {
  private final int start;
  private final int end;
  private String errorText;

  public CommandExecutionInfo(int start, int end) {
    this.start = start;
    this.end = end;
  }

  public int getStart() {
    return start;
  }

  public int getEnd() {
    return end;
  }

  public void setErrorText(String errorText) {
    this.errorText = errorText;
  }

  public String getErrorText() {
    return errorText;
  }

  /**
   * An entry counts as an error exactly when its error text is non-null.
   */
  public boolean getIsError() {
    return errorText != null;
  }

  public static InputStream serialize(List<CommandExecutionInfo> infos) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(infos.size());
    for (CommandExecutionInfo info : infos) {
      out.writeInt(info.start);
      out.writeInt(info.end);
      out.writeBoolean(info.getIsError());
      if (info.getIsError()) {
        // writeUTF throws UTFDataFormatException when the encoded text exceeds 65535 bytes.
        out.writeUTF(info.errorText);
      }
    }
    out.flush();
    // The whole list is buffered in memory and returned as a new stream positioned at its first
    // byte.
    return new ByteArrayInputStream(bytes.toByteArray());
  }

  public static Iterable<CommandExecutionInfo> deserialize(InputStream stream) throws IOException {
    DataInputStream in = new DataInputStream(stream);
    // The count read first sizes the list and bounds the loop; a stream shorter than it promises
    // ends in EOFException.
    int count = in.readInt();
    List<CommandExecutionInfo> infos = new ArrayList<CommandExecutionInfo>(count);
    for (int i = 0; i < count; i++) {
      CommandExecutionInfo info = new CommandExecutionInfo(in.readInt(), in.readInt());
      if (in.readBoolean()) {
        info.setErrorText(in.readUTF());
      }
      infos.add(info);
    }
    return infos;
  }
}
