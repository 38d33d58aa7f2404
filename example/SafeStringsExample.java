import org.obvavik.berlioz.util.SafeStrings;

/** Prints what each binding of {@link SafeStrings} makes of every value given on the command line. */
public class SafeStringsExample {

  public static void main(String[] args) {
    for (String value : args) {
      System.out.println("forLog(value, 40): " + SafeStrings.forLog(value, 40));
      System.out.println("pathForLog:        " + SafeStrings.pathForLog(value));
      System.out.println("urlForLog:         " + SafeStrings.urlForLog(value));
      System.out.println("forDiagnostic:     " + SafeStrings.forDiagnostic(value));
      System.out.println("forHeader:         " + SafeStrings.forHeader(value));
    }
  }

}
