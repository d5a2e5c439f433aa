/*
 * Tests the fixpriv program against the database that db.properties describes. Before each test
 * the billingservice table is emptied and seeded with five rows, and codes() reads them back as
 * "code/region" pairs. One test runs fixpriv in-process with System.out captured. It expects P
 * codes in BC rows to become A codes, and the output to show the connection URL but not the
 * password. The other test runs fixpriv in a child JVM whose db.properties lacks a password, and
 * expects failure with no rows changed.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import java.sql.*;
import java.util.*;
import org.junit.*;

public class fixprivTest {

  Properties props = new Properties();
  Connection conn;

  @Before
  public void emptyTable() throws Exception {
    try (InputStream in = new FileInputStream("db.properties")) {
      props.load(in);
    }
    conn = DriverManager.getConnection(props.getProperty("db_uri") + "/" + props.getProperty("db_name"),
        props.getProperty("db_username"), props.getProperty("db_password"));
    // Clearing the table first means the seeded rows are the only input fixpriv sees.
    conn.createStatement().executeUpdate("delete from billingservice");
    PreparedStatement st = conn.prepareStatement("insert into billingservice (service_code, region) values (?, ?)");
    String[][] rows = {{"P100", "BC"}, {"P200", "BC"}, {"P300", "ON"}, {"00100", "BC"}, {"A400", "BC"}};
    for (String[] row : rows) {
      st.setString(1, row[0]);
      st.setString(2, row[1]);
      st.executeUpdate();
    }
  }

  @After
  public void close() throws Exception {
    conn.close();
  }

  String codes() throws Exception {
    // Ordering by billingservice_no gives the assertions a fixed row order to compare against.
    ResultSet rs = conn.createStatement().executeQuery("select service_code, region from billingservice order by billingservice_no");
    StringBuilder sb = new StringBuilder();
    while (rs.next()) sb.append(rs.getString(1)).append('/').append(rs.getString(2)).append(' ');
    return sb.toString().trim();
  }

  @Test
  public void turnsBcPCodesIntoACodes() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      fixpriv.main(new String[0]);
    } finally {
      // Restoring in finally keeps a failing run from leaving System.out redirected for later
      // tests.
      System.setOut(out);
    }
    assertEquals("A100/BC A200/BC P300/ON 00100/BC A400/BC", codes());
    assertTrue(printed.toString(), printed.toString().contains("jdbc:mysql://localhost:3306/billing?user=billing"));
    assertFalse(printed.toString().contains(props.getProperty("db_password")));
  }

  @Test
  public void missingPasswordFailsAndChangesNothing() throws Exception {
    Path dir = Files.createTempDirectory("fixpriv");
    // props already holds the full settings loaded in @Before, so the stored copy differs only by
    // the missing password.
    props.remove("db_password");
    try (OutputStream o = new FileOutputStream(dir.resolve("db.properties").toFile())) {
      props.store(o, null);
    }
    // The child JVM runs in the temp directory, so it reads the stripped file, while conn still
    // uses the full settings.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), "fixpriv")
        .directory(dir.toFile()).inheritIO().start();
    assertNotEquals(0, p.waitFor());
    assertEquals("P100/BC P200/BC P300/ON 00100/BC A400/BC", codes());
  }
}
