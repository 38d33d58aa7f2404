package org.obvavik.berlioz.util;

import org.jspecify.annotations.Nullable;

/**
 * Encoding for attacker-influenceable values before they reach a log line, exception message
 * or {@code Throwable} detail string.
 *
 * <p>Diagnostic text is often built from request and configuration data: URL paths, headers,
 * arguments, connection error details. Left raw, those values can forge whole log lines, flood the
 * logs, or -- where the message surfaces to a client -- reflect content into a response.
 *
 * <p><b>Decide by destination, not by character.</b> A value belongs in exactly one output and
 * each output has its own rules:
 *
 * <ul>
 *   <li><b>A log line:</b> {@link #forLog(String, int)}, {@link #pathForLog(String)} or
 *       {@link #urlForLog(String)}.</li>
 *   <li><b>An exception message:</b> {@link #forDiagnostic(String, int)} or {@link #forLog(String, int)}
 *       whichever suits &mdash; the wrapping exception is responsible for not exposing it to
 *       clients.</li>
 *   <li><b>An HTTP header:</b> {@link #forHeader(String)}.</li>
 *   <li><b>A browser page:</b> contextual HTML/JavaScript output encoding at the point of rendering,
 *       not here.</li>
 * </ul>
 *
 * <p>Everything here is free of side effects. The caps keep a crafted value from dominating a
 * line; truncated output is visibly marked so operators know it was cut.
 */
public final class SafeStrings {

  /** Cap for file system paths rendered into a log line. */
  public static final int PATH_LOG_LIMIT = 256;

  /** Cap for URLs rendered into a log line. */
  public static final int URL_LOG_LIMIT = 512;

  /** Cap for values folded into exception messages and diagnostic strings. */
  public static final int DIAGNOSTIC_LIMIT = 512;

  private SafeStrings() {
    // static utility
  }

  // Log lines

  /**
   * Make a value safe to place in a log line.
   *
   * <p>Line breaks and control characters are rendered as literal escapes so one event stays on one
   * line; the result is truncated to {@code max} characters with a visible marker.
   *
   * @param value the raw value, may be {@code null}
   * @param max   maximum number of leading characters to keep
   * @return an equal string when safe and short enough, otherwise an escaped and/or truncated copy;
   *         the empty string when {@code value} is {@code null}
   */
  public static String forLog(@Nullable String value, int max) {
    if (value == null)
      return "";
    // Number of source characters to walk, at most max and one fewer when the cut would split a
    // surrogate pair.
    int length = cutIndex(value, max);
    // The capacity is only a starting size; each escaped character expands to six, so the builder
    // may grow.
    StringBuilder out = new StringBuilder(length + 8);
    for (int i = 0; i < length; i++) {
      char c = value.charAt(i);
      if (isLineBreaking(c)) {
        out.append(String.format("\\u%04x", (int) c));
      } else {
        out.append(c);
      }
    }
    // The marker depends on the original length against max, not on how many characters were kept,
    // so a surrogate-adjusted cut still shows "...".
    if (value.length() > max) {
      out.append("...");
    }
    return out.toString();
  }

  /**
   * Make a path safe for a log line, redacting the value of any {@code ;param} path parameter,
   * then escaping and capping it.
   *
   * @param path the raw path, may be {@code null}
   * @return the sanitised path; the empty string when {@code path} is {@code null}
   */
  public static String pathForLog(@Nullable String path) {
    if (path == null)
      return "";
    // Redacting before forLog means the 256-character cap and the escaping apply to the already
    // redacted text.
    return forLog(redactPathParameters(path), PATH_LOG_LIMIT);
  }

  /**
   * Make a URL safe for a log line: redact it with {@link Redaction#redactUriPattern(String)},
   * then escape and cap it.
   *
   * @param url the raw URL, may be {@code null}
   * @return the sanitised URL; the empty string when {@code url} is {@code null}
   */
  public static String urlForLog(@Nullable String url) {
    if (url == null)
      return "";
    // As with paths, redaction runs first, so the URL cap counts the redacted form.
    return forLog(Redaction.redactUriPattern(url), URL_LOG_LIMIT);
  }

  // Diagnostics

  /**
   * Make an attacker-influenceable value safe to fold into an exception message, a
   * {@link Throwable}'s detail string or a diagnostic string.
   *
   * <p>Control characters &mdash; including the line breaks that forge log entries &mdash;
   * collapse to spaces, the result is trimmed and then redacted with
   * {@link Redaction#redactValue(String)}. The result is truncated to {@code max} characters with a
   * visible marker.
   *
   * @param text the raw value
   * @param max  maximum number of leading characters to keep before the marker
   * @return the sanitised text
   */
  public static String forDiagnostic(String text, int max) {
    // Each run of control characters becomes one space, so "a\r\n\tb" becomes "a b"; trimming then
    // drops any spaces left at either end.
    String safe = Redaction.redactValue(text.replaceAll("\\p{Cntrl}+", " ").trim());
    // The length test comes after redaction. With max 512 and a 600-character result, 512
    // characters are kept (511 if the 512th is a high surrogate), followed by the single character
    // U+2026.
    return safe.length() > max ? safe.substring(0, cutIndex(safe, max)) + "\u2026" : safe;
  }

  /**
   * {@link #forDiagnostic(String, int)} with the default {@value #DIAGNOSTIC_LIMIT}-character cap.
   *
   * @param text the raw value
   * @return the sanitised text
   */
  public static String forDiagnostic(String text) {
    return forDiagnostic(text, DIAGNOSTIC_LIMIT);
  }

  // Further bindings

  /**
   * Strip HTTP line breaks from a value headed for an HTTP header (Response Splitting).
   *
   * @param value the raw header value
   *
   * @return the value with {@code CR} and {@code LF} replaced by spaces, or unchanged when there
   *         were none
   */
  public static String forHeader(String value) {
    // Returns the same instance when there is nothing to replace.
    if (value.indexOf('\r') < 0 && value.indexOf('\n') < 0)
      return value;
    return value.replace('\r', ' ').replace('\n', ' ');
  }

  // Internal

  /** Index up to which at most {@code max} characters are kept, never splitting a surrogate pair. */
  private static int cutIndex(String value, int max) {
    if (value.length() <= max)
      return value.length();
    // For "ab" followed by a two-char emoji and max 3, index 2 holds a high surrogate, so 2 is
    // returned and "ab" is kept; max 0 returns 0 without reading a character.
    return max > 0 && Character.isHighSurrogate(value.charAt(max - 1)) ? max - 1 : max;
  }

  /**
   * Replace the value of every {@code ;param} segment of a URI path with a redaction marker,
   * leaving the segment boundaries intact.
   */
  private static String redactPathParameters(String path) {
    int first = path.indexOf(';');
    if (first < 0)
      return path;
    StringBuilder out = new StringBuilder(path.length());
    int from = 0;
    // Tracing "/a;jsessionid=x/b;v=1": ";" at 2 emits "/a;[REDACTED]", the slash at 15 becomes the
    // new start, ";" at 17 emits "/b;[REDACTED]", and no later slash ends the scan.
    for (int semicolon = first; semicolon >= 0; semicolon = path.indexOf(';', from)) {
      out.append(path, from, semicolon + 1).append("[REDACTED]");
      // a parameter value runs to the next segment, not to the end of the path
      int slash = path.indexOf('/', semicolon);
      if (slash < 0)
        return out.toString();
      from = slash;
    }
    // Reached when the last segment has no parameter; the text from the last slash is copied
    // unchanged.
    return out.append(path, from, path.length()).toString();
  }

  /** ISO control characters and the Unicode line/paragraph separators. */
  private static boolean isLineBreaking(char c) {
    // Covers 0x00–0x1F and 0x7F–0x9F, plus the Unicode line and paragraph separators.
    return Character.isISOControl(c) || c == '\u2028' || c == '\u2029';
  }

}
