package it.fenletec.walk_by.bluetooth.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import me.aflak.bluetooth.reader.SocketReader;

/**
 * Socket reader for the Bluetooth library: hands on the bytes up to each delimiter (not included).
 */
public class DelimiterReader extends SocketReader {
  private static final int DELIMITER = '\n';

  public DelimiterReader(InputStream inputStream) {
    super(inputStream);
  }

  @Override
  public byte[] read() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int b;
    // Reads one byte at a time so nothing past the delimiter is consumed; the next read starts
    // right after it.
    while ((b = inputStream.read()) != -1 && b != DELIMITER) {
      out.write(b);
    }
    // At end of stream, pending bytes come back as a last frame and only an empty end throws. Two
    // delimiters in a row give an empty frame.
    if (b == -1 && out.size() == 0) {
      throw new IOException("Stream closed");
    }
    return out.toByteArray();
  }
}
