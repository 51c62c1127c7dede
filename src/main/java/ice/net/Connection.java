/*
 * Body source that a stream asks for more data and then closes.
 */
package ice.net;

import java.io.IOException;

interface Connection {
  boolean moreData() throws IOException;

  void close() throws IOException;
}
