package org.obvavik.berlioz.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class SafeStringsTest {

  @Test
  void forLogKeepsEachEventOnOneLine() {
    assertEquals("user bob\\u000aFAKE entry", SafeStrings.forLog("user bob\nFAKE entry", 40));
  }

  @Test
  void nullBecomesEmpty() {
    assertEquals("", SafeStrings.forLog(null, 10));
    assertEquals("", SafeStrings.pathForLog(null));
    assertEquals("", SafeStrings.urlForLog(null));
  }

  @Test
  void forLogEscapesControlCharactersAndUnicodeSeparators() {
    assertEquals("a\\u000db\\u0009c\\u007fd\\u0085e\\u2028f\\u2029g",
        SafeStrings.forLog("a\rb\tc\u007fd\u0085e\u2028f\u2029g", 20));
  }

  @Test
  void forLogCutsWithMarkerButNeverSplitsSurrogatePair() {
    assertEquals("abc", SafeStrings.forLog("abc", 3));
    assertEquals("abc...", SafeStrings.forLog("abcd", 3));
    assertEquals("ab...", SafeStrings.forLog("ab\uD83D\uDE00", 3));
  }

  @Test
  void pathForLogRedactsEveryParameterUpToNextSegment() {
    assertEquals("/a;[REDACTED]/b;[REDACTED]", SafeStrings.pathForLog("/a;jsessionid=x/b;v=1"));
    assertEquals("/a;[REDACTED]/b/c", SafeStrings.pathForLog("/a;s=1;t=2/b/c"));
    assertEquals("/plain/path", SafeStrings.pathForLog("/plain/path"));
  }

  @Test
  void pathForLogCapCountsRedactedText() {
    assertEquals("/a;[REDACTED]", SafeStrings.pathForLog("/a;" + "x".repeat(300)));
    assertEquals("/" + "x".repeat(SafeStrings.PATH_LOG_LIMIT - 1) + "...",
        SafeStrings.pathForLog("/" + "x".repeat(300)));
  }

  @Test
  void urlForLogRedactsUserInfoAndQueryValues() {
    assertEquals("https://[REDACTED]@host/x", SafeStrings.urlForLog("https://bob:p@ss@host/x"));
    assertEquals("/a?user=[REDACTED]&token=[REDACTED]&flag#top?k=v",
        SafeStrings.urlForLog("/a?user=bob&token=t&flag#top?k=v"));
    assertEquals("/x//y@z#a?b=c", SafeStrings.urlForLog("/x//y@z#a?b=c"));
  }

  @Test
  void urlForLogCapCountsRedactedForm() {
    assertEquals("/a?q=[REDACTED]", SafeStrings.urlForLog("/a?q=" + "x".repeat(600)));
    assertEquals(SafeStrings.URL_LOG_LIMIT + 3,
        SafeStrings.urlForLog("/" + "x".repeat(600)).length());
  }

  @Test
  void forDiagnosticCollapsesControlRunsAndTrims() {
    assertEquals("a b c", SafeStrings.forDiagnostic("\n a\r\n\tb\u0000c \n"));
  }

  @Test
  void forDiagnosticRedactsCredentialsInFreeText() {
    assertEquals("connect to jdbc:postgresql://[REDACTED]@db/app failed",
        SafeStrings.forDiagnostic("connect to jdbc:postgresql://bob:pw@db/app failed"));
    assertEquals("login failed: Password=[REDACTED], user=bob",
        SafeStrings.forDiagnostic("login failed: Password=hunter2, user=bob"));
    assertEquals("access_token: [REDACTED] def; API-KEY=[REDACTED]&db.pwd =[REDACTED]'",
        SafeStrings.forDiagnostic("access_token: abc def; API-KEY=k1&db.pwd =p'"));
    assertEquals("mail bob@host, see //docs/x", SafeStrings.forDiagnostic("mail bob@host, see //docs/x"));
  }

  @Test
  void forDiagnosticCutsAfterRedactionWithEllipsis() {
    assertEquals("secret=[REDACTED]", SafeStrings.forDiagnostic("secret=" + "s".repeat(600), 20));
    assertEquals("x".repeat(SafeStrings.DIAGNOSTIC_LIMIT) + "\u2026",
        SafeStrings.forDiagnostic("x".repeat(600)));
    assertEquals("a\u2026", SafeStrings.forDiagnostic("a\uD83D\uDE00", 2));
  }

  @Test
  void forHeaderReplacesLineBreaksAndKeepsCleanInstance() {
    assertEquals("a  b c", SafeStrings.forHeader("a\r\nb\nc"));
    String clean = "text/plain\tcharset";
    assertSame(clean, SafeStrings.forHeader(clean));
  }

}
