/*
 * Runs a database maintenance script on the Jython runtime: it reads connection settings from a
 * properties file, connects through JDBC, selects every billing service in region BC whose code
 * starts with P, and rewrites each code so its first character becomes A. main and moduleDictInit
 * both hand the script to the runtime, and _PyInner supplies its body. getMain builds the shared
 * static constants on first use, and main$0 reads them, so they must exist before the body runs.
 */
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyFrame;
import org.python.core.PyFunctionTable;
import org.python.core.PyObject;
import org.python.core.PyRunnable;
import org.python.core.PyString;
import org.python.core.imp;

public class fixpriv {

  public static void main(String[] args) throws Exception {
    // The script name goes in slot 0 ahead of the caller's arguments, so args ["x"] becomes
    // ["fixpriv", "x"].
    String[] newargs = new String[args.length+1];
    newargs[0] = "fixpriv";
    System.arraycopy(args, 0, newargs, 1, args.length);
    // The inner class is looked up only on the first call and then cached in pyInnerClass.
    Py.runMain(pyInnerClass==null?(pyInnerClass=classForName("fixpriv$_PyInner")):pyInnerClass, newargs, packages, mainProperties, "", new String[]{"fixpriv"});
  }

  /**
   * Turns the checked ClassNotFoundException into an Error, so this method can be called inside
   * the expression in main.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public static void moduleDictInit(PyObject dict) {
    dict.__setitem__("__name__", new PyString("fixpriv"));
    // The same dict serves as both globals and locals, after __name__ has been set so the script
    // sees its module name.
    Py.runCode(new _PyInner().getMain(), dict, dict);
  }


  static String[] mainProperties = {
    "python.modules.builtin", "exceptions:org.python.core.exceptions"
  };
  static String[] proxyProperties = {
    "python.modules.builtin", "exceptions:org.python.core.exceptions",
    "python.options.showJavaExceptions", "true"
  };
  /**
   * Entries alternate: a package name, then either a comma-separated list of its class names or
   * null. The whole array is passed to Py.runMain.
   */
  static String[] packages = {
    "java.sql", "ResultSetMetaData,DatabaseMetaData,CallableStatement,Connection,SQLPermission,Blob,DataTruncation,Clob,Array,ResultSet,Types,Timestamp,Savepoint,DriverManager,ParameterMetaData,PreparedStatement,Ref,BatchUpdateException,SQLWarning,SQLException,Date,SQLData,Time,Driver,Struct,SQLInput,Statement,SQLOutput,DriverPropertyInfo", "java.lang", "InstantiationError,Comparable,Float,Long,AssertionError,Package,Throwable,NumberFormatException,Runtime,StringBuffer,Void,CloneNotSupportedException,Double,InterruptedException,UnsatisfiedLinkError,ArrayStoreException,IllegalStateException,ThreadLocal,InstantiationException,ArithmeticException,ArrayIndexOutOfBoundsException,RuntimeException,IndexOutOfBoundsException,NullPointerException,IllegalArgumentException,Character,IllegalAccessError,Cloneable,NoClassDefFoundError,NoSuchFieldException,Integer,ClassCircularityError,NegativeArraySizeException,IllegalMonitorStateException,ClassLoader,IllegalAccessException,CharSequence,ThreadGroup,String,Number,System,LinkageError,UnsupportedClassVersionError,VirtualMachineError,InternalError,InheritableThreadLocal,Process,Error,StringIndexOutOfBoundsException,Math,AbstractMethodError,UnsupportedOperationException,NoSuchFieldError,VerifyError,ExceptionInInitializerError,NoSuchMethodException,Class,IncompatibleClassChangeError,StrictMath,Short,Runnable,RuntimePermission,ClassCastException,OutOfMemoryError,Compiler,Byte,ThreadDeath,UnknownError,IllegalThreadStateException,ClassFormatError,StackOverflowError,StackTraceElement,Boolean,SecurityException,Object,Exception,ClassNotFoundException,SecurityManager,Thread,NoSuchMethodError", "java.io", "FilterReader,ByteArrayOutputStream,ObjectOutput,UnsupportedEncodingException,InterruptedIOException,CharArrayWriter,Reader,NotActiveException,DataInputStream,FilenameFilter,ObjectInput,Writer,OutputStreamWriter,NotSerializableException,FileReader,LineNumberReader,DataOutput,BufferedOutputStream,InvalidObjectException,BufferedWriter,OutputStream,ObjectStreamConstants,FilterInputStream,ObjectStreamException,FileInputStream,WriteAbortedException,ObjectInputStream,FileFilter,PushbackReader,BufferedReader,PrintStream,EOFException,StreamTokenizer,StringBufferInputStream,OptionalDataException,PipedReader,ObjectInputValidation,PrintWriter,InvalidClassException,ByteArrayInputStream,FileOutputStream,StringWriter,UTFDataFormatException,StringReader,BufferedInputStream,StreamCorruptedException,LineNumberInputStream,FileDescriptor,SyncFailedException,ObjectStreamClass,PipedOutputStream,FilePermission,CharArrayReader,File,FilterOutputStream,FileWriter,InputStream,Externalizable,PushbackInputStream,ObjectOutputStream,InputStreamReader,FileNotFoundException,IOException,DataInput,SequenceInputStream,RandomAccessFile,PipedInputStream,FilterWriter,CharConversionException,ObjectStreamField,Serializable,DataOutputStream,SerializablePermission,PipedWriter", "java.util.regex", null, "java.util.zip", null, "java.util", "NoSuchElementException,Set,ListResourceBundle,Timer,PropertyPermission,Enumeration,TimeZone,SortedSet,MissingResourceException,ConcurrentModificationException,EventListenerProxy,AbstractSequentialList,GregorianCalendar,Comparator,TreeMap,TooManyListenersException,StringTokenizer,Hashtable,AbstractMap,Collection,Iterator,EmptyStackException,SortedMap,LinkedList,List,Stack,SimpleTimeZone,TimerTask,TreeSet,Locale,ResourceBundle,Collections,IdentityHashMap,WeakHashMap,LinkedHashMap,AbstractList,ArrayList,Vector,Currency,Dictionary,Properties,BitSet,EventListener,Map,EventObject,AbstractSet,Observable,HashSet,HashMap,AbstractCollection,ListIterator,RandomAccess,Calendar,Date,PropertyResourceBundle,LinkedHashSet,Random,Arrays,Observer", "java.util.logging", null, "java.util.prefs", null, "java.util.jar", null, "java.lang.reflect", null, "java.lang.ref", null
  };
  static Class pyInnerClass;

  public static class _PyInner extends PyFunctionTable implements PyRunnable {

    /**
     * Lazy: the first call fills every constant and mainCode, and later calls reuse them.
     */
    public PyCode getMain() {
      if (mainCode == null) initConstants();
      return mainCode;
    }

    /**
     * Index 0 is the function index that initConstants gives mainCode, so running mainCode lands
     * in main$0. Any other index yields null.
     */
    public PyObject call_function(int index, PyFrame frame) {
      switch (index){
        case 0:
          return main$0(frame);
        default:
          return null;
      }
    }

    /**
     * Every name used below is stored in the frame, so each step reads its inputs back with
     * getname.
     */
    private static PyObject main$0(PyFrame frame) {
      frame.setglobal("__file__", scriptPath);

      // importAll binds the package's classes as frame names, which lets getname("DriverManager"),
      // getname("Properties") and the rest resolve.
      imp.importAll("java.sql", frame);
      // Import other Java classes
      imp.importAll("java.lang", frame);
      imp.importAll("java.util", frame);
      imp.importAll("java.io", frame);

      // Read DB Info from properties file
      frame.setlocal("props", frame.getname("Properties").__call__());
      // The path is relative, so it is resolved against the process's working directory.
      frame.setlocal("finstream", frame.getname("FileInputStream").__call__(propertiesFileName));
      frame.getname("props").invoke("load", frame.getname("finstream"));
      frame.getname("finstream").invoke("close");
      frame.setlocal("db_name", frame.getname("props").invoke("getProperty", dbNameKey));
      frame.setlocal("db_username", frame.getname("props").invoke("getProperty", dbUsernameKey));
      frame.setlocal("db_password", frame.getname("props").invoke("getProperty", dbPasswordKey));
      frame.setlocal("db_driver", frame.getname("props").invoke("getProperty", dbDriverKey));
      frame.setlocal("db_uri", frame.getname("props").invoke("getProperty", dbUriKey));
      // Loading the driver class by name lets DriverManager find a driver for the URI.
      frame.getname("Class").__getattr__("forName").__call__(frame.getname("db_driver"));

      // With uri U, name N, user X and password Y this gives "U/N?user=X&password=Y".
      frame.setlocal ("conStr", frame.getname("db_uri")._add(slash)._add(frame.getname("db_name"))._add(userParam)._add(frame.getname("db_username"))._add(passwordParam)._add(frame.getname("db_password")));
      // Print the connection string without the password
      Py.println(frame.getname("db_uri")._add(slash)._add(frame.getname("db_name"))._add(userParam)._add(frame.getname("db_username")));

      // Establish Connection
      frame.setlocal("conn", frame.getname("DriverManager").__getattr__("getConnection").__call__(frame.getname("conStr")));

      frame.setlocal("qry", selectQuery);
      Py.println(frame.getname("qry"));
      frame.setlocal("rs", frame.getname("conn").invoke("createStatement").invoke("executeQuery", frame.getname("qry")));
      // next() returns a Java boolean wrapped as a Python object; __nonzero__ turns it back into a
      // loop condition.
      while (frame.getname("rs").invoke("next").__nonzero__()) {
        // JDBC columns are 1-based: column 1 is the primary key and column 2 is the current code.
        frame.setlocal("pk", frame.getname("rs").invoke("getString", one));
        frame.setlocal("code", frame.getname("rs").invoke("getString", two));
        // code[1:] with "A" put in front, so "P123" becomes "A123". The query's LIKE 'P%'
        // guarantees the code has at least one character.
        frame.setlocal("newCode", prefix._add(frame.getname("code").__getslice__(one, null, null)));
        frame.setlocal("qry", updateQuery);
        Py.println(frame.getname("qry")._add(newline));
        // Set Parameters
        frame.setlocal("st", frame.getname("conn").invoke("prepareStatement", frame.getname("qry")));
        // Parameter order matches the placeholders in updateQuery: the new code first, then the
        // key.
        frame.getname("st").invoke("setString", one, frame.getname("newCode"));
        frame.getname("st").invoke("setString", two, frame.getname("pk"));
        // Print the statement with its parameter values filled in
        Py.printComma(updatePrefix);
        Py.printComma(frame.getname("newCode"));
        Py.printComma(whereClause);
        Py.println(frame.getname("pk"));
        // Each row is updated and its statement closed before the loop moves on, so at most one
        // prepared statement is open at a time.
        frame.getname("st").invoke("executeUpdate");
        frame.getname("st").invoke("close");
      }
      // Closing the statement also closes its result set
      frame.getname("rs").invoke("getStatement").invoke("close");
      // The connection is closed last, after the statement that owns the result set.
      frame.getname("conn").invoke("close");

      return Py.None;
    }

    // Variables
    private static PyObject propertiesFileName;
    /**
     * These constants are null until initConstants runs.
     */
    private static PyObject dbNameKey;
    private static PyObject dbUsernameKey;
    private static PyObject dbPasswordKey;
    private static PyObject dbDriverKey;
    private static PyObject dbUriKey;
    private static PyObject slash;
    private static PyObject userParam;
    private static PyObject passwordParam;
    /**
     * Picks rows whose service_code starts with P and whose region is BC, returning the key and
     * the code in that order.
     */
    private static PyObject selectQuery;
    /**
     * one and two serve as JDBC column numbers, as JDBC parameter numbers, and one also serves as
     * the slice start.
     */
    private static PyObject one;
    private static PyObject two;
    private static PyObject prefix;
    private static PyObject updateQuery;
    private static PyObject newline;
    private static PyObject updatePrefix;
    private static PyObject whereClause;
    private static PyObject scriptPath;

    /**
     * A separate _PyInner instance, which the code object uses to route calls back to
     * call_function.
     */
    private static PyFunctionTable functionTable;
    /**
     * Stays null until initConstants runs, and getMain tests it to decide whether initialization
     * is still needed.
     */
    private static PyCode mainCode;

    private static void initConstants() {
      // Variables
      propertiesFileName = Py.newString("db.properties");
      dbNameKey = Py.newString("db_name");
      dbUsernameKey = Py.newString("db_username");
      dbPasswordKey = Py.newString("db_password");
      dbDriverKey = Py.newString("db_driver");
      dbUriKey = Py.newString("db_uri");
      slash = Py.newString("/");
      userParam = Py.newString("?user=");
      passwordParam = Py.newString("&password=");
      selectQuery = Py.newString("select billingservice_no,service_code from billingservice where service_code like 'P%' and region = 'BC'");
      one = Py.newInteger(1);
      two = Py.newInteger(2);
      prefix = Py.newString("A");
      updateQuery = Py.newString("update billingservice set service_code = ? where billingservice_no=?");
      newline = Py.newString("\n");
      updatePrefix = Py.newString("update billingservice set service_code = ");
      whereClause = Py.newString(" where billingservice_no=");
      scriptPath = Py.newString("/root/fixpriv.py");

      functionTable = new _PyInner();
      // Takes no arguments and gives main as the name and 0 as the function index, which
      // call_function maps to main$0.
      mainCode = Py.newCode(0, new String[] {}, "/root/fixpriv.py", "main", false, false, functionTable, 0, null, null, 0, 0);
    }

  }

}
