package ice.net;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable record of one stored response. headerKeys and headers are parallel arrays of equal
 * length.
 */
class CachedObject implements java.io.Serializable {
  long skew = -1;
  String url;
  byte[] data;
  String[] headerKeys;
  String[] headers;
  long lastModified;
  long lastAccessed;
  long recieved;
  long expires;
  long maxAge;

  /**
   * Returns the value of the first header whose name matches ignoring case, or null.
   */
  String getHeader(String header) {
    int i;
    for(i=0;i<headers.length;i++) {
      if (headerKeys[i].equalsIgnoreCase(header)) {
        return headers[i];
      }
    }
    return null;
  }

  String getURL() {
    return url;
  }

  void setLastModified(long lmod) {
    lastModified = lmod;
  }

  void setRecieved(long recieved) {
    this.recieved = recieved;
  }

  // True while the entry's freshness lifetime exceeds its current age
  boolean isFresh() {
    long freshness = 0;
    boolean found = false;

    if (maxAge != -1L) {
      found = true;
      freshness = maxAge;
    }
    else if (getHeader("Expires") != null &&
             getHeader("Date") != null) {
      found = true;
      freshness = getDateHeader("Expires") - getDateHeader("Date");
    }

    if (found) {
      if (freshness > getCurrentAge()) {
        return true;
      }
      else {
        return false;
      }
    }
    else {
      // Heuristic: fresh for a tenth of the time since last modification
      if (getHeader("Last-Modified") != null) {
        long timeSinceModification =
          recieved - getDateHeader("Last-Modified");

        if (getCurrentAge() < timeSinceModification/10) {
          return true;
        }
        else {
          return false;
        }
      }
      else {
        return false;
      }
    }
  }

  /**
   * Age in ms: the larger of transit delay and the Age header's seconds, plus a fixed 4000, plus
   * the time since receipt. For example, 1000 ms transit and a check 5000 ms after receipt give
   * 10000.
   */
  private long getCurrentAge() {
    long correctedInitialAgeValue = 0;
    long secondsTakenToArrive = recieved - getDateHeader("Date");
    if (secondsTakenToArrive < 0) secondsTakenToArrive = 0;
    long ageValue = 0;
    try { ageValue = Long.parseLong(getHeader("Age").trim()) * 1000; } catch (Exception e) {}
    correctedInitialAgeValue = Math.max(
    Math.max(0,secondsTakenToArrive),
    ageValue) + 4000 + (System.currentTimeMillis()-recieved);
    return correctedInitialAgeValue;

  }

  /**
   * Adds skew to shift the server time to the local clock. A missing or unparseable header gives
   * 0.
   */
  private long getDateHeader(String header) {
    String hold = getHeader(header);
    if (hold != null) {
      java.util.Date dueDate = Util.parseDate(hold);
      if (dueDate != null) {
        return dueDate.getTime() + skew;
      }
      else {
        return 0;
      }
    }
    return 0;
  }
}
