package org.obvavik.berlioz.util;

import java.util.regex.Pattern;

/**
 * Redaction of credentials in URIs and free text headed for a log line or an exception message.
 *
 * <p>Only the secret part is replaced, by {@code [REDACTED]} as in
 * {@link SafeStrings#pathForLog(String)}; the rest stays as it was so the line still tells what
 * happened.
 */
public final class Redaction {

  private static final String MARKER = "[REDACTED]";

  /**
   * The user-info of a URI authority, after a scheme's colon or at the start of a word: in
   * "jdbc:postgresql://bob:pw@db/app" it is "bob:pw", up to the last "@" before the path.
   */
  private static final Pattern USER_INFO = Pattern.compile("(^|[:\\s])//[^/?#\\s]*@");

  /** A query parameter with a value; a parameter with no {@code =} does not match. */
  private static final Pattern QUERY_VALUE = Pattern.compile("([?&][^=&]*=)[^&]+");

  /** A key naming a secret, its {@code =} or {@code :}, and the value up to a separator. */
  private static final Pattern SECRET_VALUE = Pattern.compile("(?i)([\\w.-]*"
      + "(?:password|passwd|pwd|secret|token|api[_-]?key)[\\w.-]*\\s*[=:]\\s*)[^\\s&;,'\"]+");

  private Redaction() {
    // static utility
  }

  /**
   * Redact the user-info of a URI's authority and the value of every query parameter.
   *
   * <p>The fragment and everything else stay unchanged, so a URI with neither comes back equal.
   *
   * @param uri the raw URI or URI reference
   * @return the redacted URI
   */
  public static String redactUriPattern(String uri) {
    // "https://bob:pw@host/x" becomes "https://[REDACTED]@host/x".
    String redacted = USER_INFO.matcher(uri).replaceFirst("$1//" + MARKER + "@");
    int fragment = redacted.indexOf('#');
    int end = fragment < 0 ? redacted.length() : fragment;
    int query = redacted.indexOf('?');
    if (query < 0 || query > end)
      return redacted;
    // In "/a?user=bob&flag#top" the query is "?user=bob&flag": "user=bob" becomes
    // "user=[REDACTED]", "flag" has no value and stays, and "#top" is copied unchanged.
    return redacted.substring(0, query)
        + QUERY_VALUE.matcher(redacted.substring(query, end)).replaceAll("$1" + MARKER)
        + redacted.substring(end);
  }

  /**
   * Redact credentials within free text such as a connection error.
   *
   * <p>The user-info of any URI in the text is replaced, and so is the value after any key that
   * contains {@code password}, {@code passwd}, {@code pwd}, {@code secret}, {@code token} or
   * {@code api_key} (any case, also {@code apikey} and {@code api-key}), followed by {@code =} or
   * {@code :}. The value runs to the next white space, {@code &}, {@code ;}, {@code ,} or quote.
   *
   * @param text the raw text
   * @return the redacted text
   */
  public static String redactValue(String text) {
    String redacted = USER_INFO.matcher(text).replaceAll("$1//" + MARKER + "@");
    // "access_token: abc def" becomes "access_token: [REDACTED] def".
    return SECRET_VALUE.matcher(redacted).replaceAll("$1" + MARKER);
  }

}
