/*
 * Writes REST API documentation under target/gendoc for the endpoints that RestMethodCollector
 * finds from a start class: a full HTML page, a summary HTML table, or DITA output in one file or
 * one file per method. Each generator first stores the key filter and path parameters in
 * RestMethod's static fields, then builds the collector and renders each method in the collector's
 * sorted order. These static fields stay set after a call returns. Documented and DITA output is
 * checked with checkXML, and the first failure aborts generation with the method's path and verb.
 */
package com.ibm.ralsalor.rest.doc;

import java.io.File;
import java.io.PrintWriter;

public class RESTDocBaseTest {

  public void generateDocHTML(Class<?> startClass, final String htmlFile, String[][] pathParameters, final RestServiceClassFilter classFilter, final XMLKeyFilter xmlKeyFilter) throws Exception {
    // Set before the collector is built or any method is rendered, so every RestMethod produced in
    // this call sees the same filter and parameters.
    RestMethod.xmlKeyFilter = xmlKeyFilter;
    RestMethod.pathParameters = pathParameters;
    RestMethodCollector collector = new RestMethodCollector(startClass, classFilter);

    // mkdir creates only the last directory, so target must already exist; otherwise opening the
    // writer fails with FileNotFoundException.
    File f = new File("target/gendoc");
    if (!f.exists()) f.mkdir();

    PrintWriter writer = null;
    writer = new PrintWriter("target/gendoc/" + htmlFile, "UTF-8");
    try {
      writer.println("<HTML>");
      writer.println("<body>");

      for (RestMethod m : collector.getMethods()) {
        String s = m.toDocumentedHTML("h2", "h3");
        // A non-null result is an error message; it aborts the run, and the finally block closes
        // the partly written file.
        String err = m.checkXML(s);
        if (err != null) {
          throw new RuntimeException(m.getPath() + "(" + m.getVerb() + ") : " + err);
        }
        writer.print(s);
      }
      writer.println("</body>");
      writer.println("</HTML>");
    } finally {
      writer.close();
    }
  }

  public void generateSummaryHTML(Class<?> startClass, final String htmlFile, String[][] pathParameters, final RestServiceClassFilter classFilter, final XMLKeyFilter xmlKeyFilter) throws Exception {
    RestMethod.xmlKeyFilter = xmlKeyFilter;
    RestMethod.pathParameters = pathParameters;
    RestMethodCollector collector = new RestMethodCollector(startClass, classFilter);

    File f = new File("target/gendoc");
    if (!f.exists()) f.mkdir();

    PrintWriter writer = null;
    writer = new PrintWriter("target/gendoc/" + htmlFile, "UTF-8");
    try {
      writer.println("<HTML>");
      writer.println("<body>");

      // The header opens the table and writes seven column headings; tableEnd closes the table
      // after the rows.
      tableHeader(writer);

      for (RestMethod m : collector.getMethods()) {
        String s = m.toHTMLShortTableRow("    ");
        writer.print(s);
      }
      tableEnd(writer);
      writer.println("</body>");
      writer.println("</HTML>");
    } finally {
      writer.close();
    }
  }

  public void generateDocDita(final Class<?> startClass, final String ditaFile, String[][] pathParameters, final RestServiceClassFilter classFilter, final XMLKeyFilter xmlKeyFilter) throws Exception {
    RestMethod.xmlKeyFilter = xmlKeyFilter;
    RestMethod.pathParameters = pathParameters;
    RestMethodCollector collector = new RestMethodCollector(startClass, classFilter);

    File f = new File("target/gendoc");
    if (!f.exists()) f.mkdir();

    // A null file name switches to one file per method, each named by getDitaFileName.
    boolean splitFiles = ditaFile == null;

    PrintWriter writer = null;
    if (splitFiles) {
      int counter = 0;
      for (RestMethod m : collector.getMethods()) {
        String s = m.toDocumentedDita();
        String err = m.checkXML(s);
        if (err != null) {
          // Only split mode prints the failing DITA text to stderr before throwing.
          System.err.println(s);
          throw new RuntimeException(m.getPath() + "(" + m.getVerb() + ") : " + err);
        }

        // Methods that render nothing, null or empty, produce no file.
        if (s != null && s.length() > 0) {
          counter++;
          int maxlen = 100;
          String cs = "";
          while (maxlen > 1) {
            if (counter < maxlen) cs += "0";
            maxlen = maxlen / 10;
          }
          cs += counter;

          // Every split file gets its own XML declaration, DOCTYPE and trailing processing
          // instructions, so each stands alone.
          writer = new PrintWriter("target/gendoc/" + m.getDitaFileName(), "UTF-8");
          try {
            writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writer.println("<!DOCTYPE reference PUBLIC \"-//IBM//DTD DITA IBM Reference//EN\"\n \"ibm-reference.dtd\">");
            writer.print(s);
            writer.println("<?Pub Caret -2?>");
            writer.println("<?Pub *0000006057?>");
          } finally {
            writer.close();
          }
        }
      }
    } else {
      writer = new PrintWriter("target/gendoc/" + ditaFile, "UTF-8");
      try {
        writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        writer.println("<!DOCTYPE reference PUBLIC \"-//IBM//DTD DITA IBM Reference//EN\"\n \"ibm-reference.dtd\">");
        // Single-file mode writes "<?Pub Inc?>" after the DOCTYPE and then concatenates every
        // method's DITA text without skipping empty ones.
        writer.println("<?Pub Inc?>");

        for (RestMethod m : collector.getMethods()) {
          String s = m.toDocumentedDita();
          String err = m.checkXML(s);
          if (err != null) {
            throw new RuntimeException(m.getPath() + "(" + m.getVerb() + ") : " + err);
          }
          writer.print(s);
        }
        writer.println("<?Pub Caret -2?>");
        writer.println("<?Pub *0000006057?>");
      } finally {
        writer.close();
      }

    }
  }

  /**
   * Column order is Path, Verb, Consumes, Produces, Documented, Class, Method.
   */
  private void tableHeader(PrintWriter writer) {
    writer.println("  <table cellpadding=\"0\" cellspacing=\"0\" border=\"2\">");
    writer.println("   <tbody>");
    writer.println("    <tr>");
    writer.println("      <th>Path</th>");
    writer.println("      <th>Verb</th>");
    writer.println("      <th>Consumes</th>");
    writer.println("      <th>Produces</th>");
    writer.println("      <th>Documented</th>");
    writer.println("      <th>Class</th>");
    writer.println("      <th>Method</th>");
    writer.println("    </tr>");
  }

  private void tableEnd(PrintWriter writer) {
    writer.println("   </tbody>");
    writer.println("  </table>");
  }
}
